/*
 * Gives the bounds of the view a preview runs under, found through either a CameraSource or a
 * CameraManager with its view, and a square scan frame centred in it. The preview size only tells
 * whether a preview runs; the rectangle is always the whole view from (0, 0).
 */
package com.prilano.barcodeapp.ui.camera;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import camera.CameraManager;

/**
 * Where a running camera preview and the scan frame centred on it lie, in the coordinates of
 * the view that shows the preview. Both are null while no preview runs or the view has no size.
 */
public class PreviewRectangle {

    /** The frame's side as a share of the preview's shorter side. */
    private static final float FRAME_SHARE = 5f / 8f;

    private final CameraSource cameraSource;
    private final CameraManager cameraManager;
    private final View view;

    /** The default camera's preview on its own surface view. */
    public PreviewRectangle(CameraSource cameraSource) {
        this.cameraSource = cameraSource;
        this.cameraManager = null;
        this.view = null;
    }

    /** The second camera's preview, shown under view. */
    public PreviewRectangle(CameraManager cameraManager, View view) {
        this.cameraSource = null;
        this.cameraManager = cameraManager;
        this.view = view;
    }

    public Rect getPreviewRect() {
        final Point size;
        final View shownOn;
        if (cameraSource != null) {
            size = cameraSource.getPreviewSize();
            shownOn = cameraSource.getSurfaceView();
        } else {
            // A closed camera manager counts as no preview.
            size = cameraManager.isOpen() ? cameraManager.getPreviewSize() : null;
            shownOn = view;
        }
        if (size == null || shownOn == null || shownOn.getWidth() == 0 || shownOn.getHeight() == 0) {
            return null;
        }
        return new Rect(0, 0, shownOn.getWidth(), shownOn.getHeight());
    }

    public Rect getFrameRect() {
        final Rect preview = getPreviewRect();
        if (preview == null) {
            return null;
        }
        // E.g. a 1080 × 1920 view gives side 1080 × 5/8 = 675, left (1080 - 675) / 2 = 202 and top
        // (1920 - 675) / 2 = 622, so the frame is 202, 622, 877, 1297.
        final int side = (int) (Math.min(preview.width(), preview.height()) * FRAME_SHARE);
        final int left = preview.left + (preview.width() - side) / 2;
        final int top = preview.top + (preview.height() - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }
}
