/*
 * Declares what the decode code asks of its screen: the viewfinder for possible result points, the
 * camera, the activity for preferences, and where results and refreshes go.
 */
package capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;

import camera.CameraManager;

/**
 * The screen that runs the decoding of the second camera.
 */
public interface ParsedResultProvider {

    ViewfinderProvider getViewfinder();

    CameraManager getCameraManager();

    /** The handler that takes the decode thread's results; null once decoding stopped. */
    Handler getHandler();

    /**
     * DecodeThread reads the invert preference through this activity in its constructor, so it
     * must be available by then.
     */
    Activity getHostActivity();

    /** Clears a shown result and draws the live viewfinder again. */
    void refreshViewfinder();

    /** A code was read. barcode is the frame it was read from, scaleFactor maps result points onto it. */
    void onResultDecoded(Result result, Bitmap barcode, float scaleFactor);
}
