/*
 * Turns a finger lift on the preview into a square focus area in camera coordinates and passes it
 * to the camera manager. The constructor converts the area size from dp to pixels once.
 * handleTouch then scales the touch to the view's size and turns it back by the display
 * orientation the manager reports. It sizes the square against the view's longer side and clamps
 * its center so the whole square stays inside the camera's range.
 */
package focus;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import camera.CameraManager;

/**
 * Touch to focus on the second camera's preview: lifting a finger focuses the camera on the
 * spot it touched.
 */
public class FocusHandler {

    /** Side of the focus area around the touch, in dp. */
    private static final float AREA_DP = 72f;

    private final View view;
    private final CameraManager cameraManager;
    private final float areaPx;

    public FocusHandler(View view, CameraManager cameraManager, Activity activity) {
        this.view = view;
        this.cameraManager = cameraManager;
        // With a density of 2, for example, areaPx is 144.
        areaPx = AREA_DP * activity.getResources().getDisplayMetrics().density;
    }

    /** True when the touch started a focus. */
    public boolean handleTouch(MotionEvent event) {
        // Only a lift starts a focus; down and move events return false. The zero-size check comes
        // before the divisions below, so u and v are never infinite or NaN while the view has no
        // layout yet.
        if (event.getActionMasked() != MotionEvent.ACTION_UP || view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        // The touch within the view, from 0 to 1 on each axis.
        final float u = event.getX() / view.getWidth();
        final float v = event.getY() / view.getHeight();
        // The same spot as the sensor sees it: the preview is shown turned clockwise.
        final float s;
        final float t;
        // Any orientation other than 90, 180 or 270, including 0, keeps the touch as it is. With
        // 90, a touch at u 0.25, v 0.5 gives s 0.5 and t 0.75.
        switch (cameraManager.getDisplayOrientation()) {
            case 90:
                s = v;
                t = 1f - u;
                break;
            case 180:
                s = 1f - u;
                t = 1f - v;
                break;
            case 270:
                s = 1f - v;
                t = u;
                break;
            default:
                s = u;
                t = v;
                break;
        }
        // Camera areas run from -1000 to 1000; the area keeps inside that range.
        final int half = Math.max(1, (int) (1000f * areaPx / Math.max(view.getWidth(), view.getHeight())));
        // Clamping the center keeps every edge in range: s = 1 maps to 1000, which is clamped to
        // 900 when half is 100, so the square spans 800 to 1000.
        final int x = clamp((int) (s * 2000f - 1000f), -1000 + half, 1000 - half);
        final int y = clamp((int) (t * 2000f - 1000f), -1000 + half, 1000 - half);
        return cameraManager.focusOn(new Rect(x - half, y - half, x + half, y + half));
    }

    /**
     * When min exceeds max, the outer max returns min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
