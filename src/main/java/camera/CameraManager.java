/*
 * Owns one android.hardware.Camera from openDriver to closeDriver and sets it up for the current
 * screen: preview size, NV21 format, display turn, focus mode and zoom. A preview then runs
 * between startPreview and stopPreview. Each requestPreviewFrame yields at most one frame through
 * FrameCallback to a handler, and buildLuminanceSource turns such a frame the way it is shown. In
 * FOCUS_MODE_AUTO a main-thread handler repeats focusing every two seconds. A touch focus in
 * focusOn pauses that cycle until the focus completes. Public methods are synchronized on the
 * manager, and so are the posted focus rounds.
 */
package camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import common.PreferencesProvider;

/**
 * The second camera's device: opens an android.hardware.Camera, runs its preview, hands single
 * preview frames to a handler, and sets zoom, torch and focus.
 */
public final class CameraManager {

    private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

    private final Context context;
    private final Activity activity;
    /**
     * One callback is reused for every frame. It holds the waiting handler only until the next
     * frame arrives.
     */
    private final FrameCallback previewCallback = new FrameCallback();
    /**
     * All focus rounds are posted here. Removing all of its callbacks cancels whatever round is
     * pending.
     */
    private final Handler focusHandler = new Handler(Looper.getMainLooper());

    private Camera camera;
    private int manualCameraId = -1;
    /**
     * Stays -1 until a camera has been opened.
     */
    private int cameraId = -1;
    /**
     * startPreview, stopPreview, requestPreviewFrame and the focus methods act only while this is
     * set.
     */
    private boolean previewing;
    /**
     * The size exactly as the camera reports it, in the sensor's own orientation, not the
     * screen's.
     */
    private Point previewSize;
    private int displayOrientation;
    /** The focus mode chosen at opening; FOCUS_MODE_AUTO means focusing again every two seconds. */
    private String focusMode;

    /** The orientation of the camera's sensor, in degrees. */
    public int orientation;

    public CameraManager(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /** A negative id lets the manager choose: the first camera facing back. */
    public synchronized void setManualCameraId(int id) {
        manualCameraId = id;
    }

    public synchronized int getCameraId() {
        return cameraId;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /** Opens the camera, sets it up for the screen and shows its preview on holder. */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        // An already open camera is kept. A second call only sets it up again and reattaches the
        // surface, for example after the screen turned.
        Camera theCamera = camera;
        if (theCamera == null) {
            final int id = chooseCamera(manualCameraId);
            // id is negative only when there are no cameras. Camera.open() without an id opens the
            // first camera facing back and returns null when there is none, hence the check below.
            theCamera = id >= 0 ? Camera.open(id) : Camera.open();
            if (theCamera == null) {
                throw new IOException("Camera.open() failed to return object from driver");
            }
            // When open() was used, 0 is stored as the id so configure can still read camera info.
            cameraId = Math.max(id, 0);
            camera = theCamera;
        }
        configure(theCamera);
        theCamera.setPreviewDisplay(holder);
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            // Stopping first also cancels pending focus rounds and clears the frame handler, so
            // nothing calls the camera after release.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
            // Continuous modes focus on their own. Only FOCUS_MODE_AUTO needs the timed rounds
            // started here.
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)) {
                autoFocus();
            }
        }
    }

    public synchronized void stopPreview() {
        // Pending focus rounds are removed even when no preview runs, since one may still be
        // queued.
        focusHandler.removeCallbacksAndMessages(null);
        if (camera != null && previewing) {
            camera.cancelAutoFocus();
            camera.stopPreview();
            // Clearing the handler means a frame already on its way is dropped instead of
            // delivered after the stop.
            previewCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    /** The next preview frame goes to handler as message what, with width, height and the NV21 data. */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewCallback.setHandler(handler, what);
            // This is a one-shot callback: each request yields at most one frame. Callers must ask
            // again for every frame they want.
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /** The preview size as the camera delivers frames; (0, 0) while no camera is open. */
    public synchronized Point getPreviewSize() {
        // A copy is returned, so callers cannot change the stored size.
        return previewSize != null ? new Point(previewSize) : new Point(0, 0);
    }

    /** The size of the frames the decoder reads: the preview size, upright as it is shown. */
    public synchronized Point getFrameSize() {
        final Point size = getPreviewSize();
        // A 1920x1080 preview shown at 90 degrees gives a 1080x1920 frame.
        return isTurned() ? new Point(size.y, size.x) : size;
    }

    /** Degrees the preview is turned clockwise to be shown upright. */
    public synchronized int getDisplayOrientation() {
        return displayOrientation;
    }

    /**
     * The luminance of an NV21 preview frame, turned a quarter clockwise when the preview is
     * shown turned, so that the decoder and the result bitmap see the frame as the user does.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // NV21 starts with width*height luminance bytes and then the chroma. Only that first part
        // is read, so a shorter array gives null.
        if (data == null || data.length < width * height) {
            return null;
        }
        if (!isTurned()) {
            return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        }
        // The pixel at (x, y) moves to row x, column height-1-y of an image height wide. With
        // width 4 and height 3, (0,0) lands at index 2, the top right.
        final byte[] turned = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                turned[x * height + (height - 1 - y)] = data[y * width + x];
            }
        }
        // Width and height swap places for the turned image.
        return new PlanarYUVLuminanceSource(turned, height, width, 0, 0, height, width, false);
    }

    public synchronized boolean isZoomSupported() {
        return camera != null && camera.getParameters().isZoomSupported();
    }

    public synchronized int getMaxZoom() {
        return isZoomSupported() ? camera.getParameters().getMaxZoom() : 0;
    }

    public synchronized int getZoomLevel() {
        return isZoomSupported() ? camera.getParameters().getZoom() : 0;
    }

    /** Sets the zoom step, kept within 0..getMaxZoom(). */
    public synchronized void setZoomLevel(int level) {
        if (!isZoomSupported()) {
            return;
        }
        final Camera.Parameters parameters = camera.getParameters();
        // The level is kept in range: with a maximum of 30, 40 becomes 30 and -5 becomes 0.
        parameters.setZoom(Math.max(0, Math.min(level, parameters.getMaxZoom())));
        camera.setParameters(parameters);
    }

    /** Zooms by a pinch: a factor of 2 adds the whole zoom range, 0.5 takes half of it away. */
    public synchronized void scaleZoom(float factor) {
        final int max = getMaxZoom();
        // A factor below 1 counts as its inverse, taken downward. With a maximum of 30 and a
        // current level of 10, factor 1.5 gives 10 + 15 = 25. Factor 0.5 gives a change of -1, so
        // 10 - 30 is kept at 0.
        final float change = factor >= 1f ? factor - 1f : 1f - 1f / factor;
        setZoomLevel(Math.round(getZoomLevel() + change * max));
    }

    /** Turns the torch on or off where the camera has one. */
    public synchronized void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        final Camera.Parameters parameters = camera.getParameters();
        final String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        final List<String> modes = parameters.getSupportedFlashModes();
        // On a camera without the requested flash mode, nothing is changed and no error is raised.
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * Focuses on area, given in the camera's coordinates (-1000..1000 on both axes, as the
     * sensor sees it). False while no preview runs.
     */
    public synchronized boolean focusOn(Rect area) {
        if (camera == null || !previewing) {
            return false;
        }
        // Pending auto-focus rounds are cancelled, so none of them resets the focus area while the
        // touch focus runs.
        focusHandler.removeCallbacksAndMessages(null);
        final Camera.Parameters parameters = camera.getParameters();
        // A weight of 1000 is the top of Camera.Area's range. The one area is the only one passed
        // in any case.
        final List<Camera.Area> areas = Collections.singletonList(new Camera.Area(area, 1000));
        if (parameters.getMaxNumFocusAreas() > 0) {
            parameters.setFocusAreas(areas);
        }
        if (parameters.getMaxNumMeteringAreas() > 0) {
            parameters.setMeteringAreas(areas);
        }
        final List<String> modes = parameters.getSupportedFocusModes();
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);
        // Any focus still running is cancelled first, so the new autoFocus starts from the touched
        // area.
        camera.cancelAutoFocus();
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera focused) {
                afterTouchFocus();
            }
        });
        return true;
    }

    /** Back to the focus mode chosen at opening once a touch focus is done. */
    private synchronized void afterTouchFocus() {
        // focusMode is null when the camera supported none of the wanted modes. In that case
        // whatever mode focusOn set stays in effect.
        if (camera == null || !previewing || focusMode == null) {
            return;
        }
        // The mode is already AUTO after a touch focus, so only the timed rounds have to resume.
        if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)) {
            scheduleAutoFocus();
        } else {
            final Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusMode(focusMode);
            camera.setParameters(parameters);
        }
    }

    /**
     * Callers hold the manager's lock: startPreview does, and so does the round posted in
     * scheduleAutoFocus.
     */
    private void autoFocus() {
        try {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera focused) {
                    scheduleAutoFocus();
                }
            });
        } catch (RuntimeException re) {
            // The camera refused while busy; the next round tries again.
            scheduleAutoFocus();
        }
    }

    private void scheduleAutoFocus() {
        // Removing first keeps at most one round pending at any time.
        focusHandler.removeCallbacksAndMessages(null);
        focusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The round runs on the main looper outside any synchronized method. It takes the
                // lock and checks again, because the camera may have closed since the round was
                // posted.
                synchronized (CameraManager.this) {
                    if (camera != null && previewing) {
                        autoFocus();
                    }
                }
            }
        }, AUTO_FOCUS_INTERVAL_MS);
    }

    private boolean isTurned() {
        // At 90 or 270 degrees the shown picture's width and height are swapped relative to the
        // sensor.
        return displayOrientation == 90 || displayOrientation == 270;
    }

    /** The requested id where it exists, otherwise the first camera facing back. */
    public static int chooseCamera(int requested) {
        final int count = Camera.getNumberOfCameras();
        // A requested id is used as given only when it names an existing camera.
        if (requested >= 0 && requested < count) {
            return requested;
        }
        final Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        // With no back camera, the first camera is used. With no camera at all, the result is -1.
        return count > 0 ? 0 : -1;
    }

    /** The turn that shows the camera's picture upright on the screen as it is now held. */
    public static int displayOrientation(Context context, Camera.CameraInfo info) {
        int degrees = 0;
        switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For a front camera the result is mirrored. A sensor at 270 on an unturned screen
            // gives (360 - 270) % 360 = 90. For a back camera at 90, an unturned screen gives 90
            // and a screen turned to 90 gives 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private void configure(Camera theCamera) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        // When the id is out of range, info keeps its default field values.
        if (cameraId < Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(cameraId, info);
        }
        orientation = info.orientation;

        displayOrientation = displayOrientation(activity, info);
        // setDisplayOrientation turns only the picture on screen, not the bytes handed to
        // onPreviewFrame. That is why buildLuminanceSource turns frames itself.
        theCamera.setDisplayOrientation(displayOrientation);

        final Camera.Parameters parameters = theCamera.getParameters();
        final Camera.Size size = bestPreviewSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        // NV21 is the layout buildLuminanceSource reads.
        parameters.setPreviewFormat(ImageFormat.NV21);

        final boolean autoFocus = PreferencesProvider.getPreferences(context)
                .getBoolean("g_preferences_auto_focus", true);
        final List<String> focusModes = parameters.getSupportedFocusModes();
        focusMode = null;
        if (focusModes != null) {
            // The modes are tried in this order and the first one supported wins. With auto focus
            // off, a fixed or infinity mode is used where one exists.
            final String[] wanted = autoFocus
                    ? new String[]{Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_AUTO}
                    : new String[]{Camera.Parameters.FOCUS_MODE_FIXED, Camera.Parameters.FOCUS_MODE_INFINITY};
            for (String mode : wanted) {
                if (focusModes.contains(mode)) {
                    focusMode = mode;
                    parameters.setFocusMode(mode);
                    break;
                }
            }
        }
        if (parameters.isZoomSupported()) {
            // Every configure resets the zoom to 0, including when an open camera is set up again.
            parameters.setZoom(0);
        }
        theCamera.setParameters(parameters);

        // The size is read back from the camera after setParameters, so previewSize matches the
        // frames the camera actually delivers.
        final Camera.Size chosen = theCamera.getParameters().getPreviewSize();
        previewSize = chosen != null ? new Point(chosen.width, chosen.height) : null;
    }

    /** The supported size nearest to the screen's, both taken lying (long side first). */
    private Camera.Size bestPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Both sides are compared lying down. For a 1080x2340 screen, 1920x1080 scores 420 + 0 =
        // 420 and 2340x1080 scores 0. On a tie, the first size in the list is kept.
        final int screenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
        final int screenShort = Math.min(metrics.widthPixels, metrics.heightPixels);
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            final int diff = Math.abs(Math.max(size.width, size.height) - screenLong)
                    + Math.abs(Math.min(size.width, size.height) - screenShort);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /** Hands one preview frame to the handler that asked for it. */
    private final class FrameCallback implements Camera.PreviewCallback {
        private Handler handler;
        private int what;

        synchronized void setHandler(Handler handler, int what) {
            this.handler = handler;
            this.what = what;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            final Handler target;
            final int message;
            // The handler is taken and cleared under the callback's lock. A frame thus reaches at
            // most one request, and a stopPreview that cleared the handler is respected.
            synchronized (this) {
                target = handler;
                message = what;
                handler = null;
            }
            // The frame is dropped while no preview size is known.
            final Point size = getPreviewSize();
            if (target != null && size.x > 0) {
                // The handler receives the width in arg1, the height in arg2 and the raw bytes in
                // obj.
                target.obtainMessage(message, size.x, size.y, data).sendToTarget();
            }
        }
    }
}
