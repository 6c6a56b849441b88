/*
 * Drives BarcodeCaptureActivity end to end under Robolectric: drawer and bottom-bar navigation,
 * the toolbar on each screen, the consent popup, the rating prompt, camera permission dialogs, the
 * Back stack, the analytics log and state restore. The helpers click a view or press Back and then
 * drain the main looper, so each assertion sees committed fragments. screenTag tells screens apart
 * by the tag of the fragment in the camera_content container. Remote config server values and the
 * fetchStarted flag are process-wide state. The rating tests set them before starting the
 * activity, and resetConfig clears them after every test.
 */
package com.prilano.barcodeapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lizma.scan.R;
import com.prilano.barcodeapp.ui.camera.BarcodeCameraFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.camera.CameraCaptureFragment;
import app.qrgen.ui.QrResultFragment;
import app.result.Analytics;
import app.result.SettingsFragment;
import common.PreferencesProvider;
import history.HistoryFragment;
import qr.create.CreateOptionFragment;
import scan.ScanFormat;
import scan.ScanResult;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Runs after each test, so server values and the fetch flag set by one test do not steer the
     * next test's start.
     */
    @After
    public void resetConfig() {
        FirebaseRemoteConfig.getInstance().setServerValues(new HashMap<String, Object>());
        RemoteConfigManager.getInstance().fetchStarted = false;
    }

    private static SharedPreferences prefs() {
        return PreferencesProvider.getPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the tag of the fragment in camera_content, or null when the container holds none.
     */
    private static String screenTag(BarcodeCaptureActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.camera_content);
        return fragment != null ? fragment.getTag() : null;
    }

    /**
     * Clicks and then drains the looper, so a screen switch started by the click is committed
     * before the caller reads screenTag.
     */
    private static void click(BarcodeCaptureActivity activity, int id) {
        activity.findViewById(id).performClick();
        TestApp.idle();
    }

    private static void back(BarcodeCaptureActivity activity) {
        activity.onBackPressed();
        TestApp.idle();
    }

    /** Lets the drawer's slide run to its end: time passes and a frame is drawn. */
    private static void settle(BarcodeCaptureActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this relies on the decor view already
        // having been laid out.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        TestApp.idle();
    }

    /**
     * Takes alternating key and value arguments: serverValues("rate_count", 1, "rate_frequency",
     * 1) builds the map {rate_count=1, rate_frequency=1}. An odd count reads past the end at
     * pairs[i + 1], and a key that is not a String fails the cast.
     */
    private static void serverValues(Object... pairs) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1]);
        }
        FirebaseRemoteConfig.getInstance().setServerValues(values);
    }

    /** The rating dialog on screen, or null. */
    private static Dialog rateDialog(BarcodeCaptureActivity activity) {
        // Returns null both when no fragment is tagged rateee_dialog and when that fragment has no
        // dialog; the cast assumes the tag only names a DialogFragment.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rateee_dialog");
        return fragment != null ? fragment.getDialog() : null;
    }

    private static void rate(Dialog dialog, float stars) {
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(stars);
        dialog.findViewById(R.id.yes_button).performClick();
        TestApp.idle();
    }

    /** The hamburger or back arrow: the toolbar's only image button. */
    private static View navigationButton(Toolbar toolbar) {
        // Returns null when the toolbar has no ImageButton child, and a caller's performClick
        // would then throw.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                return child;
            }
        }
        return null;
    }

    /**
     * A vision Barcode built by hand in QR format, with the text as both raw value and bytes, so
     * it can go straight to the camera callback without any image.
     */
    private static Barcode qr(String text) {
        Barcode barcode = new Barcode();
        barcode.format = Barcode.QR_CODE;
        barcode.rawValue = text;
        barcode.rawBytes = text.getBytes();
        return barcode;
    }

    @Test
    public void navigationOpensEveryScreenAndTheCameraControls() {
        BarcodeCaptureActivity activity = TestApp.start();
        // Each click must leave the fragment with the tag at the same index on screen, so both
        // arrays must keep the same length and order. bar_history reaches the same history screen
        // as nav_history, and nav_scan ends the walk on the camera, so its controls can be
        // checked.
        int[] ids = {R.id.nav_history, R.id.nav_favorites, R.id.nav_create, R.id.nav_my_qr, R.id.nav_settings,
                R.id.bar_history, R.id.nav_scan};
        String[] tags = {HistoryFragment.historyTag, HistoryFragment.favoritesTag, CreateOptionFragment.CREATE_TAG,
                QrResultFragment.FRAGMENT_TAG, SettingsFragment.TAG, HistoryFragment.historyTag, BarcodeCameraFragment.TAG};
        for (int i = 0; i < ids.length; i++) {
            click(activity, ids[i]);
            assertEquals(tags[i], screenTag(activity));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_controls).getVisibility());
        // The bulk preference is off: no bulk toggle.
        assertEquals(View.GONE, activity.findViewById(R.id.bulk_toggle).getVisibility());

        // A tap marks the torch button activated; the camera switch is checked only through the
        // analytics event it logs.
        click(activity, R.id.torch_button);
        assertTrue(activity.findViewById(R.id.torch_button).isActivated());
        click(activity, R.id.switch_camera_button);
        assertTrue(Analytics.getInstance().getEvents().contains("switch_camera"));

        // The image picker is started for a result with request code 16; ScanningTest feeds
        // gallery picks back under the same code.
        click(activity, R.id.nav_scan_image);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(picker);
        assertEquals(16, picker.requestCode);
    }

    @Test
    public void toolbarFollowsEachScreen() {
        // Committed before start, so the bulk preference is on when the toolbar is built and the
        // bulk toggle can be tapped.
        prefs().edit().putBoolean("g_preferences_bulk_mode", true).commit();
        BarcodeCaptureActivity activity = TestApp.start();
        Toolbar toolbar = activity.getToolbar();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View navigation = activity.findViewById(R.id.navigation_drawer);

        // On the camera screen the title is empty and the options button is hidden.
        assertEquals("", String.valueOf(toolbar.getTitle()));
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_options).getVisibility());
        click(activity, R.id.bulk_toggle);
        assertTrue(activity.bulkMode);

        // The hamburger opens the drawer and Back closes it first.
        navigationButton(toolbar).performClick();
        settle(activity);
        assertTrue(drawer.isDrawerOpen(navigation));
        back(activity);
        settle(activity);
        assertFalse(drawer.isDrawerOpen(navigation));
        // Back was used up by closing the drawer, so the activity must not be finishing.
        assertFalse(activity.isFinishing());

        // Moving to history sets its title, locks the drawer closed, hides the bulk toggle and
        // shows the options button, with a filter label on the right.
        click(activity, R.id.nav_history);
        assertEquals(activity.getString(R.string.screen_title_history), String.valueOf(toolbar.getTitle()));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(navigation));
        assertEquals(View.GONE, activity.findViewById(R.id.bulk_toggle).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_options).getVisibility());
        TextView rightLabel = activity.findViewById(R.id.toolbar_right_label);
        assertEquals(activity.getString(R.string.toolbar_label_filter), rightLabel.getText().toString());
        // The right icon opens the history screen's own filter drawer from the end edge; settle is
        // needed again for that slide.
        click(activity, R.id.toolbar_right_icon);
        settle(activity);
        DrawerLayout filters = activity.findViewById(R.id.history_drawer_layout);
        assertTrue(filters.isDrawerOpen(Gravity.END));
        click(activity, R.id.toolbar_options);
        // The options button shows a popup window, found as the latest one through the application
        // shadow.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        click(activity, R.id.nav_settings);
        assertEquals(activity.getString(R.string.prefs_screen_title), String.valueOf(toolbar.getTitle()));
        // The back arrow steps back.
        navigationButton(toolbar).performClick();
        TestApp.idle();
        // Settings was opened from history, so one step back lands on history and not on the
        // camera.
        assertEquals(HistoryFragment.historyTag, screenTag(activity));
    }

    @Test
    public void consentPopupHoldsScansUntilAnswered() {
        // The permission and the camera let the camera screen run. With no consent answer stored
        // yet, start shows the popup and hides the toolbar.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        TestApp.idle();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(View.INVISIBLE, activity.getToolbar().getVisibility());

        // A code detected while the popup is up is dropped, and the camera screen stays.
        activity.cameraCallback.onBarcodeDetected(0, qr("dropped"), null);
        TestApp.idle();
        assertEquals(BarcodeCameraFragment.TAG, screenTag(activity));

        // Accepting stores both gdpr_answered and gdpr_accepted, shows the toolbar, and lets the
        // next detection open the result screen.
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertTrue(prefs().getBoolean("gdpr_answered", false));
        assertTrue(prefs().getBoolean("gdpr_accepted", false));
        assertEquals(View.VISIBLE, activity.getToolbar().getVisibility());
        activity.cameraCallback.onBarcodeDetected(0, qr("kept"), null);
        TestApp.idle();
        assertEquals("MainResultFragment", screenTag(activity));
    }

    @Test
    public void noConsentPopupOnceRated() {
        // With has_rated_1 already true, start shows no dialog at all and never writes
        // gdpr_answered.
        prefs().edit().putBoolean("has_rated_1", true).commit();
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        TestApp.idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, activity.getToolbar().getVisibility());
        assertFalse(prefs().contains("gdpr_answered"));
    }

    @Test
    public void rateAtStartFiveStarsOpensTheStore() {
        // The prompt on start is set up with show_rate_appstart, rate_count 1 and rate_frequency
        // 1. rate_results is already 1 and first_open_ratee is false, all written before the
        // activity starts.
        serverValues("show_rate_appstart", true, "rate_count", 1, "rate_frequency", 1);
        prefs().edit().putBoolean("first_open_ratee", false).putInt("rate_results", 1).commit();
        // The config is fetched once a process; this start is such a first one.
        RemoteConfigManager.getInstance().fetchStarted = false;
        BarcodeCaptureActivity activity = TestApp.start();
        Dialog dialog = rateDialog(activity);
        assertNotNull(dialog);
        // Five stars start a view intent whose data ends in ?id= followed by the package name, and
        // they record has_rated_1.
        rate(dialog, 5);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("?id=" + activity.getPackageName()));
        assertTrue(prefs().getBoolean("has_rated_1", false));
    }

    @Test
    public void leavingResultsPromptsAfterRateCountAndALowRatingShowsTheToast() {
        // With rate_count 2, leaving each of the first two results raises no prompt and brings
        // rate_results to 2. Leaving the third result then brings up the prompt.
        serverValues("show_rate_result_back", true, "rate_count", 2, "rate_frequency", 1);
        BarcodeCaptureActivity activity = TestApp.start();
        for (int i = 0; i < 2; i++) {
            activity.showResult(new ScanResult("text " + i, null, ScanFormat.QR_CODE), false, -1);
            TestApp.idle();
            back(activity);
            assertNull(rateDialog(activity));
        }
        assertEquals(2, prefs().getInt("rate_results", 0));
        activity.showResult(new ScanResult("text", null, ScanFormat.QR_CODE), false, -1);
        TestApp.idle();
        back(activity);
        Dialog dialog = rateDialog(activity);
        assertNotNull(dialog);
        // Three stars give the toast and start no activity, yet has_rated_1 is still recorded.
        rate(dialog, 3);
        assertEquals(activity.getString(R.string.low_rating_toast), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(prefs().getBoolean("has_rated_1", false));
    }

    @Test
    public void backAtTheRootPromptsAndCancellingIsReported() {
        // No show_rate_ flag is set and rate_results already equals rate_count at 1. Back at the
        // root then prompts instead of finishing, and scanning is paused while the dialog shows.
        serverValues("rate_count", 1, "rate_frequency", 1);
        prefs().edit().putInt("rate_results", 1).commit();
        BarcodeCaptureActivity activity = TestApp.start();
        back(activity);
        Dialog dialog = rateDialog(activity);
        assertNotNull(dialog);
        assertFalse(activity.isFinishing());
        assertFalse(activity.scanEnabled);
        // Declining turns scanning back on, leaves has_rated_1 false, and logs a cancelled event
        // as the last entry.
        dialog.findViewById(R.id.no_button).performClick();
        TestApp.idle();
        assertTrue(activity.scanEnabled);
        assertFalse(prefs().getBoolean("has_rated_1", false));
        List<String> events = Analytics.getInstance().getEvents();
        assertEquals("rate_result type 1 rating cancelled", events.get(events.size() - 1));
        // rate_frequency more results must be left before the next prompt, so Back now leaves.
        back(activity);
        assertNull(rateDialog(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedCameraShowsTheDialogAndOkOpensTheAppSettings() {
        ActivityController<BarcodeCaptureActivity> controller = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup();
        BarcodeCaptureActivity activity = controller.get();
        TestApp.idle();
        // The answer is delivered by hand under request code 8, the code the activity used for its
        // camera request.
        activity.onRequestPermissionsResult(8, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // OK on the denial dialog opens this app's details page in the system settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Back from the settings page with the camera granted: the vision camera starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Pausing and resuming makes the activity check the permission again; now that it is
        // granted, the camera fragment starts.
        controller.pause().resume();
        TestApp.idle();
        assertEquals(BarcodeCameraFragment.TAG, screenTag(activity));
    }

    @Test
    public void zxingCameraPermissionAsksAgainThenStartsOrCancelFinishes() {
        ActivityController<BarcodeCaptureActivity> controller = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup();
        BarcodeCaptureActivity activity = controller.get();
        TestApp.idle();
        // With the rationale flag set, the denial under code 4 shows a dialog whose OK asks for
        // the camera again under the same code.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(4, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // A grant under code 4 leads, after a resume, to the CameraCaptureFragment screen rather
        // than the default camera.
        activity.onRequestPermissionsResult(4, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        controller.pause().resume();
        TestApp.idle();
        assertEquals(CameraCaptureFragment.TAG, screenTag(activity));

        // A later denial answered with Cancel finishes the activity.
        activity.onRequestPermissionsResult(4, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWalksTheInAppStackThenLeaves() {
        BarcodeCaptureActivity activity = TestApp.start();
        // Screens pop in the reverse order they were opened, and Back on the camera root finally
        // finishes the activity.
        click(activity, R.id.nav_history);
        click(activity, R.id.nav_settings);
        back(activity);
        assertEquals(HistoryFragment.historyTag, screenTag(activity));
        back(activity);
        assertEquals(BarcodeCameraFragment.TAG, screenTag(activity));
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eventLogRecordsTheSession() {
        // Only events added after this index are examined, so entries already in the shared log do
        // not matter.
        int before = Analytics.getInstance().getEvents().size();
        ActivityController<BarcodeCaptureActivity> controller = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup();
        // A configuration change is no end of the session.
        controller.recreate();
        // finish before the teardown makes it a real exit. indexOf finds the first session_end, so
        // finding it at the last index shows the recreate logged none.
        controller.get().finish();
        controller.pause().stop().destroy();
        List<String> events = Analytics.getInstance().getEvents();
        events = events.subList(before, events.size());
        assertEquals("MainScreen", events.get(0));
        assertEquals("session_start", events.get(1));
        assertTrue(events.contains("session_resume"));
        assertEquals(events.size() - 1, events.indexOf("session_end"));
    }

    @Test
    public void aScreenBuiltBeforeTheFirstLayoutClearsTheToolbar() {
        BarcodeCaptureActivity first = TestApp.start();
        click(first, R.id.nav_settings);
        // The settings screen is saved into a Bundle and restored into a new activity, so that
        // fragment exists before the first layout. Once layout has run, its top padding must still
        // equal the toolbar's height.
        Bundle state = new Bundle();
        first.onSaveInstanceState(state);
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup(state).get();
        TestApp.idle();
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.camera_content);
        assertEquals(SettingsFragment.TAG, settings.getTag());
        assertTrue(activity.getToolbar().getHeight() > 0);
        assertEquals(activity.getToolbar().getHeight(), settings.requireView().getPaddingTop());
    }
}
