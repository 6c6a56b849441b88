package capture;

import com.google.zxing.ResultPoint;

/**
 * The view drawn over the preview of the second camera.
 */
public interface ViewfinderProvider {

    /** A point the decoder saw on a code it is still reading, in frame coordinates. */
    void addPossibleResultPoint(ResultPoint point);
}
