/*
 * Runs the scan screen's flows that do not use the live camera: decoding a gallery image,
 * collecting bulk scan results, routing permission results and opening result and creation
 * screens. Most methods cast the held activity to BarcodeCaptureActivity. A gallery pick leaves
 * with request code 16 and returns through onActivityResult into scanImage, which downsamples the
 * image, tries the Vision detector and then a BitmapDecoder, and opens a ResultFragment on
 * success. Permission results are matched by request code, and a failed storage read keeps its uri
 * in pendingUri so that code 12 can rescan it. Bulk results share scannedValues, the timestamp
 * range and the bulk container view until clearBulkResults resets them.
 */
package app.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.camera.CameraCaptureFragment;
import app.clipboard.ClipboardHelper;
import app.qrgen.ui.QrResultFragment;
import app.result.Analytics;
import app.result.ResultFragment;

import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.prilano.barcodeapp.ui.camera.BarcodeCameraFragment;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lizma.scan.R;

import decoder.BitmapDecoder;

import common.ViewUtils;

import encoder.ScanSettings;

import history.HistoryFragment;

import history.BulkResultStore;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import handler.ResultItem;
import handler.ResultItemFactory;

import qr.create.CreateOptionFragment;

import session.ResultSaver;

import com.google.zxing.Result;

import scan.ScanFormat;
import scan.ScanResult;

public class BarcodeScanController {
    /**
     * Twelve theme style resources, so a theme's position in this array serves as its index.
     */
    public static final int[] THEMES = new int[]{
            R.style.AppTheme,
            R.style.AppThemeLight1,
            R.style.AppThemeLight2,
            R.style.AppThemeLight3,
            R.style.AppThemeLight4,
            R.style.AppThemeLight5,
            R.style.AppThemeLight6,
            R.style.AppThemeLight7,
            R.style.AppThemeLight8,
            R.style.AppThemeLight9,
            R.style.AppThemeLight10,
            R.style.AppThemeLight11,
    };

    /**
     * Image uri whose read threw a SecurityException in scanImage; the handler for request code 12
     * rescans it once and then clears it.
     */
    private Uri pendingUri = null;
    /**
     * Uris for a bulk import. They must be set before a result for request code 15 or 16 arrives;
     * while null, even a grant takes the denied branch.
     */
    public ArrayList<Uri> pendingUris = null;
    private Activity activity;
    /**
     * Texts of the current bulk session. addBulkResult uses it to drop repeats and to show the
     * count; clearBulkResults empties it.
     */
    public ArrayList<String> scannedValues = new ArrayList<>();
    /**
     * Earliest and latest bulk timestamps since the last clear, with -1 meaning no result yet.
     * They are passed to showHistoryFragment as a range.
     */
    long firstTimestamp = -1;
    long lastTimestamp = -1;
    /**
     * Receives every bulk result; prepare is called on it before each result is posted to the UI
     * thread.
     */
    BulkResultStore bulkStore;
    ViewGroup bulkContainer;
    SharedPreferences prefs;
    /**
     * Set once the user opens the bulk history, and from then on later results no longer re-show
     * the container; clearBulkResults resets it.
     */
    boolean bulkActive = false;

    /**
     * The activity's content view must already hold bulk_scan_container, because the bulk methods
     * use that view without a null check.
     */
    public BarcodeScanController(Activity activity, SharedPreferences preferences) {
        new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                // While the drawer slides, hides the soft keyboard of whatever view has focus; any
                // error from the input service is ignored.
                if (BarcodeScanController.this.activity != null && BarcodeScanController.this.activity.getCurrentFocus() != null) {
                    try {
                        InputMethodManager imm = (InputMethodManager) BarcodeScanController.this.activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(BarcodeScanController.this.activity.getCurrentFocus().getWindowToken(), 0);
                    } catch (Throwable e) {
                    }
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        };
        this.activity = activity;
        new ScanSettings();
        this.bulkStore = new BulkResultStore(activity.getApplicationContext(), false);
        this.bulkContainer = activity.findViewById(R.id.bulk_scan_container);
        prefs = preferences;
    }

    /**
     * Maps a Vision barcode format to ScanFormat. For example, Barcode.CODE_128 skips the branch
     * and returns CODE_128, Barcode.CODE_39 returns from the first inner test, and the rest go
     * through the switch.
     */
    public static ScanFormat toBarcodeFormat(Barcode barcode) {
        int format = barcode.format;
        if (format != Barcode.CODE_128) {
            if (format == Barcode.CODE_39) {
                return ScanFormat.CODE_39;
            }
            switch (format) {
                case Barcode.CODE_93:
                    return ScanFormat.CODE_93;
                case Barcode.CODABAR:
                    return ScanFormat.CODABAR;
                case Barcode.DATA_MATRIX:
                    return ScanFormat.DATA_MATRIX;
                case Barcode.EAN_13:
                    return ScanFormat.EAN_13;
                case Barcode.EAN_8:
                    return ScanFormat.EAN_8;
                case Barcode.ITF:
                    return ScanFormat.ITF;
                case Barcode.QR_CODE:
                    return ScanFormat.QR_CODE;
                case Barcode.UPC_A:
                    return ScanFormat.UPC_A;
                case Barcode.UPC_E:
                    return ScanFormat.UPC_E;
                case Barcode.PDF417:
                    return ScanFormat.PDF_417;
                case Barcode.AZTEC:
                    return ScanFormat.AZTEC;
                // Formats with no match, including an unrecognised value, are reported as QR_CODE.
                default:
                    return ScanFormat.QR_CODE;
            }
        }
        return ScanFormat.CODE_128;
    }

    /**
     * Code 16 is the gallery pick sent by launchGalleryPicker; the picked image's uri is scanned
     * with retry false, so a denied read may still ask for permission.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && requestCode == 16) {
            scanImage(this.activity, intent.getData(), false, null);
        }
    }

    /**
     * Only a successful scan changes the UI: it hides the toolbar, resets resultShown and adds a
     * ResultFragment. A failure leaves the screen untouched.
     */
    void showScanResult(final BarcodeCaptureActivity barcodeCaptureActivity, boolean success, ScanResult result, Bitmap bestImage) {
        if (success) {
            if (barcodeCaptureActivity.toolbarHelper != null) {
                barcodeCaptureActivity.toolbarHelper.hide();
            }
            barcodeCaptureActivity.resultShown = false;


            // The tag "MainResultFragment" is the one forwardPermissionResult looks up, so both
            // must stay the same.
            barcodeCaptureActivity.showFragment(ResultFragment.newInstance(result, bestImage, false, false, result.getTimestamp(), -1), "MainResultFragment", true, false);
        }
    }

    /** Shows QrResultFragment for the given mode; mode 0 prefills it with the clipboard text. */
    public void showResultMessage(int mode, int recordId, boolean favoritesOnly) {
        // Stays null unless mode is 0 and the clipboard holds text.
        String creationData = null;
        if (mode == 0) {
            CharSequence clipboardText = ClipboardHelper.getClipboardText(this.activity);
            if (clipboardText != null) {
                creationData = clipboardText.toString();
            }
        }
        ((BarcodeCaptureActivity) this.activity).showFragment(QrResultFragment.newInstance(mode, this.activity.getResources().getColor(R.color.colorPrimary), recordId, favoritesOnly, creationData), QrResultFragment.FRAGMENT_TAG, true, false);
    }

    /**
     * Opens QrResultFragment in mode 10 when {@code isMyQR} is set,
     * otherwise shows the Create options.
     */
    public void showCreateOptions(boolean isMyQR) {
        if (isMyQR) {
            showResultMessage(10, -1, false);
        } else {
            CreateOptionFragment createOptionFragment = CreateOptionFragment.newInstance(true, this.activity.getResources().getColor(R.color.colorPrimary));
            ((BarcodeCaptureActivity) this.activity).showFragment(createOptionFragment, isMyQR ? QrResultFragment.MY_QR_TAG : CreateOptionFragment.CREATE_TAG, true, false);
        }
    }

    /**
     * Opens the QR result screen in mode -1 with no record id, passing the text as its creation
     * data.
     */
    public void showResultText(String text) {
        ((BarcodeCaptureActivity) this.activity).showFragment(QrResultFragment.newInstance(-1, this.activity.getResources().getColor(R.color.colorPrimary), -1, false, text), QrResultFragment.FRAGMENT_TAG, true, false);
    }

    /**
     * Delivers a permission result to the first attached fragment in this order: history,
     * favorites, batch, then MainResultFragment, then the QR result screen. A missing or detached
     * fragment passes the result on to the next one.
     */
    public void forwardPermissionResult(int requestCode, int[] grantResults) {
        Fragment histFragment = ((FragmentActivity) this.activity).getSupportFragmentManager().findFragmentByTag(HistoryFragment.historyTag);
        if (histFragment == null || histFragment.isDetached()) {
            histFragment = ((FragmentActivity) this.activity).getSupportFragmentManager().findFragmentByTag(HistoryFragment.favoritesTag);
            if (histFragment == null || histFragment.isDetached()) {
                histFragment = ((FragmentActivity) this.activity).getSupportFragmentManager().findFragmentByTag(HistoryFragment.batchTag);
            }
        }
        if (histFragment == null || histFragment.isDetached()) {
            Fragment resultFragment = ((FragmentActivity) this.activity).getSupportFragmentManager().findFragmentByTag("MainResultFragment");
            if (resultFragment == null || resultFragment.isDetached()) {
                QrResultFragment qrResultFragment = (QrResultFragment) ((FragmentActivity) this.activity).getSupportFragmentManager().findFragmentByTag(QrResultFragment.FRAGMENT_TAG);
                // Reached only when none of the other fragments is present and attached; with no
                // QR result screen either, the result is dropped.
                if (qrResultFragment != null) {
                    qrResultFragment.forwardPermissionResult(requestCode, grantResults);
                }
                return;
            }
            ((ResultFragment) resultFragment).onSavePermissionResult(requestCode, grantResults);
            return;
        }
        ((HistoryFragment) histFragment).onRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * Returns false when no QR result screen is present, so the caller can do its default back
     * handling; otherwise the fragment's goBack decides.
     */
    public boolean handleBackPress() {
        QrResultFragment qrResultFragment = (QrResultFragment) ((FragmentActivity) this.activity).getSupportFragmentManager().findFragmentByTag(QrResultFragment.FRAGMENT_TAG);
        if (qrResultFragment != null) {
            return qrResultFragment.goBack();
        }
        return false;
    }

    /**
     * Returns true for request codes 12 through 16 and false for any other code. A result counts
     * as granted only when the first entry of grantResults is PERMISSION_GRANTED.
     */
    public boolean onRequestPermissionsResult(final Activity activity, final int requestCode, int[] grantResults) {
        if (requestCode == 12) {
            // An empty grantResults array counts as denied.
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                Analytics.getInstance().logEvent("permission", "type", "read_storage_scan", "action", "granted");
                // The rescan passes retry true, so another SecurityException stores the uri again
                // but does not ask for permission a second time.
                Uri uri = this.pendingUri;
                if (uri != null) {
                    scanImage(this.activity, uri, true, null);
                    // Cleared after scanImage returns, so a uri stored again by a failing rescan
                    // is also dropped.
                    this.pendingUri = null;
                }
            } else {
                // Permission denied
                Analytics.getInstance().logEvent("permission", "type", "read_storage_scan", "action", "denied");
            }
            return true;
        }
        else if (requestCode == 13) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                Analytics.getInstance().logEvent("permission", "type", "write_export_qr_data", "action", "granted");
            }
            else{
                // Permission denied
                Analytics.getInstance().logEvent("permission", "type", "write_export_qr_data", "action", "denied");
            }
            ((BarcodeCaptureActivity)activity).handleIncomingIntent(activity.getIntent(), new Runnable() {
                @Override
                public void run() {
                    ((BarcodeCaptureActivity) activity).startCameraWithPermission();
                }
            });
            // The export result is also forwarded, so the history, result or QR screen that asked
            // for it can react.
            this.forwardPermissionResult(requestCode, grantResults);
            return true;
        }

        else if (requestCode == 14) {

            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                Analytics.getInstance().logEvent("permission", "type", "write_created_qr", "action", "granted");
                // On a grant, the QR result screen retries saving its image; with no such screen
                // the grant is only logged.
                QrResultFragment qrResultFragment = (QrResultFragment) ((FragmentActivity) this.activity).getSupportFragmentManager().findFragmentByTag(QrResultFragment.FRAGMENT_TAG);
                if (qrResultFragment != null) {
                    qrResultFragment.retrySaveImage();
                }
            }
            else{
                // Permission denied
                Analytics.getInstance().logEvent("permission", "type", "write_created_qr", "action", "denied");
            }
            return true;
        }
        else if (requestCode == 15 || requestCode == 16) {

            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && this.pendingUris != null) {
                // Permission granted
                Analytics.getInstance().logEvent("permission", "type", "external_storage_read", "action", "granted");
                // Both codes import pendingUris. The code is passed along and also picks the
                // follow-up in the callback.
                BulkResultStore.importFiles(activity, this.pendingUris, true, requestCode, new Runnable() {
                    @Override
                    public void run() {
                        // Code 15 reloads the history fragment if it is added, or else opens a new
                        // one and reloads that. Code 16 only opens the history.
                        if (requestCode == 15) {
                            HistoryFragment fragment = (HistoryFragment)((BarcodeCaptureActivity)BarcodeScanController.this.activity).getSupportFragmentManager().findFragmentByTag(HistoryFragment.historyTag);
                            (fragment == null || !fragment.isAdded()
                                    ? ((BarcodeCaptureActivity)BarcodeScanController.this.activity).showHistoryFragment(-1, -1, -1, false)
                                    : fragment).reloadHistory();
                        }
                        else {
                            ((BarcodeCaptureActivity)activity).showHistoryFragment(-1, -1, -1, false);
                        }
                    }
                });
            }
            else {
                // Permission denied
                Analytics.getInstance().logEvent("permission", "type", "external_storage_read", "action", "denied");
            }
            return true;
        }
        return false;
    }

    /**
     * Any error while starting the picker is dropped, so the tap has no effect.
     */
    public void pickFromGallery() {
        try {
            launchGalleryPicker(this.activity);
        } catch (Throwable e) {
        }
    }

    /**
     * prepare runs on the caller's thread; the result itself is handled on the UI thread because
     * addBulkResult updates views. When the caller is already on the UI thread, runOnUiThread runs
     * it at once.
     */
    public void postBulkResult(ResultSaver resultSaver, ScanResult result, String text, String currentCamera, Fragment cameraFragment) {
        this.bulkStore.prepare();
        activity.runOnUiThread(() -> addBulkResult(text, cameraFragment, currentCamera, result, resultSaver));
    }

    /**
     * Ends the bulk session: resets the range, the texts and bulkActive, and hides the container
     * if it is visible.
     */
    public void clearBulkResults() {
        firstTimestamp = -1;
        lastTimestamp = -1;
        scannedValues.clear();
        bulkActive = false;
        if (bulkContainer.getVisibility() == View.VISIBLE) {
            bulkContainer.setVisibility(View.GONE);
        }
    }

    private void addBulkResult(
            String text,
            Fragment cameraFragment,
            String currentCamera,
            ScanResult result,
            ResultSaver resultSaver
    ) {
        // Skip duplicates and results arriving after the camera fragment went away.
        if (scannedValues.contains(text)
                || cameraFragment == null
                || !cameraFragment.isAdded()
                || cameraFragment.isDetached()
                || (!BarcodeCameraFragment.TAG.equals(currentCamera) && !CameraCaptureFragment.TAG.equals(currentCamera))) {
            return;
        }
        // Duplicates are judged by the text string alone.
        scannedValues.add(text);
        ResultItem resultItem = ResultItemFactory.create(this.activity, result);
        result.setTimestamp(System.currentTimeMillis());
        // Keeps the min and max timestamp. For example, results at 1000 and 1500 leave
        // firstTimestamp 1000 and lastTimestamp 1500.
        if (firstTimestamp == -1 || firstTimestamp > result.getTimestamp()) {
            firstTimestamp = result.getTimestamp();
        }
        if (lastTimestamp == -1 || lastTimestamp < result.getTimestamp()) {
            lastTimestamp = result.getTimestamp();
        }
        this.bulkStore.insert(activity, result, resultItem);
        // After the user has opened the bulk history, new results update the views but do not show
        // the container again.
        if (bulkContainer.getVisibility() != View.VISIBLE && !bulkActive) {
            ViewUtils.show(bulkContainer);
        }
        // The listener is set again for each result. A click opens the history for the current
        // range.
        bulkContainer.setOnClickListener(v -> onBulkContainerClick(v));
        ImageView bulkItemIcon = (ImageView) bulkContainer.findViewById(R.id.bulk_type_icon);
        TextView bulkItemName = (TextView) bulkContainer.findViewById(R.id.bulk_type_text_view);
        TextView bulkItemVal = (TextView) bulkContainer.findViewById(R.id.bulk_desc);
        TextView bulkItemCount = (TextView) bulkContainer.findViewById(R.id.bulk_text_counter);
        // The counter shows how many distinct texts this session holds.
        bulkItemCount.setText(activity.getResources().getString(R.string.result_date_count, scannedValues.size()));
        bulkItemIcon.setImageResource(resultItem.getIcon());
        bulkItemName.setText(resultItem.getType().toString());
        bulkItemVal.setText(resultItem.getDisplayContents());
        // The beep and the vibration come last, after the store and the views have been updated.
        resultSaver.playBeepSoundAndVibrate(this.prefs, this.activity);
    }

    /**
     * Opens the history limited to this session's first and last timestamps and its count. It then
     * marks the session active and hides the container.
     */
    private void onBulkContainerClick(View v) {
        bulkActive = true;
        BarcodeCaptureActivity captureActivity = (BarcodeCaptureActivity) activity;
        captureActivity.showHistoryFragment(firstTimestamp, lastTimestamp, scannedValues.size(), false);
        if (bulkContainer.getVisibility() == View.VISIBLE) {
            bulkContainer.setVisibility(View.GONE);
        }
    }

    /** Decodes the image behind {@code uri}, subsampled by the ratio of its size to the requested size. */
    public Bitmap decodeSampledBitmap(Activity activity, Uri uri, int reqWidth, int reqHeight) {
        // The image is opened twice: once to read its size and once to decode it.
        try (BufferedInputStream inputStream = new BufferedInputStream(activity.getContentResolver().openInputStream(uri))) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds, only outWidth and outHeight are filled in and no pixels are
            // allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            int scale = 1;
            // For example, a 4000x3000 image with a 1200x1200 request gives 4000/1200 = 3 and
            // 3000/1200 = 2 in integer division, so scale is 3.
            if (reqWidth > 0 || reqHeight > 0) {
                int widthSize = options.outWidth;
                int heightSize = options.outHeight;
                int widthSample = (int) Math.ceil(widthSize / reqWidth);
                int heightSample = (int) Math.ceil(heightSize / reqHeight);
                scale = Math.max(widthSample, heightSample);
            }
            options.inJustDecodeBounds = false;
            // BitmapFactory treats inSampleSize as a power of two and rounds other values down, so
            // a scale of 3 decodes at half size.
            options.inSampleSize = scale;
            options.inPurgeable = true;
            // A fresh stream is needed because the bounds pass has already read the first one.
            try (InputStream second = activity.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(second, null, options);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Decodes a barcode from an image uri, trying the Vision detector first and
     *  {@link BitmapDecoder} otherwise. A found code is shown in {@link ResultFragment};
     *  {@code callback} runs when nothing was found. */
    public void scanImage(Activity activity, Uri imageUri, boolean retry, final Runnable callback) {
        // Wraps the result display so every outcome goes through showScanResult, and runs the
        // caller's callback only on failure.
        final ScanCallback visionCallback = new ScanCallback() {
            @Override
            public void onScanResult(boolean success, ScanResult result, Bitmap bestImage, float time) {
                showScanResult((BarcodeCaptureActivity) activity, success, result, bestImage);
                if (!success && callback != null) callback.run();
            }
        };

        Bitmap bitmap;
        try {
            // downsample towards 1200x1200
            bitmap = decodeSampledBitmap(activity, imageUri,1200,1200);
        }
        catch (SecurityException e) {
            // remember the uri to try again once permission is granted
            pendingUri = imageUri;
            // Asks for permission only on a first attempt that lacks it, and only if a rationale
            // should be shown or a stored flag, true by default, is still set.
            if(!retry && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                    (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                            activity.getSharedPreferences("adafs", Context.MODE_PRIVATE).getBoolean("fadasd", true)))
            {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        12);
                // Clears that flag, so after the first request further prompts depend only on
                // shouldShowRequestPermissionRationale.
                activity.getSharedPreferences("adafs", Context.MODE_PRIVATE).edit().putBoolean("fadasd", false).apply();
            }
            // Returns without calling the callback; the handler for request code 12 rescans later
            // if permission is granted.
            return;
        }
        catch (Throwable e) {
            // Any other failure to read the image ends as an image without a code.
            Toast.makeText(activity, R.string.storage_scan_error, Toast.LENGTH_LONG).show();
            visionCallback.onScanResult(false, null, null, 0f);
            return;
        }

        try {
            BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(activity.getApplicationContext())
                    .build();

            // The detector is released right after use in both branches.
            if (barcodeDetector.isOperational()) {
                SparseArray<Barcode> barcodes = barcodeDetector.detect(new Frame.Builder().setBitmap(bitmap).build());
                barcodeDetector.release();
                // Only the first detected barcode is used, even when the image holds several.
                if (barcodes.size() > 0) {
                    Barcode barcode = barcodes.valueAt(0);
                    String decodedValue = barcode.rawValue;
                    try {
                        // decodeText re-reads the raw bytes; if it throws, the raw value is used.
                        decodedValue = BarcodeCaptureActivity.decodeText(decodedValue, barcode.rawBytes);
                    } catch (Throwable e) {
                        decodedValue = barcode.rawValue;
                    }
                    // 1f is passed as the scale because the Vision path decodes the bitmap as it
                    // is.
                    visionCallback.onScanResult(true, new ScanResult(decodedValue, null, toBarcodeFormat(barcode)), bitmap, 1f);
                } else {
                    Toast.makeText(activity, R.string.storage_scan_error, Toast.LENGTH_LONG).show();
                    visionCallback.onScanResult(false, null, null, 0f);
                }
            } else {

                // When the detector is not operational, the ZXing-based BitmapDecoder takes over
                // and reports through its listener.
                barcodeDetector.release();
                new BitmapDecoder(new BitmapDecoder.DecodeListener() {
                    @Override
                    public void onDecoded(Result rawResult, Bitmap bitmap, float scaleFactor) {
                        if (visionCallback != null) {
                            String text = rawResult.getText();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                try {
                                    // ISO-8859-1 maps each char up to 0xFF back to one byte,
                                    // giving decodeText bytes to read again.
                                    text = BarcodeCaptureActivity.decodeText(text, rawResult.getText().getBytes(StandardCharsets.ISO_8859_1));
                                } catch (Throwable e) {
                                    text = rawResult.getText();
                                }
                            }
                            // Maps the decoder's format to ScanFormat by ordinal, so both enums
                            // must list their formats in the same order.
                            visionCallback.onScanResult(true, new ScanResult(text,null, ScanFormat.values()[rawResult.getBarcodeFormat().ordinal()]), bitmap, scaleFactor);
                        }
                    }

                    @Override
                    public void onFailed() {
                        if (visionCallback != null) {
                            visionCallback.onScanResult(false, null, null, 0f);
                            Toast.makeText(activity, R.string.storage_scan_error, Toast.LENGTH_LONG).show();
                        }
                    }
                }, bitmap);


            }
        } catch (Throwable e) {
            // Any throw from the Vision path falls back to the BitmapDecoder, with the same result
            // handling.
            try {

                new BitmapDecoder(new BitmapDecoder.DecodeListener() {

                    @Override
                    public void onDecoded(Result rawResult, Bitmap bitmap, float scale) {
                        if (visionCallback != null) {
                            String text = rawResult.getText();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                try {
                                    text = BarcodeCaptureActivity.decodeText(text, rawResult.getText().getBytes(StandardCharsets.ISO_8859_1));
                                } catch (Throwable ex) {
                                    text = rawResult.getText();
                                }
                            }
                            visionCallback.onScanResult(true, new ScanResult(text, null, ScanFormat.values()[rawResult.getBarcodeFormat().ordinal()]), bitmap, scale);
                        }
                    }

                    @Override
                    public void onFailed() {
                        if (visionCallback != null) {
                            visionCallback.onScanResult(false, null, null, 0f);
                            Toast.makeText(activity, R.string.storage_scan_error, Toast.LENGTH_LONG).show();
                        }
                    }
                }, bitmap);


            } catch (Throwable ex) {
                // If the fallback itself throws, only a toast is shown and neither callback runs.
                Toast.makeText(activity, R.string.storage_scan_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Code 16 here is matched in onActivityResult, which scans the picked image.
     */
    void launchGalleryPicker(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Analytics.getInstance().logEvent("scan_gallery");
        activity.startActivityForResult(intent, 16);
    }

    /**
     * Success is reported with the result, its bitmap and the scale at which it was decoded;
     * failures pass null, null and 0f.
     */
    public interface ScanCallback{
        void onScanResult(boolean success, ScanResult result, Bitmap bitmap, float scaleFactor);
    }
}
