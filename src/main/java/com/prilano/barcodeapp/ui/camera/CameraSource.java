/*
 * Opens an android.hardware.Camera, sets its preview size, format, focus and torch, and shows the
 * preview on a SurfaceView. Each preview frame is posted to a HandlerThread, one at a time, where
 * the BarcodeDetector reads it; when codes are found the luminance becomes an upright grey bitmap
 * and the result reaches the listener on the main thread. start and stop may alternate: stop quits
 * the worker, and each worker's handler acts as a token so frames and results of an earlier start
 * are ignored. Shared state is guarded by the instance's lock.
 */
package com.prilano.barcodeapp.ui.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import camera.CameraManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The default camera's device: runs an android.hardware.Camera preview on a SurfaceView and
 * hands its frames to the barcode detector on a worker thread. Found codes come back on the main
 * thread, with the frame they were found in.
 */
public class CameraSource {

    /** Told on the main thread about the codes found in a frame. */
    public interface Listener {
        void onDetected(SparseArray<Barcode> barcodes, Bitmap frame);
    }

    private final Context context;
    private final BarcodeDetector detector;
    private final int requestedCameraId;
    private final boolean autoFocus;
    private final Listener listener;
    /**
     * Asked for as the camera sees it, in landscape; configure picks the nearest supported size.
     */
    private final Point requestedSize = new Point(1280, 720);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Camera camera;
    private int cameraId = -1;
    private int displayOrientation;
    private Point previewSize;
    private SurfaceView surfaceView;
    private boolean torch;
    private HandlerThread processingThread;
    private Handler processingHandler;
    /** Set while a frame is being read; frames that come meanwhile are dropped. */
    private boolean busy;

    /**
     * cameraId: the camera to open; a negative id or one the device lacks opens the first camera
     * facing back. autoFocus: focus continuously where the camera can.
     */
    public CameraSource(Context context, BarcodeDetector detector, int cameraId, boolean autoFocus, Listener listener) {
        this.context = context;
        this.detector = detector;
        this.requestedCameraId = cameraId;
        this.autoFocus = autoFocus;
        this.listener = listener;
    }

    /** Opens the camera and starts its preview on holder. Does nothing when already started. */
    public synchronized void start(SurfaceView view, SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return;
        }
        surfaceView = view;
        final int id = CameraManager.chooseCamera(requestedCameraId);
        // Camera.open() without an id opens the first back-facing camera and returns null when
        // there is none, hence the check below.
        final Camera theCamera = id >= 0 ? Camera.open(id) : Camera.open();
        if (theCamera == null) {
            throw new IOException("Could not open the camera");
        }
        // A negative id is recorded as 0, e.g. id -1 gives cameraId 0, which configure then uses
        // to look up the camera info.
        cameraId = Math.max(id, 0);
        // Assigned before configure so that selectPreviewSize reads the sizes of this open camera.
        camera = theCamera;
        try {
            configure(theCamera);
            theCamera.setPreviewDisplay(holder);
            // The worker exists before the preview callback is set, so the first frame already
            // finds processingHandler.
            processingThread = new HandlerThread("CameraSource frames");
            processingThread.start();
            processingHandler = new Handler(processingThread.getLooper());
            theCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera source) {
                    onFrame(data);
                }
            });
            theCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            // A failed start frees the camera and worker again, so start can be called once more.
            stop();
            throw e;
        }
    }

    /** Stops the preview and frees the camera; start may be called again. */
    public synchronized void stop() {
        if (camera != null) {
            // The callback is removed first so no frame arrives for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (processingThread != null) {
            processingThread.quit();
            processingThread = null;
            // Clearing the handler marks work and results of the old worker as stale, since detect
            // compares against it.
            processingHandler = null;
        }
        // Reset so the next start accepts frames even if the old worker never finished one.
        busy = false;
    }

    /** Stops and frees the detector too. */
    public void release() {
        stop();
        detector.release();
    }

    public synchronized Point getPreviewSize() {
        return previewSize;
    }

    public Point getRequestedSize() {
        return requestedSize;
    }

    public synchronized SurfaceView getSurfaceView() {
        return surfaceView;
    }

    /** The id of the open camera, -1 before start. */
    public synchronized int getCameraId() {
        return cameraId;
    }

    /**
     * Picks the preview size nearest to requested (given as the camera sees it, or turned by
     * rotation degrees). Without an open camera that is requested itself. keep makes it the
     * preview size.
     */
    public synchronized Point selectPreviewSize(Point requested, boolean keep, int rotation) {
        // Rotation 90 or 270 swaps the sides, e.g. requested 1280x720 becomes 720x1280.
        Point wanted = rotation == 90 || rotation == 270 ? new Point(requested.y, requested.x) : new Point(requested);
        Point chosen = wanted;
        if (camera != null) {
            final List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
            int bestDiff = Integer.MAX_VALUE;
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    // The distance is the sum of the width and height differences; for wanted
                    // 1280x720 a listed 1920x1080 scores 640 + 360 = 1000 against 0 for 1280x720.
                    // On a tie the first listed size stays.
                    final int diff = Math.abs(size.width - wanted.x) + Math.abs(size.height - wanted.y);
                    if (diff < bestDiff) {
                        bestDiff = diff;
                        chosen = new Point(size.width, size.height);
                    }
                }
            }
        }
        if (keep) {
            previewSize = chosen;
        }
        return chosen;
    }

    /** Turns the torch on or off where the camera has one; the choice also holds for a later start. */
    public synchronized void setTorch(boolean on) {
        // Kept even without a camera, so configure applies it at the next start.
        torch = on;
        if (camera != null) {
            final Camera.Parameters parameters = camera.getParameters();
            if (applyTorch(parameters)) {
                camera.setParameters(parameters);
            }
        }
    }

    private boolean applyTorch(Camera.Parameters parameters) {
        final String mode = torch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        final List<String> modes = parameters.getSupportedFlashModes();
        // A camera listing no flash modes, or not the wanted one, leaves the parameters untouched
        // and returns false, so setTorch skips setParameters.
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            return true;
        }
        return false;
    }

    private void configure(Camera theCamera) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        // An id past the camera count leaves info at its defaults.
        if (cameraId < Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(cameraId, info);
        }
        displayOrientation = CameraManager.displayOrientation(context, info);
        theCamera.setDisplayOrientation(displayOrientation);

        final Camera.Parameters parameters = theCamera.getParameters();
        // Rotation 0 because supported sizes are listed as the camera sees them; keep stores the
        // size that onFrame and toBitmap rely on.
        final Point size = selectPreviewSize(requestedSize, true, 0);
        parameters.setPreviewSize(size.x, size.y);
        // NV21 matches the format given to the detector's Frame and the luminance-first layout
        // toBitmap reads.
        parameters.setPreviewFormat(ImageFormat.NV21);
        final List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous picture focus is preferred, then continuous video; otherwise the camera's own
        // focus mode stays.
        if (autoFocus && focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }
        applyTorch(parameters);
        theCamera.setParameters(parameters);
    }

    /** On the camera's thread: the frame goes to the worker unless it is still busy. */
    private synchronized void onFrame(final byte[] data) {
        final Point size = previewSize;
        // A frame needs at least width × height bytes, the luminance plane, e.g. 1280 × 720 =
        // 921600; shorter frames, and any arriving while busy, are dropped.
        if (busy || processingHandler == null || size == null || data == null || data.length < size.x * size.y) {
            return;
        }
        busy = true;
        // The handler, size and orientation are captured now, so a stop or restart before the
        // worker runs does not change what this frame uses.
        final Handler worker = processingHandler;
        final int turn = displayOrientation;
        worker.post(new Runnable() {
            @Override
            public void run() {
                detect(worker, data, size, turn);
            }
        });
    }

    /** On the worker: reads the frame and posts what it found to the main thread. */
    private void detect(Handler worker, byte[] data, Point size, int turn) {
        SparseArray<Barcode> barcodes = null;
        try {
            barcodes = detector.detect(new Frame.Builder()
                    .setImageData(ByteBuffer.wrap(data), size.x, size.y, ImageFormat.NV21).build());
        } finally {
            // Runs even if detect throws; only the current worker may clear busy, so a late frame
            // of a stopped camera cannot let a second frame of a newer start run alongside the
            // first.
            synchronized (this) {
                if (processingHandler == worker) {
                    busy = false;
                }
            }
        }
        if (barcodes == null || barcodes.size() == 0) {
            return;
        }
        final SparseArray<Barcode> found = barcodes;
        // Built on the worker, and only when codes were found.
        final Bitmap frame = toBitmap(data, size.x, size.y, turn);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (CameraSource.this) {
                    if (processingHandler != worker) {
                        // stopped since: the frame belongs to a closed camera
                        return;
                    }
                }
                listener.onDetected(found, frame);
            }
        });
    }

    /** The frame's luminance as a grey bitmap, turned upright as the preview shows it. */
    private static Bitmap toBitmap(byte[] data, int width, int height, int turn) {
        final boolean sideways = turn == 90 || turn == 270;
        final int outWidth = sideways ? height : width;
        final int outHeight = sideways ? width : height;
        final int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Only the first width × height bytes are read, the NV21 luminance plane.
                final int grey = data[y * width + x] & 0xff;
                final int index;
                if (turn == 90) {
                    // Clockwise turn: source (x, y) goes to row x, column height-1-y; with width 4
                    // and height 2, pixel (0, 0) lands at index 1, the top right of the 2-wide
                    // output.
                    index = x * outWidth + (height - 1 - y);
                } else if (turn == 180) {
                    index = (height - 1 - y) * outWidth + (width - 1 - x);
                } else if (turn == 270) {
                    // Source (x, y) goes to row width-1-x, column y; with width 4 and height 2,
                    // pixel (0, 0) lands at index 6, the bottom left.
                    index = (width - 1 - x) * outWidth + y;
                } else {
                    // Any other turn value is treated as 0.
                    index = y * outWidth + x;
                }
                // Opaque grey: the same value in red, green and blue.
                pixels[index] = 0xff000000 | (grey << 16) | (grey << 8) | grey;
            }
        }
        final Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, outWidth, 0, 0, outWidth, outHeight);
        return bitmap;
    }
}
