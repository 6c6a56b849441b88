package app.detector;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

/**
 * This class attempts to find the bounds of the barcode in the image
 */
public final class BarcodeBoundsDetector
{

    private final BitMatrix image;

    /**
     * The bounds of the initial search square, inclusive on all four sides.
     */
    private final int left;
    private final int top;

    private final int right;
    private final int bottom;

    private final int height;
    private final int width;

    /**
     * Initialize a new BarcodeBoundsDetector
     * @param image the image to detect the barcode in
     * @param kernelSize the size in pixels of the initial search square
     * @param xCenter the X coordinate of the center of the initial search square
     * @param yCenter the Y coordinate of the center of the initial search square
     * @throws NotFoundException if the initial search square does not fit in the image
     */
    public BarcodeBoundsDetector(final BitMatrix image, int kernelSize, int xCenter, int yCenter) throws NotFoundException
    {
        this.image = image;

        height = image.getHeight();
        width = image.getWidth();

        // Integer halving gives an inclusive square one pixel wider than an even kernelSize: size
        // 10 around x = 50 spans 45..55, which is 11 pixels.
        final int halfKernel = kernelSize / 2;

        left = xCenter - halfKernel;
        right = xCenter + halfKernel;
        top = yCenter - halfKernel;
        bottom = yCenter + halfKernel;

        // Bounds are inclusive, so bottom and right must stay strictly below height and width to
        // keep image.get in range.
        if (top < 0 || left < 0 || bottom >= height || right >= width)
        {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    /**
     * Initialize a new BarcodeBoundsDetector that starts searching with a square of 10 pixels
     * in the center of the image
     * @param image the image to detect the barcode in
     * @throws NotFoundException if the initial search square does not fit in the image
     */
    public BarcodeBoundsDetector(final BitMatrix image) throws NotFoundException
    {
        // For a 100x80 image the square spans x 45..55 and y 35..45.
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    /**
     * Returns the corners in the order topLeft, bottomLeft, topRight, bottomRight. Each is shifted
     * by one pixel on both axes, and the direction depends on which side of the horizontal middle
     * bottomRight lies.
     */
    private ResultPoint[] expandCorners(ResultPoint bottomRight, ResultPoint bottomLeft, ResultPoint topRight, ResultPoint topLeft)
    {
        final float bottomRightX = bottomRight.getX();
        final float bottomRightY = bottomRight.getY();

        final float bottomLeftX = bottomLeft.getX();
        final float bottomLeftY = bottomLeft.getY();

        final float topRightX = topRight.getX();
        final float topRightY = topRight.getY();

        final float topLeftX = topLeft.getX();
        final float topLeftY = topLeft.getY();

        // move each corner one pixel outwards, depending on which half of the image the first corner is in
        if (bottomRightX < width / 2.0f)
        {
            return new ResultPoint[]{
                    new ResultPoint(topLeftX - 1f, topLeftY + 1f),
                    new ResultPoint(bottomLeftX + 1f, bottomLeftY + 1f),
                    new ResultPoint(topRightX - 1f, topRightY - 1f),
                    new ResultPoint(bottomRightX + 1f, bottomRightY - 1f),
            };
        }
        else
        {
            return new ResultPoint[]{
                    new ResultPoint(topLeftX + 1f, topLeftY + 1f),
                    new ResultPoint(bottomLeftX + 1f, bottomLeftY - 1f),
                    new ResultPoint(topRightX - 1f, topRightY + 1f),
                    new ResultPoint(bottomRightX - 1f, bottomRightY - 1f),
            };
        }
    }

    /**
     * Scans the inclusive range start..end: a row at y = coord when invert is set, otherwise a
     * column at x = coord. An empty range (start > end) returns false.
     */
    private boolean containsBlackInRange(int start, int end, int coord, boolean invert)
    {
        if (invert)
        {
            // on invert, the y values are static
            for (int x = start; x <= end; x++)
            {
                if (image.get(x, coord))
                {
                    return true;
                }
            }
        }
        else
        {
            // otherwise, then the x values are static
            for (int y = start; y <= end; y++)
            {
                if (image.get(coord, y))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Find locations where we see black points on the line between two points
     * @return black point coordinate, or null if none is found
     */
    private ResultPoint findBlackPointOnLine(float xStart, float yStart, float xEnd, float yEnd)
    {
        // Samples distance points starting at the start point, with the end point excluded. A zero
        // distance skips the loop and returns null, so the zero division never reaches image.get.
        // Example: (0,5) to (5,0) has distance 7.07, rounded to 7, giving a step of about 0.71 on
        // each axis.
        int distance = MathUtils.round(MathUtils.distance(xStart, yStart, xEnd, yEnd));
        float xStep = (xEnd - xStart) / distance;
        float yStep = (yEnd - yStart) / distance;

        for (int i = 0; i < distance; i++)
        {
            int x = MathUtils.round(xStart + i * xStep);
            int y = MathUtils.round(yStart + i * yStep);

            if (image.get(x, y))
            {
                return new ResultPoint(x, y);
            }
        }

        return null;
    }

    /**
     * Find the corner locations by "walking" out from the center in various directions until we don't see any black anymore.
     * @return the corners of the barcode (topleft, bottomleft, topright, bottomright)
     */
    public ResultPoint[] detect() throws NotFoundException
    {
        // Local copies leave the initial square untouched, so every call starts from the same
        // bounds.
        int left = this.left;
        int top = this.top;
        int right = this.right;
        int bottom = this.bottom;

        boolean sawLeft = false;
        boolean sawRight = false;
        boolean sawTop = false;
        boolean sawBottom = false;
        boolean changed = true;
        boolean failed = false;
        boolean foundBlackOnBorder = false;

        // run the loop until we no longer change the bounds
        while (changed)
        {
            // Another pass is needed whenever any side moved, because a wider box can reveal black
            // on the other sides.
            changed = false;

            boolean lastCheckSuccess = true;
            // first expand pointer to the right
            while ((lastCheckSuccess || !sawRight) && right < width)
            {
                lastCheckSuccess = containsBlackInRange(top, bottom, right, false);
                if (lastCheckSuccess)
                {
                    right++;
                    changed = true;
                    sawRight = true;
                }
                else if (!sawRight)
                {
                    right++;
                }
            }

            // Reaching width means no empty column closed the right edge, so detection fails.
            if (right < width)
            {
                // then expand pointer to the bottom
                lastCheckSuccess = true;
                while ((lastCheckSuccess || !sawBottom) && bottom < height)
                {
                    // The row scan uses the right edge found just above, so a side always covers
                    // the current full width or height.
                    lastCheckSuccess = containsBlackInRange(left, right, bottom, true);
                    if (lastCheckSuccess)
                    {
                        bottom++;
                        changed = true;
                        sawBottom = true;
                    }
                    else if (!sawBottom)
                    {
                        bottom++;
                    }
                }

                if (bottom < height)
                {

                    // then expand pointer to the left
                    lastCheckSuccess = true;
                    while ((lastCheckSuccess || !sawLeft) && left >= 0)
                    {
                        lastCheckSuccess = containsBlackInRange(top, bottom, left, false);
                        if (lastCheckSuccess)
                        {
                            left--;
                            changed = true;
                            sawLeft = true;
                        }
                        else if (!sawLeft)
                        {
                            left--;
                        }
                    }
                    if (left >= 0)
                    {
                        // then expand pointer to the top
                        lastCheckSuccess = true;
                        while ((lastCheckSuccess || !sawTop) && top >= 0)
                        {
                            lastCheckSuccess = containsBlackInRange(left, right, top, true);
                            if (lastCheckSuccess)
                            {
                                top--;
                                changed = true;
                                sawTop = true;
                            }
                            else if (!sawTop)
                            {
                                top--;
                            }
                        }

                        if (top >= 0)
                        {
                            // a complete pass that still moved a border found black points on it
                            if (changed)
                            {
                                // Set only when a full pass stayed inside the image and moved at
                                // least one edge.
                                foundBlackOnBorder = true;
                            }
                        }
                        else
                        {
                            // top fell off the screen. this shouldn't happen when the barcode is filled out.
                            failed = true;
                            break;
                        }
                    }
                    else
                    {
                        // left fell off the screen. this shouldn't happen when the barcode is filled out.
                        failed = true;
                        break;
                    }
                }
                else
                {
                    // bottom fell off the screen. this shouldn't happen when the barcode is filled out.
                    failed = true;
                    break;
                }
            }
            else
            {
                // right fell off the screen. this shouldn't happen when the barcode is filled out.
                failed = true;
                break;
            }

        }

        if (failed || !foundBlackOnBorder)
        {
            throw NotFoundException.getNotFoundInstance();
        }

        final ResultPoint[] corners = new ResultPoint[4];
        // This is the full box width, used as the upper limit for the diagonal distance i.
        final int halfwayPoint = (right - left);
        final int startSearchRange = 1;

        ResultPoint tmpPoint;

        tmpPoint = null;
        // walk out from the center, increasing the search range on each iteration
        for (int i = startSearchRange; tmpPoint == null && i < halfwayPoint; i++)
        {
            // find black points on the bottom-left
            tmpPoint = findBlackPointOnLine(left, bottom - i, left + i, bottom);
        }

        if (tmpPoint == null)
        {
            // if we found nothing for bottom-left, don't even bother looking for anything else - this is just not a barcode
            throw NotFoundException.getNotFoundInstance();
        }

        // else, then proceed to find the other points
        corners[1] = tmpPoint;
        tmpPoint = null;
        for (int i = startSearchRange; tmpPoint == null && i < halfwayPoint; i++)
        {
            // find black points on the top-left
            tmpPoint = findBlackPointOnLine(left, top + i, left + i, top);
        }

        if (tmpPoint == null)
        {
            throw NotFoundException.getNotFoundInstance();
        }

        corners[0] = tmpPoint;
        tmpPoint = null;
        for (int i = startSearchRange; tmpPoint == null && i < halfwayPoint; i++)
        {
            // find black points on the top-right
            tmpPoint = findBlackPointOnLine(right, top + i, right - i, top);
        }

        if (tmpPoint == null)
        {
            throw NotFoundException.getNotFoundInstance();
        }

        corners[2] = tmpPoint;
        tmpPoint = null;
        for (int i = startSearchRange; tmpPoint == null && i < halfwayPoint; i++)
        {
            // find black points on the bottom-right
            tmpPoint = findBlackPointOnLine(right, bottom - i, right - i, bottom);
        }

        if (tmpPoint == null)
        {
            throw NotFoundException.getNotFoundInstance();
        }

        corners[3] = tmpPoint;

        // The arguments are reordered to match the parameters of expandCorners.
        return expandCorners(corners[3], corners[1], corners[2], corners[0]);
    }
}
