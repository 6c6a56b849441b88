/*
 * Shows a camera preview whose frames a Play services barcode detector reads, and passes each
 * found code with its frame to barcodeListener. Each resume builds a new detector; only an
 * operational one gets a CameraSource started, and detectorStateListener hears the first state and
 * each later change, so the host can switch to another camera. Pause frees everything, while the
 * camera choice and torch state kept in fields are applied again when the source restarts.
 */
package com.prilano.barcodeapp.ui.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lizma.scan.R;

import common.CameraHost;
import common.PreferencesProvider;
import fragments.BaseFragment;

/**
 * The default camera: a preview whose frames go to the Play services barcode detector. Found
 * codes go to barcodeListener; detectorStateListener learns whether the detector works, so that
 * the host can fall back to the zxing camera.
 */
public class BarcodeCameraFragment extends BaseFragment {

    public static final String TAG = BarcodeCameraFragment.class.getName();

    /** Camera id of the front-facing camera. */
    private static final int CAMERA_ID_FRONT = 1;

    public interface BarcodeListener {
        /** On the main thread, for each code found in a frame; bitmap is that frame. */
        void onBarcodeDetected(int index, Barcode barcode, Bitmap bitmap);
    }

    public interface DetectorStateListener {
        /** Whether the detector works; told on the first resume and whenever that changes. */
        void onStateChanged(boolean enabled);
    }

    /**
     * Set directly by the host; either may be null, and then codes or state changes are dropped.
     */
    public BarcodeListener barcodeListener;
    public DetectorStateListener detectorStateListener;

    private CameraHost hostCallback;
    private SharedPreferences preferences;
    private CameraSourcePreview preview;
    private ViewfinderView viewfinderView;
    private CameraSource cameraSource;
    private BarcodeDetector detector;
    private Boolean reportedState;
    /** The camera to open; -1 is the first camera facing back. */
    private int cameraId = -1;
    private boolean torchOn = false;

    public static BarcodeCameraFragment newInstance() {
        final BarcodeCameraFragment fragment = new BarcodeCameraFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // A host that does not implement CameraHost leaves hostCallback null, so onResume skips
        // the notification.
        if (ctx instanceof CameraHost) {
            hostCallback = (CameraHost) ctx;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostCallback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferencesProvider.getPreferences(getActivity());
        // As on the second camera: a stored 0 leaves the choice to the camera, any other id is forced.
        final int chosenCamera = preferences.getInt("g_preferences_preferred_camera", 0);
        cameraId = chosenCamera == 0 ? -1 : chosenCamera;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_barcode_camera, container, false);
        preview = v.findViewById(R.id.camera_source_preview);
        viewfinderView = v.findViewById(R.id.camera_viewfinder_view);
        // Paired with unbindSurface in onDestroyView.
        preview.bindSurface();
        return v;
    }

    @Override
    public void onDestroyView() {
        preview.unbindSurface();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hostCallback != null) {
            hostCallback.onFragmentChanged(this, true, TAG);
        }

        // Built anew on each resume because onPause drops the previous one.
        detector = new BarcodeDetector.Builder(getActivity().getApplicationContext()).build();
        final boolean operational = detector.isOperational();
        if (operational) {
            startSource();
        } else {
            // A detector that cannot work is released at once and no camera is opened, so the
            // preview stays empty.
            detector.release();
            detector = null;
        }

        // reportedState starts null, so the first resume always reports; later only a change is
        // reported, e.g. true then true stays silent, true then false reports false.
        if (reportedState == null || reportedState != operational) {
            reportedState = operational;
            if (detectorStateListener != null) {
                detectorStateListener.onStateChanged(operational);
            }
        }
    }

    @Override
    public void onPause() {
        // Frees the camera and the detector; onResume builds them again.
        preview.release();
        // Nulled so switchCamera does nothing and toggleTorch only flips the stored flag until the
        // next resume.
        cameraSource = null;
        detector = null;
        super.onPause();
    }

    private void startSource() {
        final boolean autoFocus = preferences.getBoolean("g_preferences_auto_focus", true);
        cameraSource = new CameraSource(getActivity(), detector, cameraId, autoFocus, new CameraSource.Listener() {
            @Override
            public void onDetected(SparseArray<Barcode> barcodes, Bitmap frame) {
                // Results that reach the main thread after the fragment paused are dropped.
                if (!isResumed() || barcodeListener == null) {
                    return;
                }
                for (int i = 0; i < barcodes.size(); i++) {
                    // The SparseArray key is passed as index; all codes of one frame share the
                    // same bitmap.
                    barcodeListener.onBarcodeDetected(barcodes.keyAt(i), barcodes.valueAt(i), frame);
                }
            }
        });
        // Reapplies the stored torch choice, so a torch toggled while paused takes effect here.
        cameraSource.setTorch(torchOn);
        preview.startWithViewfinder(cameraSource, viewfinderView);
    }

    /** Coming from the front camera returns to the default choice; otherwise the front camera. */
    @Override
    public void switchCamera() {
        if (cameraSource == null) {
            return;
        }
        final int oldCam = cameraSource.getCameraId();
        preview.stop();
        // E.g. an open camera 0 leads to cameraId 1, and an open camera 1 to -1; the choice is not
        // written to the preferences, so a new fragment starts from the preferred camera again.
        cameraId = oldCam == CAMERA_ID_FRONT ? -1 : CAMERA_ID_FRONT;
        // The torch goes off with the camera change, and startSource applies that to the new
        // source.
        torchOn = false;
        startSource();
    }

    @Override
    public boolean toggleTorch() {
        torchOn = !torchOn;
        if (cameraSource != null) {
            cameraSource.setTorch(torchOn);
        }
        return torchOn;
    }

    @Override
    public String getLogTag() {
        return TAG;
    }
}
