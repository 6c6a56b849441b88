/*
 * Runs the barcode activity once with native graphics, so a real bitmap can be drawn. Camera
 * permission and a back camera are set up before launch. The activity is built from a launcher
 * intent, and any consent dialog showing is printed and accepted. The window is then measured and
 * laid out at display size, and its preview surfaces are created so the preview starts. Finally
 * the texts are printed and the screen is drawn to a PNG. The main looper is idled after each
 * stage, so posted work finishes before the next stage reads the views.
 */
package com.prilano.barcodeapp.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The start: launches the app as the launcher does, with the camera granted, prints the visible
 * texts of the screen and writes a screenshot to target/start.png. Run it with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and camera info are set before the activity is built, so its start-up
        // already sees them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, BarcodeCaptureActivity.class.getName());
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class, intent)
                .setup().get();
        // Drains work posted during start-up, so a dialog it shows is already recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // A first start asks for consent: its texts are printed, then it is accepted.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null, or a dialog no longer showing, means there is nothing to accept.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog texts:");
            printTexts(dialog.getWindow().getDecorView());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // The tree is measured and laid out exactly at the display size, so views have real sizes.
        // surfaceChanged passes each surface's width and height, and drawing needs a laid-out
        // tree.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        startSurfaces(root);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen texts:");
        printTexts(root);

        // A full-size ARGB_8888 bitmap; root.draw renders into it through the native graphics mode
        // set on the class.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; if target does not exist,
        // FileOutputStream throws FileNotFoundException.
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /** The preview surfaces are made as a device would make them, so the camera starts. */
    private static void startSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // The callback list is copied so callbacks that change the list while running cannot
            // disturb the loop. Each callback gets surfaceCreated, then surfaceChanged with format
            // 0 and the view's laid-out size.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                startSurfaces(group.getChildAt(i));
            }
        }
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text prints that text. Any other view, including an empty TextView,
        // prints its content description in brackets if it has one. All lines share the same
        // two-space indent whatever their depth.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
