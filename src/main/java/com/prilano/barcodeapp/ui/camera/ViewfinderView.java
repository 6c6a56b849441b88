/*
 * Draws the scanning overlay over the camera preview: an outlined frame with accent corners, a
 * pulsing laser line, and dots where the decoder reported possible code points. When a result
 * bitmap is set, it draws only that bitmap over the preview area. Geometry comes from a
 * PreviewRectangle set by CameraSourcePreview or by setCameraManager. While live, each draw
 * schedules a redraw of the frame area 80 ms later, which drives the pulse, and each draw consumes
 * the points gathered through addPossibleResultPoint.
 */
package com.prilano.barcodeapp.ui.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.lizma.scan.R;

import java.util.ArrayList;
import java.util.List;

import camera.CameraManager;
import capture.ViewfinderProvider;
import common.ViewUtils;

public final class ViewfinderView  extends View implements ViewfinderProvider {
    private final Paint paint;
    private CameraManager cameraManager;
    private Bitmap resultBitmap;
    private final List<ResultPoint> possibleResultPoints = new ArrayList<>();
    PreviewRectangle cameraRectangle;
    private final int laserColor;
    private final int accentColor;
    private final int linesColor;
    private int alphaIndex;
    /**
     * One step per draw; with 8 steps at 80 ms, a full pulse takes about 640 ms.
     */
    private static final int[] pulseAlphas = new int[]{0, 64, 128, 192, 255, 192, 128, 64};
    public ViewfinderView(Context context, AttributeSet attributes) {
        super(context, attributes);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources = this.getResources();
        resources.getColor(R.color.viewfinder_mask);
        resources.getColor(R.color.result_view);
        this.laserColor = resources.getColor(R.color.viewfinder_laser);
        this.accentColor = ViewUtils.getThemeColor(context, R.attr.colorAccent);
        this.linesColor = resources.getColor(R.color.lines_color);
        this.alphaIndex = 0;
    }

    public PreviewRectangle getCameraRectangle() {
        return cameraRectangle;
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {

        // setCameraRectangle does not invalidate, so the first draw, and with it the redraw loop,
        // starts only when a caller invalidates.
        if (this.cameraRectangle == null) {
            return;
        }
        Rect frame = cameraRectangle.getFrameRect();
        Rect previewFrame = cameraRectangle.getPreviewRect();



        if (frame == null || previewFrame == null) {
            return;
        }

        // A read code's frame stays shown, without the laser, until drawViewfinder.
        if (resultBitmap != null) {
            // The shared paint may still carry the laser's pulse alpha, which can be 0.
            this.paint.setAlpha(255);
            canvas.drawBitmap(resultBitmap, null, previewFrame, this.paint);
            return;
        }

        float cornerWidth = this.getResources().getDimension(R.dimen.zxing_scan_corner_width);
        float cornerLength = this.getResources().getDimension(R.dimen.zxing_scan_corner_length);

        // setColor also sets alpha from the color, so the previous laser alpha does not leak into
        // the outline.
        this.paint.setColor(linesColor);
        canvas.drawLine(frame.left, frame.top, frame.right, frame.top, this.paint);
        canvas.drawLine(frame.right, frame.top, frame.right, frame.bottom, this.paint);
        canvas.drawLine(frame.right, frame.bottom, frame.left, frame.bottom, this.paint);
        canvas.drawLine(frame.left, frame.bottom, frame.left, frame.top, this.paint);


        this.paint.setColor(accentColor);

        // Each corner is two bars, cornerLength long and cornerWidth thick, placed just outside
        // the frame so the outline stays visible.
        canvas.drawRect(frame.left - cornerWidth, frame.top - cornerWidth, frame.left + cornerLength, frame.top, this.paint);
        canvas.drawRect(frame.left - cornerWidth, frame.top - cornerWidth, frame.left, frame.top + cornerLength, this.paint);
        canvas.drawRect(frame.right - cornerLength, frame.top - cornerWidth, frame.right + cornerWidth, frame.top, this.paint);
        canvas.drawRect(frame.right, frame.top - cornerWidth, frame.right + cornerWidth, frame.top + cornerLength, this.paint);
        canvas.drawRect(frame.left - cornerWidth, frame.bottom, frame.left + cornerLength, frame.bottom + cornerWidth, this.paint);
        canvas.drawRect(frame.left - cornerWidth, frame.bottom - cornerLength, frame.left, frame.bottom, this.paint);
        canvas.drawRect(frame.right - cornerLength, frame.bottom, frame.right + cornerWidth, frame.bottom + cornerWidth, this.paint);
        canvas.drawRect(frame.right, frame.bottom - cornerLength, frame.right + cornerWidth, frame.bottom, this.paint);
        this.paint.setColor(laserColor);
        this.paint.setAlpha(pulseAlphas[this.alphaIndex]);
        this.alphaIndex = (this.alphaIndex + 1) % pulseAlphas.length;
        // For example, a frame with top 100 and height 300 gives middle 250, so the bar spans 249
        // to 252, a 3 px band across the frame.
        int middle = frame.height() / 2 + frame.top;
        canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, this.paint);
        drawPossibleResultPoints(canvas, previewFrame);

        // Only the frame plus a 6 px margin is redrawn. The loop continues as long as each draw
        // reaches this line, and it pauses while a result bitmap is shown.
        this.postInvalidateDelayed(80L, frame.left - 6, frame.top - 6, frame.right + 6, frame.bottom + 6);


    }


    public void setCameraRectangle(PreviewRectangle rectangle) {
        cameraRectangle = rectangle;
    }

    /** The second camera: its preview lies under this view. */
    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        setCameraRectangle(new PreviewRectangle(cameraManager, this));
        invalidate();
    }

    /** Shows the frame a code was read from in place of the live viewfinder. */
    public void drawResultBitmap(Bitmap barcode) {
        resultBitmap = barcode;
        invalidate();
    }

    /** Back to the live viewfinder. */
    public void drawViewfinder() {
        resultBitmap = null;
        invalidate();
    }

    @Override
    public void addPossibleResultPoint(ResultPoint point) {
        // The list is locked here and in drawPossibleResultPoints, so adds from another thread
        // cannot collide with iteration or clear.
        synchronized (possibleResultPoints) {
            possibleResultPoints.add(point);
        }
    }

    /** Dots where the decoder saw parts of a code since the last draw, mapped from frame to view. */
    private void drawPossibleResultPoints(Canvas canvas, Rect previewFrame) {
        // Points are scaled from camera frame size to the preview rectangle. For example, 1080 /
        // 1280 gives scaleX 0.84375, so x = 640 lands 540 px right of the left edge. Without a
        // camera manager no dots are drawn.
        final Point size = cameraManager != null ? cameraManager.getFrameSize() : null;
        synchronized (possibleResultPoints) {
            if (size != null && size.x > 0 && size.y > 0) {
                final float scaleX = previewFrame.width() / (float) size.x;
                final float scaleY = previewFrame.height() / (float) size.y;
                this.paint.setColor(getResources().getColor(R.color.zxing_result_points));
                for (ResultPoint point : possibleResultPoints) {
                    canvas.drawCircle(previewFrame.left + point.getX() * scaleX, previewFrame.top + point.getY() * scaleY, 6f, this.paint);
                }
            }
            // Cleared even when nothing was drawn, so only points reported since the previous draw
            // ever appear.
            possibleResultPoints.clear();
        }
    }
}
