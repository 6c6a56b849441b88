/*
 * Brings the scanner activity up under Robolectric in a ready state and gives tests ways to wait
 * for it. start sets up the camera, the permission and a stored preference before the activity is
 * built. idle runs the main looper's queued work. await and awaitResult poll a condition while
 * letting the main thread run.
 */
package com.prilano.barcodeapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.concurrent.Callable;

import common.PreferencesProvider;

/**
 * Starts the app for a test as the launcher does: camera granted with one back camera, and the
 * first-start consent already answered, so the scanner screen is ready.
 */
public final class TestApp {

    private TestApp() {
    }

    public static BarcodeCaptureActivity start() {
        return start(null);
    }

    /**
     * A null intent builds the activity with Robolectric's default launch intent. The camera info,
     * permission and preference are all set before buildActivity, so they are already in place
     * when setup takes the activity through its start.
     */
    public static BarcodeCaptureActivity start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // commit rather than apply writes the flag synchronously, so it is stored before the
        // activity is built.
        PreferencesProvider.getPreferences(app).edit().putBoolean("gdpr_answered", true).commit();
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class, intent)
                .setup().get();
        // Runs work the activity posted during setup, so the returned activity has settled.
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Frames and images are read on worker threads: idles the main thread until condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Gives up after 500 rounds of 20 ms, roughly 10 seconds. Each round sleeps so worker
        // threads progress, then idles so the results they posted to the main thread are
        // delivered.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Checks once more, so a timeout fails the test instead of returning quietly.
        assertTrue(condition.call());
    }

    /** Waits until the result screen is added and checks the text it shows. */
    public static void awaitResult(BarcodeCaptureActivity activity, String text) throws Exception {
        Callable<Fragment> result = () -> activity.getSupportFragmentManager()
                .findFragmentByTag("MainResultFragment");
        // The fragment may be found before it is attached, so isAdded is awaited too.
        await(() -> result.call() != null && result.call().isAdded());
        assertEquals(text, result.call().getArguments().getString("resultText"));
    }
}
