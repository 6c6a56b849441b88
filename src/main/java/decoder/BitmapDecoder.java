/*
 * Decodes a barcode from an Android bitmap in one synchronous step. The constructor copies the
 * bitmap's pixels, runs zxing's multi-format reader on them with the thorough-search hint, and
 * reports to the listener before it returns. A null bitmap and an image without a readable code
 * both end in onFailed, and each construction makes exactly one callback.
 */
package decoder;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a barcode from a still image with zxing and tells its listener at once, before the
 * constructor returns.
 */
public class BitmapDecoder {

    public interface DecodeListener {
        /** scale turns the result's points into the bitmap's pixels. */
        void onDecoded(Result result, Bitmap bitmap, float scale);

        void onFailed();
    }

    public BitmapDecoder(DecodeListener listener, Bitmap bitmap) {
        // A null bitmap skips decoding and leaves result null, so it falls through to onFailed.
        final Result result = bitmap == null ? null : decode(bitmap);
        if (result != null) {
            // The scale is 1 because decoding ran on the bitmap at full size, so the result's
            // points are already bitmap pixels.
            listener.onDecoded(result, bitmap, 1f);
        } else {
            listener.onFailed();
        }
    }

    private static Result decode(Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // One ARGB int per pixel, row by row with a stride of width; a 100x50 bitmap fills 5000
        // entries.
        final int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes the reader search more thoroughly at the cost of speed, which suits a
        // single still image.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (NotFoundException e) {
            // Not finding a code is the only failure the reader declares, and it maps to null so
            // the constructor reports onFailed.
            return null;
        }
    }
}
