/*
 * Runs the scanner screen: it swaps the camera, result, history, settings and QR creation screens
 * in and out of one container and keeps its own back stack of tags and fragments. startCamera
 * shows a Mobile Vision camera fragment, and if that detector reports it cannot work,
 * openZxingCamera shows a ZXing one instead. The listeners of both cameras turn each decode into a
 * ScanResult and then post it to the bulk store, open it as a link, or show a result screen.
 * Camera permission is requested with code 4 for ZXing and 8 for the vision camera, and a grant
 * sets a pending flag that onResume acts on. The shared flags scanEnabled and resultShown hold
 * back results while a dialog is up or a result is already on screen. onFragmentChanged runs on
 * each screen change and updates the toolbar title, the back and home buttons, and the rating
 * prompt.
 */
package com.prilano.barcodeapp.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import parsed.ParsedResultType;

import com.google.android.gms.vision.barcode.Barcode;
import com.lizma.scan.R;

import common.CameraHost;
import common.EventLog;
import common.PreferencesProvider;
import common.ViewUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import handler.ResultItem;
import handler.ResultItemFactory;

import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;

import scan.ScanResult;

import app.camera.CameraCaptureFragment;
import app.qrgen.ui.QrCreateFragment;
import app.qrgen.ui.QrResultFragment;
import app.qrgen.ui.QrResultListener;
import app.result.Analytics;
import app.result.ResultFragment;
import app.result.SettingsFragment;
import app.scan.BarcodeScanController;

import com.prilano.barcodeapp.ui.camera.BarcodeCameraFragment;

import consent.GdprManager;

import history.HistoryFragment;

import lifecycle.LifecycleHelper;

import qr.create.CreateOptionFragment;

import fragments.BaseFragment;
import fragments.FragmentAction;
import fragments.ValueCallback;

import rating.RateDialogFragment;

import screen.MainUiController;

import history.BulkResultStore;

import toolbar.CustomTabsHelper;
import toolbar.ToolbarController;

import session.ResultSaver;

/**
 * The barcode reader activity API.
 */

public final class BarcodeCaptureActivity extends AppCompatActivity
        implements CameraHost, GdprManager.GdprListener,
        QrResultListener,
        RateDialogFragment.OnRateListener,
        CreateOptionFragment.CreateOptionListener {

    /**
     * Created in onCreate. It plays the beep and vibration before a single result screen opens,
     * and it is handed to scanController.postBulkResult for each bulk scan.
     */
    ResultSaver resultSaver;

    public void onCameraDenied() {

    }

    /**
     * Re-decodes scanned text that starts with "ST0001" and has a seventh character. That
     * character picks the charset for the raw bytes: '1' is windows-1251, '2' is UTF-8 and '3' is
     * KOI8-R. For example, "ST00012..." returns rawBytes read as UTF-8. The text comes back
     * unchanged for any other selector, for null or shorter text, below API 19, or on any
     * exception, including null bytes.
     */
    public static String decodeText(String text, byte[] rawBytes) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                if (text != null && text.startsWith("ST0001") && text.length() > 6) {
                    // The selector character is logged before any charset is tried, so selectors
                    // with no matching branch are logged too.
                    Analytics.getInstance().logEvent("encoding_bug", text.charAt(6) + "");
                    if ('1' == text.charAt(6)) {
                        return new String(rawBytes, "windows-1251");
                    } else if ('2' == text.charAt(6)) {
                        return new String(rawBytes, "UTF-8");
                    } else if ('3' == text.charAt(6)) {
                        return new String(rawBytes, "KOI8-R");
                    }
                }
            }

        } catch (Throwable ignored) {

        }
        return text;

    }

    /**
     * When the system reports that a rationale should be shown, which means the user has denied
     * before, the app's own dialog replaces the system prompt. The id passes through unchanged as
     * the request code that onRequestPermissionsResult switches on.
     */
    private void requestCameraPermission(int id) {
            // Request for camera permission.

        String[] permissions = new String[]{Manifest.permission.CAMERA};
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            showPermissionDialog(id);
        } else {
            ActivityCompat.requestPermissions(this, permissions, id);
        }
    }

    /**
     * Returns the new ZXing fragment when permission is held, or below API 23, where camera
     * permission is granted at install. On API 23 and up without permission, it asks with code 4
     * and returns null. startCamera's fallback passes that null straight to its FragmentAction.
     */
    public CameraCaptureFragment openZxingCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return startZxingScanner();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestCameraPermission(4);
                onCameraDenied();
                return null;
            } else {
                return startZxingScanner();
            }
        }
    }

    /**
     * Stays true until "has_rated_1" is stored as true. Besides rating, it also decides whether
     * the consent popup is considered and whether the toolbar is shown at once.
     */
    boolean shouldShowRating() {
        return !PreferencesProvider.getPreferences(this).getBoolean("has_rated_1", false);
    }

    /**
     * Each field holds the listener built by the most recent startCamera or startZxingScanner
     * call.
     */
    BarcodeCameraFragment.BarcodeListener cameraCallback;
    CameraCaptureFragment.DecodeListener zxingCallback;


        /**
         * The consent popup and the exit rating dialog in onBackPressed clear this flag;
         * onConsentResult and onRated set it again. While it is false, both camera listeners
         * discard every decode.
         */
        boolean scanEnabled = true;


        /**
         * Set when the rating dialog opens on leaving the result screen. The next screen change
         * clears it, and that change skips refreshRate once.
         */
        boolean ratePending = false;
        @Override
    public void onConsentCheck() {
            // The popup is only weighed while a rating is still due. Once the user has rated, the
            // toolbar is shown here directly and no popup is checked.
            if (gdprManager != null && shouldShowRating()) {
                if (gdprManager.shouldShowPopup(this)) {
                    scanEnabled = false;
                    Analytics.getInstance().logEvent("gdpr_show_popup");
                }
            } else {
                if (!shouldShowRating()) {
                    uiController.showToolbar(true);
                }
            }
    }

    @Override
    public void onConsentResult(boolean accepted) {
        // Scanning resumes whatever the user chose; only acceptance is logged.
        scanEnabled = true;
        if (accepted) {
            Analytics.getInstance().logEvent("gdpr_accept");
        }
        if (uiController != null) {
            uiController.showToolbar(true);
        }
    }



    /**
     * Camera screens pass an empty title with removeHome true; every other screen passes false.
     */
    void setToolbarTitle(String name, boolean removeHome) {
        if (toolbarHelper != null) {
            toolbarHelper.setTitle(name, removeHome);
        }
    }

    /**
     * Clearing the stack and currentFragment makes the camera the root screen. With
     * currentFragment null, the showFragment call below pushes nothing.
     */
    public CameraCaptureFragment startZxingScanner() {
        fragmentStack.clear();
        tagStack.clear();
        currentFragment = null;
        fragmentTag = null;


        final CameraCaptureFragment cameraFragment = CameraCaptureFragment.newInstance();
        zxingCallback = new CameraCaptureFragment.DecodeListener() {
            @Override
            public void onDecodeResult(int index, Result rawResult, Bitmap image) {
                // Results are dropped while the consent popup or the exit rating dialog has turned
                // scanning off; the camera reads on, so scanning works once they close.
                if (!scanEnabled) {
                    // The ZXing preview is restarted after a delay of 5L so the fragment keeps
                    // decoding. The vision listener makes no such call.
                    cameraFragment.restartPreviewAfterDelay(5L);
                    return;
                }

                // Metadata is copied into an EnumMap keyed by ResultMetadataType so the ScanResult
                // has its own map.
                Map<ResultMetadataType, Object> metadata = null;
                if (rawResult.getResultMetadata() != null && rawResult.getResultMetadata().size() > 0) {
                    metadata = new EnumMap<>(ResultMetadataType.class);
                    for (Map.Entry<ResultMetadataType, Object> entry : rawResult.getResultMetadata().entrySet()) {
                        // A null or empty metadata map leaves metadata null.
                        metadata.put(entry.getKey(), entry.getValue());
                    }
                }

                String text = rawResult.getText();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    try {
                        // ZXing's text is turned back into bytes with ISO-8859-1 and those bytes
                        // go to decodeText as the raw bytes. If that throws, the plain decoded
                        // text is kept.
                        text = decodeText(text, rawResult.getText().getBytes(StandardCharsets.ISO_8859_1));
                    } catch (Throwable e) {
                        text = rawResult.getText();
                    }
                }
                // The ScanResult gets null raw bytes, the format mapped by toLibFormat, and the
                // copied metadata.
                final ScanResult scanResult = new ScanResult(
                        text, null, CameraCaptureFragment.toLibFormat(rawResult), metadata);

                // In bulk mode no result screen opens: scanController records the scan against the
                // active tag, and the preview restarts so scanning continues.
                if (bulkMode) {
                    Analytics.getInstance().logEvent("bulk_scan");
                    scanController.postBulkResult(resultSaver, scanResult, text, activeTag, cameraFragment);
                    cameraFragment.restartPreviewAfterDelay(5L);
                    return;
                }


                boolean loadLink = false;
                ResultItem result = null;
                // Link auto-load runs only while no result is shown. A URI result opens in another
                // app, and resultShown is set so later frames are ignored. It stays set until
                // onFragmentChanged sees a camera tag again.
                if (isAutoLoadLinks() && !resultShown) {
                    result = ResultItemFactory.create(BarcodeCaptureActivity.this, scanResult);
                    if (result.getType() == ParsedResultType.URI) {
                        openLink(scanResult, result);
                        resultShown = true;
                        loadLink = true;
                    }
                }

                // A result screen opens only if nothing is shown yet and no "MainResultFragment"
                // is attached. This stops consecutive frames of the same code from stacking result
                // screens.
                if (!loadLink) {
                    ResultFragment resultFragment = (ResultFragment) getSupportFragmentManager().findFragmentByTag("MainResultFragment");
                    if (!resultShown && (resultFragment == null || !resultFragment.isAdded())) {
                        resultSaver.playBeepSoundAndVibrate(preferences, BarcodeCaptureActivity.this);
                        ResultFragment newFrag = ResultFragment.newInstance(
                                scanResult, image, false, false, System.currentTimeMillis(), -1);
                        if (newFrag != null) {
                            resultShown = true;
                            // addToLast true pushes the camera onto the stack, so Back returns to
                            // it.
                            showFragment(newFrag, "MainResultFragment", true, false);
                        }
                    }
                }
            }
        };
        // The listener is attached before the fragment is shown. Showing it with addToLast false
        // pushes nothing.
        cameraFragment.resultCallback = zxingCallback;
        showFragment(cameraFragment, CameraCaptureFragment.TAG, false, false);
        return cameraFragment;
    }

    /**
     * Hand-kept back stack. tagStack holds the order and fragmentStack maps each tag to its
     * fragment instance. showFragment and onBackPressed keep the two in step, and only tagStack is
     * written to the saved state.
     */
    public HashMap<String, Fragment> fragmentStack;
    public ArrayList<String> tagStack;
    /**
     * Called when the activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // resetting resultSaver here pairs with its close in onPause.
        uiController.resume();
        lifecycleHelper.resume();

        if (resultSaver != null) {
            resultSaver.reset();
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // The ZXing flag is checked first. If both flags are set, only ZXing starts, and the
            // vision flag stays set until a later resume.
            if (zxingCameraPending) {
                Analytics.getInstance().logEvent("load_zxing");
                prepareCamera();
                startZxingScanner();
                zxingCameraPending = false;

            } else if (visionCameraPending) {
                Analytics.getInstance().logEvent("load_mobilevision");
                prepareCamera();
                startCamera(new FragmentAction() {
                    @Override
                    public void apply(BaseFragment fragment) {
                    }
                });
                visionCameraPending = false;
            }
        } else {
            // Without permission, a pending flag brings the dialog back: code 8 if vision is
            // pending, otherwise 4.
            if (visionCameraPending || zxingCameraPending) {
                showPermissionDialog(visionCameraPending ? 8 : 4);
            }
        }
        uiController.onResumeUi(this);
    }

    SharedPreferences preferences;
    /**
     * Set once a scan opens a link or a result screen. It is cleared when a camera screen becomes
     * active and by resetCamera, the settings screen, showResult, and Back with an empty stack.
     */
    public boolean resultShown = false;


    /**
     * The vision fragment is looked up first, then the ZXing one. If neither is present,
     * startCamera builds a vision fragment and runs the action later from its detector state
     * listener, possibly with the ZXing fragment or null.
     */
    void withCameraFragment(FragmentAction fragmentAction) {
        BaseFragment fragment = (BarcodeCameraFragment) getSupportFragmentManager().findFragmentByTag(BarcodeCameraFragment.TAG);
        if (fragment == null) {
            fragment = (CameraCaptureFragment) getSupportFragmentManager().findFragmentByTag(CameraCaptureFragment.TAG);
            if (fragment == null) {
                startCamera(fragmentAction);
            }
        }

        if (fragment != null) {
            fragmentAction.apply(fragment);
        }
    }

    MainUiController uiController = new MainUiController();

    public ToolbarController toolbarHelper;

    ViewGroup cameraContainer;

    GdprManager gdprManager = new GdprManager();

    /**
     * removeAll empties the stack first. With addToLast, the current fragment is pushed under its
     * own tag, after any older entries for the new tag or the current tag are dropped, so each tag
     * appears at most once. Example: with stack [camera] and settings current, showing history
     * pushes settings to give [camera, settings]. Showing settings again removes that entry,
     * leaving [camera], then pushes history to give [camera, history].
     */
    public void showFragment(final Fragment fragment, final String tag, boolean addToLast, boolean removeAll) {
        if (removeAll) {
            tagStack.clear();
            fragmentStack.clear();
        }
        if (currentFragment != null && addToLast) {
            if (fragmentStack.containsKey(tag)) {
                tagStack.remove(tag);
                fragmentStack.remove(tag);
            }
            if (fragmentStack.containsKey(this.fragmentTag)) {
                tagStack.remove(this.fragmentTag);
                fragmentStack.remove(this.fragmentTag);
            }
            tagStack.add(this.fragmentTag);
            fragmentStack.put(this.fragmentTag, currentFragment);
        }

        // commit throws IllegalStateException once the state has been saved. The retry uses
        // commitAllowingStateLoss, whose change can be lost if the activity is recreated. Any
        // further error is dropped, and currentFragment is updated either way.
        try {
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.camera_content, fragment, tag);
            transaction.commit();
        } catch (IllegalStateException ignored) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager()
                        .beginTransaction();
                transaction.replace(R.id.camera_content, fragment, tag);
                transaction.commitAllowingStateLoss();
            } catch (Throwable ignored1) {
            }
        }
        currentFragment = fragment;
        fragmentTag = tag;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result goes to scanController; none is handled here.
        scanController.onActivityResult(requestCode, resultCode, data);
    }

    boolean cameraPending = false;
    boolean zxingCameraPending = false;
    boolean visionCameraPending = false;




    /**
     * The fragment last placed in the container, with its tag. showFragment pushes these two when
     * it adds to the stack.
     */
    Fragment currentFragment;

    String fragmentTag;


    /**
     * Handles the toolbar home button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads back only "tag", and only to reopen settings.
        outState.putStringArrayList("tags", tagStack);
        outState.putString("tag", activeTag);
    }

    public BarcodeScanController scanController;

    LifecycleHelper lifecycleHelper;

    /**
     * activeTag is the tag from the latest onFragmentChanged and is used to find the live fragment
     * for Back, menus and settings reloads. previousTag is the tag before it, which the rating
     * prompt checks.
     */
    String activeTag, previousTag;


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);


        fragmentStack = new HashMap<>();
        tagStack = new ArrayList<>();

        preferences = PreferencesProvider.getPreferences(this);

        // Index 0 keeps the manifest theme, and a positive index is looked up in THEMES. setTheme
        // has to run before setContentView to affect the inflated views.
        int themeId = preferences.getInt("g_current_light_theme", 0);
        if (themeId > 0) {
            themeId = BarcodeScanController.THEMES[themeId];
            setTheme(themeId);
        }
        // Stored preference: 0 = light, 1 = dark, 2 = leave the default night mode untouched
        int nightMode = preferences.getInt("g_preferences_force_theme_preff_mode", 2);
        // Applied only on a fresh start, not when recreated from a bundle. Any stored value other
        // than 0, 1 or 2 maps to follow-system; for example, 5 becomes MODE_NIGHT_FOLLOW_SYSTEM.
        if (nightMode != 2 && bundle == null) {
            if (nightMode == 0) {
                nightMode = AppCompatDelegate.MODE_NIGHT_NO;
            } else if (nightMode == 1) {
                nightMode = AppCompatDelegate.MODE_NIGHT_YES;
            } else {
                nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
            }
            AppCompatDelegate.setDefaultNightMode(nightMode);
        }

        setContentView(R.layout.barcode_capture);

        // Created after setContentView and before handleIncomingIntent, which calls into it.
        scanController = new BarcodeScanController(this, preferences);

        cameraContainer = findViewById(R.id.camera_content);


        Analytics.getInstance().init(getApplicationContext());
        Analytics.getInstance().logEvent("MainScreen");
        // The static EventLog listener sends events raised in shared code to the same Analytics
        // instance.
        EventLog.listener = new EventLog.Listener() {
            @Override
            public void onEvent(String name, String... parameter) {
                Analytics.getInstance().logEvent(name, parameter);
            }
        };

        lifecycleHelper = new LifecycleHelper();
        lifecycleHelper.init(this);

        resultSaver = new ResultSaver(this);

        toolbarHelper = CustomTabsHelper.create(this, preferences);


        // A shared intent is only handled once the camera permission is granted;
        // otherwise the camera is started, requesting the permission if needed.
        boolean cameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        // The runnable is for the image scan in handleIncomingIntent. When an intent is handled,
        // starting the camera is left to that path. A false return, including any exception
        // inside, starts the camera here.
        if (!cameraGranted || !handleIncomingIntent(getIntent(), new Runnable() {
            @Override
            public void run() {
                startCameraWithPermission();
            }
        })) {
            startCameraWithPermission();
        }


        // Initialised before initViews, which takes the current consent state.
        gdprManager.init(this);

        uiController.initViews(this, getResources().getBoolean(R.bool.is_right_to_left), gdprManager.isConsentGiven(this));
        uiController.initListeners(this);

        // The callback runs whether or not the fetch succeeded. On the first launch the start-up
        // rating is skipped and "first_open_ratee" is stored as false. From the second launch on,
        // dialog type 2 can show.
        RemoteConfigManager.getInstance().fetch(new RemoteConfigManager.ConfigCallback() {
            @Override
            public void onResult(boolean success) {
                Analytics.getInstance().logEvent("experiment_id",
                        "experiment_id_param", RemoteConfigManager.getInstance().getExperimentId());
                if (RemoteConfigManager.getInstance().isShowRateAppstart()) {
                    if (gdprManager.isConsentGiven(BarcodeCaptureActivity.this) || !shouldShowRating()) {
                        if (!preferences.getBoolean("first_open_ratee", true)) {
                            uiController.showRateDialog(BarcodeCaptureActivity.this, 2);
                        } else {
                            preferences.edit().putBoolean("first_open_ratee", false).apply();
                        }
                    }
                }
            }
        });

        // Otherwise the toolbar waits for onConsentCheck or onConsentResult.
        if (!shouldShowRating() || gdprManager.isConsentGiven(this)) {
            uiController.showToolbar(true);
        }

        // Of the saved tags, only the settings screen is reopened after recreation.
        if (bundle != null) {
            if (bundle.containsKey("tag")) {
                String tag = bundle.getString("tag");
                if (SettingsFragment.TAG.equals(tag)) {
                    showSettingsFragment(true);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The runnable is null here, so if nothing matches, the current screen is left as it is.
        handleIncomingIntent(intent, null);
    }

    public void prepareCamera() {

    }

    @Override
    public void onViewCreated(View view, ViewGroup viewGroup, String tag) {
        if ("MainResultFragment".equals(tag)) {
            prepareResultLayout(viewGroup);
        }

    }

    /**
     * Code 8 marks this as a vision-camera request. Below API 23 the camera starts without asking.
     */
    public void startCameraWithPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // If we have the permission, start camera
            startCamera(new FragmentAction() {
                @Override
                public void apply(BaseFragment fragment) {
                }
            });
        } else {
            // Permission is not granted, request it at first
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestCameraPermission(8);
                onCameraDenied();
            } else {
                startCamera(new FragmentAction() {
                    @Override
                    public void apply(BaseFragment fragment) {
                    }
                });
            }

        }
    }

    @Override
    protected void onPause() {
        // The result saver is closed here and reset in onResume and when the settings screen is removed.
        resultSaver.close();
        // The UI controller is paused before the platform's onPause runs.
        uiController.pause();
        super.onPause();
    }

    @Override
    public void onFragmentChanged(Fragment newFragment, boolean consumed, String tag) {
        activeTag = tag;
        if (toolbarHelper != null) {
            toolbarHelper.setCurrentTag(tag, this);
            toolbarHelper.setHomeEnabled(false);
        }
        if (!BarcodeCameraFragment.TAG.equals(tag) && !CameraCaptureFragment.TAG.equals(tag)) {
            scanController.clearBulkResults();
        }
        if (BarcodeCameraFragment.TAG.equals(tag) || CameraCaptureFragment.TAG.equals(tag)) {
            // When the toolbar's bulk state differs from the stored preference, bulk mode is
            // switched off and the toolbar's bulk UI is set again from the preference.
            if (toolbarHelper != null && toolbarHelper.getBulkMode() != preferences.getBoolean("g_preferences_bulk_mode", false)) {
                bulkMode = false;
                toolbarHelper.setBulkUi(preferences.getBoolean("g_preferences_bulk_mode", false), bulkMode);
            }
            // Clearing resultShown re-arms both camera listeners once the camera is back on
            // screen.
            resultShown = false;
            if (toolbarHelper != null) {
                toolbarHelper.setBackVisible(false);
            }
            uiController.hideResultViews();
            uiController.showDefaultViews();
            uiController.setFabVisible(true);
            setToolbarTitle("", true);
        } else if (SettingsFragment.TAG.equals(tag)) {
            if (toolbarHelper != null) {
                toolbarHelper.setBackVisible(true);
            }
            uiController.resetDrawer();
            uiController.clearState();
            uiController.setFabVisible(true);
            setToolbarTitle(getResources().getString(R.string.prefs_screen_title), false);
        } else if (HistoryFragment.historyTag.equals(tag) || HistoryFragment.favoritesTag.equals(tag)
                || HistoryFragment.batchTag.equals(tag)
                || CreateOptionFragment.CREATE_TAG.equals(tag)
                 || QrResultFragment.FRAGMENT_TAG.equals(tag)
                || QrResultFragment.PREV_TAG.equals(tag)
                || QrResultFragment.MY_QR_TAG.equals(tag)
        ) {
            if (toolbarHelper != null) {
                toolbarHelper.setBackVisible(true);
            }

            uiController.resetDrawer();
            uiController.clearState();
            uiController.setFabVisible(true);
            // Example: a batch fragment with bulkId 3 and bulkCount 12 gets batch_scan_his_title
            // formatted with 12. Every QR tag falls through to the create title.
            String title;
            // A batch with bulkId >= 0 gets a title formatted with its count. A negative bulkId is
            // the plain history, as chosen in showHistoryFragment.
            if (HistoryFragment.batchTag.equals(tag) && ((HistoryFragment) newFragment).bulkId >= 0) {
                title = getResources().getString(R.string.batch_scan_his_title, ((HistoryFragment) newFragment).bulkCount);
            } else {
                int id;
                if (HistoryFragment.historyTag.equals(tag)) {
                    id = R.string.screen_title_history;
                }  else if (HistoryFragment.favoritesTag.equals(tag)) {
                    id = R.string.drawer_entry_favorites;
                } else if (CreateOptionFragment.CREATE_TAG.equals(tag)) {
                    id = R.string.drawer_entry_create;
                } else if (QrResultFragment.FRAGMENT_TAG.equals(tag)) {
                    id = R.string.drawer_entry_create;
                } else {
                    id = R.string.drawer_entry_create;
                }
                title = getResources().getString(id);
            }
            setToolbarTitle(title, false);

            // The home button is enabled for history, favorites, batch and the previous-QR screen,
            // but not for the create screens.
            if (HistoryFragment.historyTag.equals(tag)
                    || QrResultFragment.PREV_TAG.equals(tag)
                    || HistoryFragment.favoritesTag.equals(tag)
                    || HistoryFragment.batchTag.equals(tag)
            ) {
                if (toolbarHelper != null) {
                    toolbarHelper.setHomeEnabled(true);
                }
            }

        } else if ("MainResultFragment".equals(tag)) {
            uiController.setFabVisible(false);
            uiController.resetDrawer();
            uiController.clearState();
            setToolbarTitle(getResources().getString(R.string.drawer_entry_scan), false);
            if (toolbarHelper != null) {
                toolbarHelper.setBackVisible(true);
                toolbarHelper.setHomeEnabled(true);
            }
        }
        // Leaving the result screen with the remote flag on tries rating dialog type 2, and if it
        // opens, ratePending is set. Example: going from result to camera shows the dialog. The
        // following camera-to-history change then clears ratePending without calling refreshRate.
        if ("MainResultFragment".equals(previousTag) && RemoteConfigManager.getInstance().isShowRateResultBack()) {
            if (uiController.showRateDialog(this, 2)) {
                if (!ratePending) {
                    ratePending = true;
                }
            } else {
                if (!ratePending && "MainResultFragment".equals(previousTag)) {
                    uiController.refreshRate(this);
                }
                if (ratePending) {
                    ratePending = false;
                }
            }
        } else {
            if (!ratePending && "MainResultFragment".equals(previousTag)) {
                uiController.refreshRate(this);
            }
            if (ratePending) {
                ratePending = false;
            }
        }
        // Updated last, so every check above still sees the screen being left.
        previousTag = tag;
    }





    @Override
    protected void onDestroy() {
        uiController.release();
        lifecycleHelper.release();
        super.onDestroy();
    }

    /**
     * Forwarded only when the active screen is an attached HistoryFragment.
     */
    public void onExtraAction(View view) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(activeTag);
        if (fragment != null && !fragment.isDetached() && fragment instanceof HistoryFragment) {
            ((HistoryFragment) fragment).onActionButtonClicked(view);
        }
    }

    /**
     * For the three QR tags, the fragment is always fetched under FRAGMENT_TAG, whichever of them
     * is active.
     */
    public void showContextMenu(View anchor) {
        if (HistoryFragment.historyTag.equals(activeTag) || HistoryFragment.favoritesTag.equals(activeTag)
                || HistoryFragment.batchTag.equals(activeTag)) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(activeTag);
            if (fragment != null && !fragment.isDetached()) {
                ((HistoryFragment) fragment).showOptionsMenu(anchor);
            }
        } else if (QrResultFragment.FRAGMENT_TAG.equals(activeTag)
                ||
                QrResultFragment.PREV_TAG.equals(activeTag)
                 || QrResultFragment.MY_QR_TAG.equals(activeTag)
        ) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(QrResultFragment.FRAGMENT_TAG);
            if (fragment != null && !fragment.isDetached()) {
                ((QrResultFragment) fragment).showOptionsPopup(anchor);
            }
        } else if ("MainResultFragment".equals(activeTag)) {
            ResultFragment fragment = (ResultFragment) getSupportFragmentManager().findFragmentByTag("MainResultFragment");
            if (fragment != null && !fragment.isDetached()) {
                fragment.showOptionsMenu(anchor);
            }
        }
    }

    /**
     * An existing fragment is reused only if it is found under historyTag, is added, and matches
     * both favorites and bulkId. For a new one, favorites picks the favorites tag, otherwise
     * bulkId >= 0 picks the batch tag, else the history tag. Example: showHistoryFragment(-1, -1,
     * -1, false) uses historyTag.
     */
    public HistoryFragment showHistoryFragment(long bulkId, long lastId, int count, boolean favorites) {
        HistoryFragment historyFragment = (HistoryFragment) getSupportFragmentManager().findFragmentByTag(HistoryFragment.historyTag);
        if (historyFragment != null && historyFragment.isAdded()
                && historyFragment.favoritesOnly == favorites && historyFragment.bulkId == bulkId) {
            return historyFragment;
        } else {

            historyFragment = HistoryFragment.newInstance(bulkId, lastId, count, favorites);
            String tag = HistoryFragment.historyTag;
            if (favorites) {
                tag = HistoryFragment.favoritesTag;
            } else if (bulkId >= 0) {
                tag = HistoryFragment.batchTag;
            }
            showFragment(historyFragment, tag, true, false);
            return historyFragment;
        }
    }

    /**
     * A null item does nothing. The display text is parsed as a Uri, and only after startActivity
     * returns is the scan written to history and flushed. If no app can open it, or it is refused,
     * openFallback gets the intent and the text.
     */
    public void openLink(ScanResult scanResult, ResultItem res) {
        if (res != null) {

            CharSequence s = res.getDisplayContents();
            final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(s.toString()));

            try {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                startActivity(i);

                BulkResultStore resultStore = new BulkResultStore(getApplicationContext(), false);
                resultStore.insert(BarcodeCaptureActivity.this, scanResult, res);
                resultStore.flush();
            } catch (SecurityException | ActivityNotFoundException e) {
                ResultItem.openFallback(this, i, s.toString());
            }
        }
    }

    public void showCamera() {
        startCameraWithPermission();
    }

    /**
     * If the camera fragment is already added, nothing changes. Otherwise it is shown again with
     * the stack cleared, under its own log tag. An empty transaction is then committed, falling
     * back to commitAllowingStateLoss.
     */
    public void resetCamera() {
        resultShown = false;
        withCameraFragment(new FragmentAction() {
            @Override
            public void apply(BaseFragment fragment) {
                if (fragment.isAdded()) {
                    return;
                }
                showFragment(fragment, fragment.getLogTag(), false, true);
                try {
                    getSupportFragmentManager().beginTransaction().commit();
                } catch (Throwable e) {
                    try {
                        getSupportFragmentManager().beginTransaction().commitAllowingStateLoss();
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
    }

    /**
     * The switch applies only to a camera fragment that is added.
     */
    public void switchCamera() {
        Analytics.getInstance().logEvent("switch_camera");
        withCameraFragment(new FragmentAction() {
            @Override
            public void apply(BaseFragment fragment) {
                if (fragment.isAdded()) {
                    fragment.switchCamera();
                }
            }
        });
    }

    /**
     * The callback gets the value returned by toggleTorch, and only when the fragment is added;
     * otherwise it is never called.
     */
    public void toggleTorch(final ValueCallback<Boolean> callback) {
        Analytics.getInstance().logEvent("toggle_torch");
        withCameraFragment(new FragmentAction() {
            @Override
            public void apply(BaseFragment fragment) {
                if (fragment.isAdded()) {
                    callback.onValue(fragment.toggleTorch());
                }
            }
        });
    }

    /**
     * Dropped when scanController does not exist yet, before onCreate.
     */
    public void setImportUris(ArrayList<Uri> uris) {
        if (scanController != null) {
            scanController.pendingUris = uris;
        }
    }

    /**
     * Like startZxingScanner, this clears the stack so the camera becomes the root screen.
     */
    public void startCamera(final FragmentAction fragmentAction) {
        fragmentStack.clear();
        tagStack.clear();
        currentFragment = null;
        fragmentTag = null;
        final BarcodeCameraFragment cameraFragment = BarcodeCameraFragment.newInstance();
        cameraCallback = new BarcodeCameraFragment.BarcodeListener() {
            @Override
            public void onBarcodeDetected(int index, Barcode barcode, Bitmap bitmap) {
                // Unlike the ZXing listener, a discarded or bulk result needs no preview restart
                // here.
                if (!scanEnabled) {
                    return;
                }
                String text = barcode.rawValue;
                try {
                    // Mobile Vision supplies real raw bytes, so decodeText can re-read them, and
                    // the ScanResult keeps them with null metadata.
                    text = decodeText(text, barcode.rawBytes);
                } catch (Throwable e) {
                    text = barcode.rawValue;
                }

                final ScanResult scanResult = new ScanResult(
                        text, barcode.rawBytes, BarcodeScanController.toBarcodeFormat(barcode), null);
                if (bulkMode) {
                    Analytics.getInstance().logEvent("bulk_scan");
                    scanController.postBulkResult(resultSaver, scanResult, text, activeTag, cameraFragment);
                    return;
                }

                boolean loadLink = false;
                ResultItem result = null;
                if (isAutoLoadLinks() && !resultShown) {
                    result = ResultItemFactory.create(BarcodeCaptureActivity.this, scanResult);
                    if (result.getType() == ParsedResultType.URI) {
                        openLink(scanResult, result);
                        resultShown = true;
                        loadLink = true;
                    }
                }

                if (!loadLink) {
                    ResultFragment resultFragment = (ResultFragment) getSupportFragmentManager().findFragmentByTag("MainResultFragment");
                    if (!resultShown && (resultFragment == null || !resultFragment.isAdded())) {
                        resultSaver.playBeepSoundAndVibrate(preferences, BarcodeCaptureActivity.this);
                        ResultFragment newFrag = ResultFragment.newInstance(
                                scanResult, bitmap, false, false, System.currentTimeMillis(), -1);
                        if (newFrag != null) {
                            resultShown = true;
                            showFragment(newFrag, "MainResultFragment", true, false);
                        }
                    }
                }
            }
        };
        cameraFragment.barcodeListener = cameraCallback;

        // This is where deferred actions from withCameraFragment run. A disabled detector switches
        // to ZXing, and the action may then receive null when permission is still missing on API
        // 23 and up.
        cameraFragment.detectorStateListener = new BarcodeCameraFragment.DetectorStateListener() {
            @Override
            public void onStateChanged(boolean enabled) {
                if (!enabled) {
                    // If it cannot detect barcode then switch to zxing custom camera
                    fragmentAction.apply(openZxingCamera());
                    cameraPending = false;
                } else {
                    fragmentAction.apply(cameraFragment);
                }
            }
        };

        // Shown without pushing, since the stack was just cleared.
        showFragment(cameraFragment, BarcodeCameraFragment.TAG, false, false);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, counts as a denial and
        // brings the dialog back. Codes other than 4 and 8 go to scanController.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Analytics.getInstance().logEvent("permission", "type", "zxing_camera", "action",
                        "denied");
                showPermissionDialog(4);
            } else {
                Analytics.getInstance().logEvent("permission", "type", "zxing_camera", "action",
                        "granted");
                // onResume sees this flag and calls startZxingScanner.
                zxingCameraPending = true;
            }
        } else if (requestCode == 8) {
            // If the permission is granted, the vision camera is loaded in onResume
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Analytics.getInstance().logEvent("permission", "type", "vision_camera", "action",
                        "denied");
                showPermissionDialog(8);
            } else {
                Analytics.getInstance().logEvent("permission", "type", "vision_camera", "action",
                        "granted");
                visionCameraPending = true;

            }
        } else {
            scanController.onRequestPermissionsResult(this, requestCode, grantResults);
            return;
        }
    }

    /**
     * The dialog cannot be dismissed without a choice, and Cancel finishes the activity. The
     * request code, 4 or 8, goes back into requestPermissions or selects the pending flag.
     */
    public void showPermissionDialog(final int requestCode) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        BarcodeCaptureActivity.this, Manifest.permission.CAMERA)) {
                    // If the permission is not granted yet and user denied before, show rationale and
                    // ask for the permission again
                    String[] permissions = new String[]{Manifest.permission.CAMERA};
                    ActivityCompat.requestPermissions(BarcodeCaptureActivity.this, permissions, requestCode);
                } else {
                    // Otherwise open the app settings page and load the camera once we are back
                    QrCreateFragment.openAppSettings(BarcodeCaptureActivity.this);
                    // The flag matches the request code, so onResume starts the right camera, or
                    // reshows the dialog, after the user returns from settings.
                    if (requestCode == 4) {
                        zxingCameraPending = true;
                    } else if (requestCode == 8) {
                        visionCameraPending = true;
                    }
                }
            }
        };

        DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        };
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.permission_pop_up_title)
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.button_cancel, finishListener)
                .setCancelable(false)
                .create();
        alertDialog.show();
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void showCreateOptions(boolean myQr) {
        scanController.showCreateOptions(myQr);
    }

    /**
     * Off unless the user turned it on.
     */
    public boolean isAutoLoadLinks() {
        return preferences.getBoolean("g_preferences_auto_load_link", false);
    }







    /**
     * reset true removes any existing settings fragment with a plain commit so a new one is built.
     * reset false reuses one that is already added. A new one is pushed onto the stack.
     */
    public void showSettingsFragment(boolean reset) {
        resultShown = false;


        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        if (fragment != null && reset) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            fragment = null;
        }
        if (fragment == null || !fragment.isAdded()) {
            fragment = new SettingsFragment();
            showFragment(fragment, SettingsFragment.TAG, true, false);
        }

    }

    /**
     * The toolbar is rebound, then a new SettingsFragment replaces the container under activeTag
     * rather than SettingsFragment.TAG. Nothing is pushed, and currentFragment and fragmentTag are
     * set directly. An old settings fragment is removed first only if it is found but not added.
     */
    public void reloadSettingsScreen() {
        resultShown = false;
        CustomTabsHelper.bind(toolbarHelper, this);



        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        try {
            if (fragment != null && !fragment.isAdded()) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
            fragment = new SettingsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.camera_content, fragment, activeTag);
            transaction.commit();
        } catch (IllegalStateException e) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.camera_content, fragment, activeTag);
                transaction.commitAllowingStateLoss();
            } catch (Throwable ignored) {
            }
        }
        toolbarHelper.attach(this);
        // The batch arrow is tinted again with the current theme's accent colour.
        ImageViewCompat.setImageTintList(((ImageView) findViewById(R.id.batch_color_arrow)),
                ColorStateList.valueOf(ViewUtils.getThemeColor(this, R.attr.colorAccent)));

        currentFragment = fragment;
        fragmentTag = activeTag;

    }



    public void refreshUi() {
        uiController.refresh(this);
    }

    /**
     * Used for stored scans: there is no bitmap, the flag is true, and the scan's own timestamp
     * and bulkCount are passed. Nothing opens if a result screen is already attached; otherwise
     * the new one is pushed onto the stack.
     */
    public void showResult(ScanResult scanResult, boolean isBulk, int bulkCount) {
        resultShown = false;
        ResultFragment resultFragment = (ResultFragment) getSupportFragmentManager().findFragmentByTag("MainResultFragment");
        if (resultFragment == null || !resultFragment.isAdded()) {
            ResultFragment newFrag = ResultFragment.newInstance(
                    scanResult,
                    null, true, isBulk, scanResult.getTimestamp(), bulkCount);
            if (newFrag != null) {
                showFragment(newFrag, "MainResultFragment", true, false);
            }
        }
    }

    /**
     * Dispatches on MIME type. The CSV types also begin with "text/", so they are tested before
     * the general text branch. Any Throwable, or a type with nothing usable, returns false.
     */
    public boolean handleIncomingIntent(Intent intent, Runnable runnable) {
        try {
            if (intent != null) {
                String type = intent.getType();
                if (type != null) {
                    // Returns true even when EXTRA_STREAM is missing; scanImage receives whatever
                    // Uri was read.
                    if (type.startsWith("image/")) {
                        Uri sharedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        scanController.scanImage(this, sharedUri, false, runnable);
                        return true;
                    } else if ("text/comma-separated-values".equals(type) || "text/csv".equals(type)) {
                        if (intent.getClipData() != null && intent.getClipData().getItemCount() > 0
                                || intent.getData() != null) {
                            // Opens the plain history, and the runnable reloads it once the URIs
                            // from the intent have been collected.
                            final HistoryFragment historyFragment = showHistoryFragment(-1, -1, -1, false);
                            scanController.pendingUris = BulkResultStore
                                    .collectUris(this, intent, false, 16, new Runnable() {
                                        @Override
                                        public void run() {
                                            if (historyFragment != null && historyFragment.isAdded()) {
                                                historyFragment.reloadHistory();
                                            }

                                        }
                                    });
                            return true;
                        }
                    } else if (type.startsWith("text/")) {
                        // Only the first clip item is used. If it has no text, its Uri is read
                        // line by line and the lines are joined with "\n\r". Example: lines "a"
                        // and "b" give "a\n\rb".
                        if (intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
                            CharSequence text = intent.getClipData().getItemAt(0).getText();
                            if (text == null) {
                                Uri textUri = intent.getClipData().getItemAt(0).getUri();
                                StringBuilder builder = new StringBuilder();
                                InputStream inputStream = getContentResolver().openInputStream(textUri);
                                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                                    String line;
                                    boolean first = true;
                                    while ((line = reader.readLine()) != null) {
                                        if (first) {
                                            builder.append(line);
                                            first = false;
                                        } else {
                                            builder.append("\n\r").append(line);
                                        }
                                    }
                                }
                                text = builder.toString();
                            }
                            if (text != null) {
                                QrResultFragment qrResultFragment = (QrResultFragment) getSupportFragmentManager().findFragmentByTag(QrResultFragment.FRAGMENT_TAG);
                                // When a QR result screen already exists, the text is not shown,
                                // but true is still returned.
                                if (qrResultFragment == null) {
                                    scanController.showResultText(text.toString());
                                }
                                return true;
                            }
                        }
                    }

                }
            }
        } catch (Throwable ignored) {

        }
        return false;
    }

    /**
     * Back is offered in order to the toolbar, scanController, and the active HistoryFragment;
     * then the own stack is popped; then the exit rating dialog; then the platform.
     */
    @Override
    public void onBackPressed() {
        if (toolbarHelper != null && toolbarHelper.consumeBack()) {
            return;
        }

        if (scanController.handleBackPress()) {
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(activeTag);
        if (fragment != null && !fragment.isDetached()) {
            if (fragment instanceof HistoryFragment) {
                if (((HistoryFragment) fragment).onBackPressed()) {
                    return;
                }
            }
        }

        // Popping shows the previous screen with addToLast false, so nothing is pushed back.
        // Example: with tagStack [camera, history] and settings current, Back shows history and
        // leaves [camera].
        if (fragmentStack.size() > 0) {
            String lastTag = tagStack.remove(tagStack.size() - 1);
            Fragment frag = fragmentStack.remove(lastTag);
            if (frag != null) {
                showFragment(frag, lastTag, false, false);
            }
        } else {
            resultShown = false;
            // The exit rating (type 1) is offered only when the platform back stack is empty.
            // Scanning stays off until onRated.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                uiController.dismissDialogs();
                if (uiController.showRateDialog(this, 1)) {
                    scanEnabled = false;
                    return;
                }
            }

            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {
                // If the platform back press fails after the state has been saved, the camera
                // fragment is removed with state loss and the back press is retried.
                try {
                    withCameraFragment(new FragmentAction() {
                        @Override
                        public void apply(BaseFragment fragment) {
                            if (fragment.isAdded()) {
                                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                            }
                        }
                    });
                    super.onBackPressed();
                } catch (Throwable ignored) {
                }
            }

        }

    }

    /**
     * Hands the result screen's view group to the UI controller.
     */
    public void prepareResultLayout(ViewGroup group) {
        uiController.attachGroup(group);
        uiController.setupGroup(group);
    }

    /**
     * When true, both camera listeners send every result to postBulkResult instead of opening it.
     * onFragmentChanged sets it back to false when the toolbar and the preference disagree.
     */
    public boolean bulkMode = false;

    @Override
    public void setBottomBarVisible(boolean visible) {
        uiController.setFabVisible(visible);
    }

    @Override
    public void setResultMode(boolean resultMode) {
        if (toolbarHelper != null) {
            toolbarHelper.setHomeEnabled(resultMode);
        }
    }

    @Override
    public int getTopInset() {
        // No toolbar helper means no toolbar and an inset of 0.
        Toolbar toolbar = getToolbar();
        if (toolbar == null) {
            return 0;
        }
        if (toolbar.getHeight() > 0) {
            return toolbar.getHeight();
        }
        // Before the first layout the toolbar has no height yet; its layout gives it the action
        // bar size.
        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
        }
        return 0;
    }

    @Override
    public int getBottomInset() {
        return uiController.getCameraControlsHeight();
    }

    @Override
    public int getDrawerSelection() {
        return uiController.getDrawerSelection();
    }

    /**
     * Scanning resumes after either dialog. The layout is told whether a rating was given and what
     * it was.
     */
    @Override
    public void onRated(float newRating, boolean cancelled, int type) {
        scanEnabled = true;
        uiController.applyLayout(this, !cancelled, newRating, type);
    }

    @Override
    public void showResultMessage(int mode, int recordId, boolean favoritesOnly) {
        scanController.showResultMessage(mode, recordId, favoritesOnly);
    }

    @Override
    public Toolbar getToolbar() {
        if (toolbarHelper != null) {
            return toolbarHelper.getToolbar();
        }
        return null;
    }

    @Override
    public void onViewRemoved(ViewGroup group, String tag) {
        if ("MainResultFragment".equals(tag)) {
            uiController.clearOverlay();
            uiController.showOverlay(this);
        } else if (SettingsFragment.TAG.equals(tag)) {
            resultSaver.reset();
        }
    }
}
