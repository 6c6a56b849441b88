/*
 * Drives a three-state loop on the main thread between the camera, the decode thread and the
 * provider. It starts the preview and asks for a frame, then waits for the decode thread's answer.
 * A failure asks for another frame. A success stops the loop and hands the result and its bitmap
 * to the provider. Only a zxing_restart_preview message in the SUCCESS state starts the loop
 * again. quit moves to DONE, which no message can leave, and stops both the camera preview and the
 * decode thread.
 */
package capture;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.lizma.scan.R;

import java.util.Collection;
import java.util.Map;

import camera.CameraManager;

/**
 * Runs the scan loop of the second camera on the main thread: it asks the camera for a preview
 * frame, has the decode thread read it, asks again when nothing was found, and hands a read code
 * to the screen. After a read it waits for zxing_restart_preview.
 */
public final class CaptureHandler extends Handler {

    /**
     * DecodeHandler fills a success message's data under these keys.
     */
    static final String BARCODE_BITMAP = "barcode_bitmap";
    static final String BARCODE_SCALED_FACTOR = "barcode_scaled_factor";

    /**
     * PREVIEW means a frame is being fetched or read. SUCCESS means the loop waits for a restart.
     * DONE is final once quit has run.
     */
    private enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }

    private final ParsedResultProvider provider;
    private final DecodeThread decodeThread;
    private final CameraManager cameraManager;
    private State state;

    public CaptureHandler(ParsedResultProvider provider, Collection<BarcodeFormat> decodeFormats,
                          Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
        // Tied to the main looper, so provider callbacks always run on the UI thread whichever
        // thread sends the messages.
        super(Looper.getMainLooper());
        this.provider = provider;
        this.cameraManager = cameraManager;
        decodeThread = new DecodeThread(provider, decodeFormats, baseHints, characterSet);
        decodeThread.start();
        // Starting in SUCCESS lets the restartPreviewAndDecode below request the first frame.
        state = State.SUCCESS;

        // The preview must run first, because requestPreviewFrame does nothing unless a preview is
        // on.
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.zxing_restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == R.id.zxing_decode_succeeded) {
            state = State.SUCCESS;
            final Bundle bundle = message.getData();
            Bitmap barcode = null;
            float scaleFactor = 1.0f;
            if (bundle != null) {
                barcode = bundle.getParcelable(BARCODE_BITMAP);
                scaleFactor = bundle.getFloat(BARCODE_SCALED_FACTOR, 1.0f);
            }
            // The loop stops here. No new frame is requested until a restart message arrives.
            provider.onResultDecoded((Result) message.obj, barcode, scaleFactor);
        } else if (message.what == R.id.zxing_decode_failed) {
            // Nothing in that frame: read the next one.
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.zxing_decode);
        }
    }

    /** Stops the preview and the decode thread; the handler does nothing afterwards. */
    public void quit() {
        state = State.DONE;
        cameraManager.stopPreview();
        // The quit message reaches the decode thread's handler, which stops its looper. This lets
        // join return.
        Message.obtain(decodeThread.getHandler(), R.id.zxing_quit).sendToTarget();
        try {
            // Waits at most half a second, since this runs on the main thread.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }

        // Answers sent by the decode thread before it stopped are removed, so the provider gets no
        // result after quit.
        removeMessages(R.id.zxing_decode_succeeded);
        removeMessages(R.id.zxing_decode_failed);
    }

    private void restartPreviewAndDecode() {
        // Outside SUCCESS a restart does nothing. This covers a restart during a running read and
        // any restart after quit.
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.zxing_decode);
            provider.refreshViewfinder();
        }
    }
}
