/*
 * Feeds real barcode images through BarcodeCaptureActivity under Robolectric and checks which
 * results, stored rows and side effects follow. Codes are drawn by ZXing's MultiFormatWriter. They
 * are then either written into NV21 preview frames handed to the open shadow camera, or saved as
 * PNG files and delivered as gallery picks or shared images. BarcodeDetector.setOperational
 * selects the camera screen: BarcodeCameraFragment when true, CameraCaptureFragment otherwise, so
 * tearDown turns it back on. Preview surfaces are created by hand before frames are fed, the open
 * Camera is reached by reflection, and stored rows are read back through the history content
 * provider.
 */
package com.prilano.barcodeapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;
import com.lizma.scan.R;
import com.prilano.barcodeapp.ui.camera.BarcodeCameraFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import app.camera.CameraCaptureFragment;
import common.PreferencesProvider;
import history.HistoryFragment;
import store.HistoryContract;

/** Scanning through the app: both cameras fed with preview frames, images, bulk mode, links. */
@RunWith(RobolectricTestRunner.class)
public class ScanningTest {

    /**
     * The current test's application, used for preferences, the content resolver, cache files and
     * permission grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // setOperational is static and outlives a test, so it is restored here and each test
        // starts with the detector on and the default camera screen.
        BarcodeDetector.setOperational(true);
    }

    @Test
    public void defaultCameraOpensTheResultStoresItBeepsAndVibrates() throws Exception {
        // Beep and vibrate are on before start, so one result plays exactly one tone and vibrates
        // for 200 ms.
        prefs().putBoolean("g_preferences_play_beep", true).putBoolean("g_preferences_vibrate", true).commit();
        BarcodeCaptureActivity activity = startCamera();
        assertNotNull(fragment(activity, BarcodeCameraFragment.TAG));
        feed(activity, qr("vision text"), false);
        TestApp.awaitResult(activity, "vision text");
        // The history table holds exactly one row, with the scanned text.
        assertEquals(Arrays.asList("vision text"), stored("text"));
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(200L, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void resultHeaderLiesBelowTheToolbarAndItsFavouriteAndItsWordTakeATap() throws Exception {
        BarcodeCaptureActivity activity = startCamera();
        feed(activity, qr("tap me"), false);
        TestApp.awaitResult(activity, "tap me");
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at 320 by 470 px so the views get real
        // positions. The favourite star must then sit at or below the toolbar's bottom edge.
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 470);
        View star = activity.findViewById(R.id.favorite_mark);
        View word = ((ViewGroup) star.getParent()).getChildAt(1);
        int[] bar = new int[2];
        activity.getToolbar().getLocationInWindow(bar);
        int[] at = new int[2];
        star.getLocationInWindow(at);
        assertTrue(at[1] >= bar[1] + activity.getToolbar().getHeight());

        // A tap a quarter of the way down the star marks the row favourite ("1"). A tap in the
        // middle of the word beside it, the second child of the star's parent, turns it back to
        // "0".
        tap(root, at[0] + star.getWidth() / 2f, at[1] + star.getHeight() / 4f);
        assertEquals(Arrays.asList("1"), stored("favorite"));
        word.getLocationInWindow(at);
        tap(root, at[0] + word.getWidth() / 2f, at[1] + word.getHeight() / 2f);
        assertEquals(Arrays.asList("0"), stored("favorite"));
    }

    /**
     * Sends a down and an up at one point through the root, as a finger tap would, then drains the
     * looper so work posted by the click runs.
     */
    private static void tap(View root, float x, float y) {
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        TestApp.idle();
    }

    @Test
    public void detectorOffFallsBackToTheSecondCameraWhichReadsAgainAfterDroppedResults() throws Exception {
        // With the detector off, the activity shows CameraCaptureFragment instead. Its
        // resultCallback is wrapped so every decode is recorded and still passed on to the
        // activity's listener.
        BarcodeDetector.setOperational(false);
        BarcodeCaptureActivity activity = startCamera();
        CameraCaptureFragment fragment = (CameraCaptureFragment) fragment(activity, CameraCaptureFragment.TAG);
        final List<Result> read = new ArrayList<>();
        final CameraCaptureFragment.DecodeListener host = fragment.resultCallback;
        fragment.resultCallback = (index, result, image) -> {
            read.add(result);
            host.onDecodeResult(index, result, image);
        };
        // While the consent popup is up the read is dropped, and the camera reads on.
        activity.scanEnabled = false;
        feed(activity, qr("dropped"), false);
        // Waits for the decode itself, then lets 50 ms pass so a dropped result would have had
        // time to open a screen.
        TestApp.await(() -> read.size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertNull(fragment(activity, "MainResultFragment"));
        // Accepting consent turns scanning back on. The second read's metadata carries an
        // error-correction level, which ZXing reports for QR codes.
        activity.onConsentResult(true);
        feed(activity, qr("zxing text"), false);
        TestApp.awaitResult(activity, "zxing text");
        assertNotNull(read.get(1).getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));

        // Back on the camera, the next code opens a result again.
        activity.onBackPressed();
        // Back returns to the camera screen, whose preview surfaces are created by hand again
        // before a frame is fed.
        startSurfaces(activity);
        feed(activity, qr("again"), false);
        TestApp.awaitResult(activity, "again");
    }

    @Test
    public void secondCameraSettingsTakeEffect() throws Exception {
        // Camera 1 is registered as front-facing so that preferred camera 1 can open. Auto focus
        // and touch to focus are off, and invert scan is on.
        addFrontCamera();
        prefs().putInt("g_preferences_preferred_camera", 1).putBoolean("g_preferences_auto_focus", false)
                .putBoolean("g_preferences_touch_to_focus", false).putBoolean("g_preferences_invert_scan", true).commit();
        BarcodeDetector.setOperational(false);
        BarcodeCaptureActivity activity = startCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera camera = camera(activity);
        SurfaceView surface = activity.findViewById(R.id.zxing_preview_view);
        // With touch to focus off, a touch-up on the preview requests no auto focus.
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        // Passing inverted as true draws the code as white modules on a black background.
        feed(activity, qr("white on black"), true);
        TestApp.awaitResult(activity, "white on black");
    }

    @Test
    public void secondCameraTorchZoomPinchFocusSwitchAndTimeout() throws Exception {
        addFrontCamera();
        BarcodeDetector.setOperational(false);
        BarcodeCaptureActivity activity = startCamera();
        Camera camera = camera(activity);
        // With default settings, opening the camera already requested auto focus.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        Camera.Parameters parameters = camera.getParameters();
        // Torch is offered as a flash mode and zoom is enabled with max-zoom 30 before the
        // controls are used.
        shadowOf(parameters).setSupportedFlashModes("off", "torch");
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 30);
        camera.setParameters(parameters);

        final boolean[] torch = new boolean[1];
        // toggleTorch reports the new state through the callback: true, and the flash mode becomes
        // torch.
        activity.toggleTorch(value -> torch[0] = value);
        assertTrue(torch[0]);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        ((SeekBar) activity.findViewById(R.id.zoom_seekbar)).setProgress(50);
        // Progress 50 gives zoom 15, half of max-zoom 30.
        assertEquals(15, camera.getParameters().getZoom());
        SurfaceView surface = activity.findViewById(R.id.zxing_preview_view);
        // Fingers 600 px apart move to 1200 px: twice the span adds the whole zoom range.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 100, 100, 200, 100));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 700, 100));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 1300, 100));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 100, 100, 1300, 100));
        // From zoom 15, adding the full range of 30 gives 45, which stops at max-zoom 30.
        assertEquals(30, camera.getParameters().getZoom());

        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, surface.getWidth() / 2f, surface.getHeight() / 2f));
        // A tap in the middle of the preview sets exactly one focus area.
        assertEquals(1, camera.getParameters().getFocusAreas().size());

        activity.switchCamera();
        // After the switch, the last camera opened is id 1, the front camera registered above.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertFalse(activity.isFinishing());
        // Five idle minutes on the looper outlast the camera screen's timeout, and the activity
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondCameraWithoutZoomShowsNoZoomWordAndKeepsTheZoomBarAboveTheCameraControls() throws Exception {
        BarcodeDetector.setOperational(false);
        BarcodeCaptureActivity activity = startCamera();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 470);
        // With no zoom support, the caption beside each zoom icon (the second child of the icon's
        // parent) is not shown.
        for (int id : new int[]{R.id.zoomout_icon, R.id.zoomin_icon}) {
            assertFalse(((ViewGroup) activity.findViewById(id).getParent()).getChildAt(1).isShown());
        }
        View zoom = activity.findViewById(R.id.zoom_container);
        View controls = activity.findViewById(R.id.camera_controls);
        int[] zoomAt = new int[2];
        int[] controlsAt = new int[2];
        zoom.getLocationInWindow(zoomAt);
        controls.getLocationInWindow(controlsAt);
        assertTrue(controls.isShown());
        // The zoom bar's bottom, less its bottom padding, lines up exactly with the top of the
        // camera controls.
        assertEquals(controlsAt[1], zoomAt[1] + zoom.getHeight() - zoom.getPaddingBottom());
    }

    @Test
    public void galleryImageIsReadByTheDetector() throws Exception {
        BarcodeCaptureActivity activity = TestApp.start();
        // The result is delivered under request code 16, the code the image picker was started
        // with, and carries the PNG's URI as its data.
        activity.onActivityResult(16, Activity.RESULT_OK, new Intent().setData(png(qr("gallery"), "gallery")));
        TestApp.awaitResult(activity, "gallery");
    }

    @Test
    public void sharedImageIsReadByTheBitmapDecoderWhenTheDetectorIsOff() throws Exception {
        BarcodeDetector.setOperational(false);
        // A share intent aimed at the activity opens straight on the decoded result, so no camera
        // fragment is ever added.
        BarcodeCaptureActivity activity = TestApp.start(share(png(qr("shared"), "shared")));
        TestApp.awaitResult(activity, "shared");
        assertNull(fragment(activity, BarcodeCameraFragment.TAG));
    }

    @Test
    public void sharedImageWithoutCodeShowsTheToastAndStartsTheCamera() throws Exception {
        // A blank 60 by 60 matrix yields an all-white PNG with no code, so the storage error toast
        // shows and the camera starts instead of a result.
        BarcodeCaptureActivity activity = TestApp.start(share(png(new BitMatrix(60, 60), "blank")));
        assertEquals(activity.getString(R.string.storage_scan_error), ShadowToast.getTextOfLatestToast());
        assertNotNull(fragment(activity, BarcodeCameraFragment.TAG));
        assertNull(fragment(activity, "MainResultFragment"));
    }

    @Test
    public void deniedStorageAsksForPermission12AndRescansOnTheGrant() throws Exception {
        final byte[] image = pngBytes(qr("stored"));
        final Uri uri = Uri.parse("content://images.test/1");
        // The URI's stream throws SecurityException until storage is granted (a check result of 0
        // means granted). The first read therefore asks for permission under code 12 and opens no
        // result.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            if (app.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != 0) {
                throw new SecurityException("no storage permission");
            }
            return new ByteArrayInputStream(image);
        });
        BarcodeCaptureActivity activity = TestApp.start();
        activity.onActivityResult(16, Activity.RESULT_OK, new Intent().setData(uri));
        TestApp.idle();
        assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(fragment(activity, "MainResultFragment"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A grant delivered under code 12 makes the activity read the same URI again, which now
        // succeeds.
        activity.onRequestPermissionsResult(12, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        TestApp.awaitResult(activity, "stored");
    }

    @Test
    public void bulkModeStoresNewScansShowsTheLastAndOpensTheBatch() throws Exception {
        prefs().putBoolean("g_preferences_bulk_mode", true).commit();
        BarcodeCaptureActivity activity = startCamera();
        activity.findViewById(R.id.bulk_toggle).performClick();
        assertTrue(activity.bulkMode);
        View bar = activity.findViewById(R.id.bulk_scan_container);
        // "first" comes twice and "second" once; the repeat is not stored again, so two rows
        // remain and no result screen opens.
        for (String text : new String[]{"first", "first", "second"}) {
            BitMatrix code = qr(text);
            // A frame that comes while the last one is still being read is dropped: show it again.
            TestApp.await(() -> {
                feed(activity, code, false);
                return stored("text").contains(text) && bar.getVisibility() == View.VISIBLE;
            });
        }
        assertEquals(Arrays.asList("first", "second"), stored("text"));
        assertNull(fragment(activity, "MainResultFragment"));
        // The bar counts 2 scans and shows the type TEXT and the last text.
        assertEquals(activity.getString(R.string.result_date_count, 2), text(activity, R.id.bulk_text_counter));
        assertEquals("TEXT", text(activity, R.id.bulk_type_text_view));
        assertEquals("second", text(activity, R.id.bulk_desc));

        // Tapping the bar opens the batch history screen and hides the bar. The screen's bulkId
        // and bulkEnd equal the timestamps of the first and last rows.
        bar.performClick();
        TestApp.idle();
        HistoryFragment batch = (HistoryFragment) fragment(activity, HistoryFragment.batchTag);
        assertEquals(2, batch.bulkCount);
        assertEquals(stored("timestamp"), Arrays.asList(batch.bulkId + "", batch.bulkEnd + ""));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void autoOpenedLinkIsStoredWithoutResultScreen() throws Exception {
        // With auto load link on, a URL result starts a view intent for it and is still stored,
        // but it opens no result screen.
        prefs().putBoolean("g_preferences_auto_load_link", true).commit();
        BarcodeCaptureActivity activity = startCamera();
        feed(activity, qr("https://example.com/page"), false);
        TestApp.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/page", opened.getDataString());
        assertEquals(Arrays.asList("https://example.com/page"), stored("text"));
        assertNull(fragment(activity, "MainResultFragment"));
    }

    private SharedPreferences.Editor prefs() {
        return PreferencesProvider.getPreferences(app).edit();
    }

    private static void addFrontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }

    private static BarcodeCaptureActivity startCamera() {
        // Every feed needs an opened camera, and the camera opens only once its preview surface
        // has been created.
        BarcodeCaptureActivity activity = TestApp.start();
        startSurfaces(activity);
        return activity;
    }

    /** The preview surfaces are made as a device would make them, so the camera opens. */
    private static void startSurfaces(Activity activity) {
        TestApp.idle();
        startSurfaces(activity.getWindow().getDecorView());
        TestApp.idle();
    }

    /**
     * Walks the view tree depth first and calls surfaceCreated on every callback of each
     * SurfaceView's fake holder. The callback list is copied first, so a callback that adds or
     * removes callbacks cannot break the iteration.
     */
    private static void startSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                startSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The open camera of whichever camera screen shows. */
    private static Camera camera(BarcodeCaptureActivity activity) throws Exception {
        // BarcodeCameraFragment keeps its device in cameraSource, CameraCaptureFragment in
        // cameraManager; each device holds the Camera in a field named camera.
        Fragment fragment = fragment(activity, BarcodeCameraFragment.TAG);
        Object device = fragment != null ? field(fragment, "cameraSource")
                : field(fragment(activity, CameraCaptureFragment.TAG), "cameraManager");
        return (Camera) field(device, "camera");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's own class, so a field declared on a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Fragment fragment(BarcodeCaptureActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment still found by its tag but no longer added counts as absent.
        return fragment != null && fragment.isAdded() ? fragment : null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static BitMatrix qr(String text) throws Exception {
        // Encodes the text as a QR code scaled to a 180 by 180 matrix, quiet zone included.
        return new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 180, 180);
    }

    /** An NV21 preview frame of the camera's size with the code in its middle. */
    private static void feed(BarcodeCaptureActivity activity, BitMatrix code, boolean inverted) throws Exception {
        Camera camera = camera(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size luma plane followed by chroma at a quarter of that size, so it takes
        // width times height times 3/2 bytes; a 640 by 480 preview would take 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // The loop below rewrites every luma byte, so the 128 fill only leaves the chroma plane
        // neutral.
        Arrays.fill(frame, (byte) 128);
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean dark = x >= left && y >= top && x < left + code.getWidth() && y < top + code.getHeight()
                        && code.get(x - left, y - top);
                // dark != inverted picks the value: normally modules are 0 and the rest 255, and
                // with inverted true that flips to 255 modules on a 0 background.
                frame[y * size.width + x] = (byte) (dark != inverted ? 0 : 255);
            }
        }
        // Hands the frame to the preview callback that the camera screen registered, as a device
        // frame would arrive.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static byte[] pngBytes(BitMatrix code) throws Exception {
        BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Set modules become black (0) and all others white.
                image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private Uri png(BitMatrix code, String name) throws Exception {
        // The PNG is written into the app's cache directory and returned as a file URI.
        File file = new File(app.getCacheDir(), name + ".png");
        Files.write(file.toPath(), pngBytes(code));
        return Uri.fromFile(file);
    }

    private Intent share(Uri image) {
        // An image share with the PNG as EXTRA_STREAM, addressed to the activity by class name.
        return new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image)
                .setClassName(app, BarcodeCaptureActivity.class.getName());
    }

    /** A column of the history rows, oldest first. */
    private List<String> stored(String column) {
        List<String> texts = new ArrayList<>();
        // Rows are sorted by id, and every value is read as a string, so favourite flags come back
        // as "0" or "1" and timestamps as digits.
        try (Cursor cursor = app.getContentResolver().query(HistoryContract.CONTENT_URI, new String[]{column},
                null, null, "id")) {
            while (cursor.moveToNext()) {
                texts.add(cursor.getString(0));
            }
        }
        return texts;
    }

    /** A touch with one pointer per x, y pair. */
    private static MotionEvent touch(int action, float... xy) {
        // An odd xy length drops the last value. Pointer ids run from 0 to count minus 1, matching
        // the index shifted into the action for the second finger.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta state, button state, device and source are
        // 0, and both precisions are 1.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }
}
