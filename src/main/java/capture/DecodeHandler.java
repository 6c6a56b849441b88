/*
 * Lives on the decode thread and handles its messages. Each zxing_decode message carries a preview
 * frame. The frame is turned upright by the provider's CameraManager, optionally inverted, and
 * read with a MultiFormatReader whose hints are set once at construction. The answer goes to the
 * provider's current handler. A success message carries a grey thumbnail and its scale factor, and
 * every other outcome sends zxing_decode_failed. zxing_quit stops the thread's looper, and any
 * decode messages still queued are then ignored.
 */
package capture;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lizma.scan.R;

import java.util.Map;

import camera.CameraManager;

/**
 * Reads one preview frame per zxing_decode message and answers the capture handler with
 * zxing_decode_succeeded (the result, and the frame as a bitmap) or zxing_decode_failed.
 */
final class DecodeHandler extends Handler {

    private final ParsedResultProvider provider;
    private final MultiFormatReader multiFormatReader;
    /**
     * When set, the reader sees the luminance inverted, so light codes on a dark ground can be
     * read.
     */
    private final boolean invert;
    /**
     * Set false by zxing_quit. Frames that are still queued are then skipped instead of decoded.
     */
    private boolean running = true;

    DecodeHandler(ParsedResultProvider provider, Map<DecodeHintType, Object> hints, boolean invert) {
        // The handler binds to the looper of the thread that constructs it, so it must be built on
        // the decode thread after that thread prepared its looper.
        super(Looper.myLooper());
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
        this.provider = provider;
        this.invert = invert;
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        if (message.what == R.id.zxing_decode) {
            // arg1 and arg2 carry the width and height, as CameraManager's frame callback sends
            // them.
            decode((byte[]) message.obj, message.arg1, message.arg2);
        } else if (message.what == R.id.zxing_quit) {
            running = false;
            Looper.myLooper().quit();
        }
    }

    /** data is an NV21 frame of width x height, as the camera delivers it. */
    private void decode(byte[] data, int width, int height) {
        Result rawResult = null;
        final CameraManager cameraManager = provider.getCameraManager();
        // source is null with no camera manager or a frame too short for its size. Such a frame
        // counts as a failure, so the loop still goes on.
        final PlanarYUVLuminanceSource source = cameraManager == null ? null : cameraManager.buildLuminanceSource(data, width, height);
        if (source != null) {
            final LuminanceSource read = invert ? source.invert() : source;
            try {
                rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(read)));
            } catch (ReaderException re) {
                // nothing found in this frame
            } finally {
                // The reader is reset after every frame, found or not, so no state carries over to
                // the next one.
                multiFormatReader.reset();
            }
        }

        // With no handler to answer, nothing is sent and the loop stops here.
        final Handler handler = provider.getHandler();
        if (handler == null) {
            return;
        }
        if (rawResult != null) {
            final Message message = Message.obtain(handler, R.id.zxing_decode_succeeded, rawResult);
            final Bundle bundle = new Bundle();
            // source is never null here, since a result exists only when a source was read.
            bundleThumbnail(source, bundle);
            message.setData(bundle);
            message.sendToTarget();
        } else {
            Message.obtain(handler, R.id.zxing_decode_failed).sendToTarget();
        }
    }

    /** A mutable half-size grey copy of the frame, so result points can be drawn on it. */
    private static void bundleThumbnail(PlanarYUVLuminanceSource source, Bundle bundle) {
        // zxing's renderThumbnail gives half the width and height in packed ARGB grey values,
        // ready for setPixels.
        final int[] pixels = source.renderThumbnail();
        final int width = source.getThumbnailWidth();
        final int height = source.getThumbnailHeight();
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        bundle.putParcelable(CaptureHandler.BARCODE_BITMAP, bitmap);
        // The factor maps result points onto the thumbnail. A 1080-wide frame gives a 540-wide
        // thumbnail and a factor of 0.5.
        bundle.putFloat(CaptureHandler.BARCODE_SCALED_FACTOR, (float) width / source.getWidth());
    }
}
