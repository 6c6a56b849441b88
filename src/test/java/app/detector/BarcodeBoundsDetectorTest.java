/*
 * Checks BarcodeBoundsDetector on QR codes made by zxing. detect returns four corner points in a
 * fixed order, the first three sitting one pixel inside the code's box. It throws
 * NotFoundException for a blank matrix or for a code with no light margin. A matrix too small to
 * search already fails in the constructor.
 */
package app.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;

import java.util.Collections;

public class BarcodeBoundsDetectorTest {

    @Test
    public void findsTheCornersOfACodeInItsQuietZone() throws Exception {
        BitMatrix code = new MultiFormatWriter().encode("bounds", BarcodeFormat.QR_CODE, 200, 200);
        // The rectangle holds left, top, width and height of the dark pixels. So right is left +
        // width - 1; for example, left 30 and width 140 give right 169.
        int[] box = code.getEnclosingRectangle();
        int left = box[0];
        int top = box[1];
        int right = left + box[2] - 1;
        int bottom = top + box[3] - 1;
        ResultPoint[] corners = new BarcodeBoundsDetector(code).detect();
        // Top left, bottom left, top right: the finder patterns' outer corners, moved one pixel in.
        assertPoint(left + 1, top + 1, corners[0]);
        assertPoint(left + 1, bottom - 1, corners[1]);
        assertPoint(right - 1, top + 1, corners[2]);
        // The code's own bottom-right module is light: the dark pixel nearest that corner.
        int x = (int) corners[3].getX() + 1;
        int y = (int) corners[3].getY() + 1;
        assertTrue(code.get(x, y));
        // That pixel must lie in the lower-right quarter of the box.
        assertTrue(x > (left + right) / 2 && x <= right && y > (top + bottom) / 2 && y <= bottom);
    }

    @Test
    public void findsNothingWithoutACodeInsideLightBorders() throws Exception {
        // An all-light 100 by 100 matrix has nothing to find.
        assertThrows(NotFoundException.class, () -> new BarcodeBoundsDetector(new BitMatrix(100, 100)).detect());
        // Width and height 0 let the writer use its minimum size. MARGIN 0 removes the quiet zone,
        // so dark modules touch the matrix edges.
        BitMatrix noQuietZone = new MultiFormatWriter().encode("bounds", BarcodeFormat.QR_CODE, 0, 0,
                Collections.singletonMap(EncodeHintType.MARGIN, 0));
        assertThrows(NotFoundException.class, () -> new BarcodeBoundsDetector(noQuietZone).detect());
        // The first search square, 11 pixels wide, does not fit in 10.
        assertThrows(NotFoundException.class, () -> new BarcodeBoundsDetector(new BitMatrix(10, 10)));
    }

    private static void assertPoint(int x, int y, ResultPoint point) {
        assertEquals(x, point.getX(), 0f);
        assertEquals(y, point.getY(), 0f);
    }
}
