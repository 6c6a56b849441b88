/*
 * Checks how BarcodeCaptureActivity starts under Robolectric. With the camera permission granted
 * and a camera registered, it adds the camera fragment under its tag into camera_content. Without
 * the permission, it asks for the camera with request code 8. It also survives being recreated
 * while a scan result is on screen. Every test builds its activity and then drains the main looper
 * before checking, because fragment commits and permission requests are posted to it.
 */
package com.prilano.barcodeapp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.prilano.barcodeapp.ui.camera.BarcodeCameraFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import scan.ScanFormat;
import scan.ScanResult;

@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureActivityTest {

    /**
     * Builds the activity through its full setup, then runs every task queued on the main looper,
     * so posted fragment commits have landed before the caller looks.
     */
    private BarcodeCaptureActivity start() {
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startsTheDefaultCameraWhenGranted() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registers a back camera with id 0, so there is a device for the camera screen to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        BarcodeCaptureActivity activity = start();
        BarcodeCameraFragment fragment = (BarcodeCameraFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BarcodeCameraFragment.TAG);
        assertNotNull(fragment);
        assertTrue(fragment.isAdded());
        assertNotNull(activity.findViewById(com.lizma.scan.R.id.camera_content));
    }

    @Test
    public void requestsTheCameraWhenNotGranted() {
        BarcodeCaptureActivity activity = start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The activity asks for the camera alone, under request code 8.
        assertEquals(8, request.requestCode);
    }

    @Test
    public void recreatedOverAResult() {
        BarcodeCaptureActivity activity = TestApp.start();
        activity.showResult(new ScanResult("text", null, ScanFormat.QR_CODE), false, -1);
        TestApp.idle();
        activity.recreate();
        TestApp.idle();
    }
}
