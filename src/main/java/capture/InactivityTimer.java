/*
 * Posts a delayed check on the main thread that finishes the activity if the camera given to start
 * is still open after the delay; start restarts the countdown and shutdown cancels it.
 */
package capture;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import camera.CameraManager;

/**
 * Closes the activity when its camera has run for five minutes with nothing else happening, so
 * a forgotten scanner does not drain the battery.
 */
public final class InactivityTimer {

    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraManager cameraManager;

    private final Runnable finisher = new Runnable() {
        @Override
        public void run() {
            // A camera closed in the meantime keeps the activity open.
            if (cameraManager != null && cameraManager.isOpen()) {
                activity.finish();
            }
        }
    };

    public InactivityTimer(Activity activity) {
        this.activity = activity;
    }

    /** Counts the five minutes from now, for this camera. */
    public void start(CameraManager cameraManager) {
        // Any pending check is removed first, so repeated starts never stack finishers and the
        // delay counts from the latest call.
        shutdown();
        this.cameraManager = cameraManager;
        handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
    }

    public void shutdown() {
        handler.removeCallbacks(finisher);
    }
}
