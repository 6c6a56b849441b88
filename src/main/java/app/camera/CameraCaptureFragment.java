/*
 * Runs a live camera preview that feeds frames to a CaptureHandler for barcode decoding, then
 * shows and forwards each decoded result. setupCamera builds a fresh CameraManager and either
 * opens the camera at once, if the preview surface already exists, or registers this fragment as
 * the surface callback so surfaceCreated opens it later through initCamera. Decoded results come
 * back through onResultDecoded: result points are drawn on the bitmap, the bitmap is shown in the
 * viewfinder and the result goes to resultCallback. Zoom can come from a seek bar, two zoom icons
 * or a pinch gesture, and the seek bar listener is detached during a pinch so the progress update
 * afterwards does not apply zoom a second time. onPause and switchCamera tear down in the same
 * order: quit the handler, stop the inactivity timer, close the camera driver, and drop the
 * surface callback if the surface never appeared.
 */
package app.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.result.Analytics;

import camera.CameraManager;

import capture.CaptureHandler;
import capture.FinishListener;
import capture.InactivityTimer;
import capture.ParsedResultProvider;
import capture.ViewfinderProvider;

import com.prilano.barcodeapp.ui.AutoFitSurfaceView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.lizma.scan.R;

import common.CameraHost;
import common.PreferencesProvider;
import common.ViewUtils;

import focus.FocusHandler;

import input.Source;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;

import scan.ScanFormat;
import scan.ScanResult;

import fragments.BaseFragment;

import com.prilano.barcodeapp.ui.camera.ViewfinderView;

/**
 * Passed as "this" to CaptureHandler, which reaches the camera, the handler and the viewfinder
 * through the ParsedResultProvider methods overridden below.
 */
public class CameraCaptureFragment extends BaseFragment implements SurfaceHolder.Callback, ParsedResultProvider
{

    /**
     * Fully qualified class name, used as the log tag and as the identifier passed to the host in
     * onFragmentChanged.
     */
    public static final String TAG = CameraCaptureFragment.class.getName();

    /**
     * Arguments are an empty Bundle, so every instance starts with the same configuration.
     */
    public static CameraCaptureFragment newInstance()
    {
        final CameraCaptureFragment fragment = new CameraCaptureFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Null whenever no camera session is running. It is created in initCamera after the driver
     * opens, and quit and cleared in onPause and switchCamera.
     */
    private CaptureHandler captureHandler;
    private ViewfinderView viewfinderView;
    /**
     * True from surfaceCreated until surfaceDestroyed. It decides whether setupCamera opens the
     * camera directly or waits, and whether onPause removes the surface callback.
     */
    private boolean surfaceReady;
    /**
     * These three decode settings are passed unchanged to each new CaptureHandler; setupCamera
     * resets the formats and the character set to null.
     */
    private Collection<BarcodeFormat> decodeFormats;
    private Map<DecodeHintType, ?> decodeHints;
    private String characterSet;
    /**
     * May stay null if construction fails in onCreateView, so every call on it is wrapped in a
     * catch of Throwable.
     */
    private InactivityTimer inactivityTimer;
    private CameraManager cameraManager;
    private View resultView;
    /**
     * A decoded result held back while no handler exists; sendDecodeResult posts it once a handler
     * is available.
     */
    private Result lastResult;
    SharedPreferences preferences;
    View rootView;

    SurfaceView surfaceView;
    SeekBar zoomSeekBar;
    /**
     * Tracks the torch state for toggleTorch; setupCamera resets it to false whenever a new
     * CameraManager is built.
     */
    boolean torchOn = false;
    /**
     * Index 0 is the zoom-out icon and index 1 the zoom-in icon, both filled in onCreateView.
     */
    ImageView[] zoomIcons = new ImageView[2];

    /**
     * Set only when the attached context implements CameraHost, and null again after detach, so
     * every use checks for null first.
     */
    private CameraHost hostCallback;

    @Override
    public void onAttach(Context ctx)
    {
        super.onAttach(ctx);

        if (ctx instanceof CameraHost)
        {
            hostCallback = (CameraHost) ctx;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        hostCallback = null;
    }

    /**
     * False before the first setupCamera, when there is no manager yet.
     */
    public boolean isZoomSupported()
    {
        return cameraManager != null && cameraManager.isZoomSupported();
    }

    /**
     * Maps a ScanResult format onto the ZXing enum constant of the same name. Any format without a
     * case falls to QR_CODE, so an unmatched format cannot be told apart from a real QR code.
     */
    public static BarcodeFormat toBarcodeFormat(ScanResult result)
    {
        switch (result.getFormat())
        {
            case AZTEC:
                return BarcodeFormat.AZTEC;
            case CODABAR:
                return BarcodeFormat.CODABAR;
            case CODE_39:
                return BarcodeFormat.CODE_39;
            case CODE_93:
                return BarcodeFormat.CODE_93;
            case CODE_128:
                return BarcodeFormat.CODE_128;
            case DATA_MATRIX:
                return BarcodeFormat.DATA_MATRIX;
            case EAN_8:
                return BarcodeFormat.EAN_8;
            case EAN_13:
                return BarcodeFormat.EAN_13;
            case ITF:
                return BarcodeFormat.ITF;
            case MAXICODE:
                return BarcodeFormat.MAXICODE;
            case PDF_417:
                return BarcodeFormat.PDF_417;
            case QR_CODE:
                return BarcodeFormat.QR_CODE;
            case RSS_14:
                return BarcodeFormat.RSS_14;
            case RSS_EXPANDED:
                return BarcodeFormat.RSS_EXPANDED;
            case UPC_A:
                return BarcodeFormat.UPC_A;
            case UPC_E:
                return BarcodeFormat.UPC_E;
            case UPC_EAN_EXTENSION:
                return BarcodeFormat.UPC_EAN_EXTENSION;
            default:
                return BarcodeFormat.QR_CODE;
        }
    }

    /**
     * Inverse of toBarcodeFormat, with the same fallback to QR_CODE for any format not listed.
     */
    public static ScanFormat toLibFormat(Result result)
    {
        switch (result.getBarcodeFormat())
        {
            case AZTEC:
                return ScanFormat.AZTEC;
            case CODABAR:
                return ScanFormat.CODABAR;
            case CODE_39:
                return ScanFormat.CODE_39;
            case CODE_93:
                return ScanFormat.CODE_93;
            case CODE_128:
                return ScanFormat.CODE_128;
            case DATA_MATRIX:
                return ScanFormat.DATA_MATRIX;
            case EAN_8:
                return ScanFormat.EAN_8;
            case EAN_13:
                return ScanFormat.EAN_13;
            case ITF:
                return ScanFormat.ITF;
            case MAXICODE:
                return ScanFormat.MAXICODE;
            case PDF_417:
                return ScanFormat.PDF_417;
            case QR_CODE:
                return ScanFormat.QR_CODE;
            case RSS_14:
                return ScanFormat.RSS_14;
            case RSS_EXPANDED:
                return ScanFormat.RSS_EXPANDED;
            case UPC_A:
                return ScanFormat.UPC_A;
            case UPC_E:
                return ScanFormat.UPC_E;
            case UPC_EAN_EXTENSION:
                return ScanFormat.UPC_EAN_EXTENSION;
            default:
                return ScanFormat.QR_CODE;
        }
    }

    /**
     * Both the OK button and cancelling the dialog hand off to a FinishListener built on the host
     * activity.
     */
    private void showCameraErrorDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.zxing_msg_camera_framework_bug));
        builder.setPositiveButton(R.string.ok, new FinishListener(getActivity()));
        builder.setOnCancelListener(new FinishListener(getActivity()));

        builder.show();
    }

    /**
     * Posts the restart message to the handler after the delay. With no handler nothing is posted,
     * but the viewfinder still replaces the result view right away.
     */
    public void restartPreviewAfterDelay(long delayMS)
    {
        if (captureHandler != null)
        {
            captureHandler.sendEmptyMessageDelayed(R.id.zxing_restart_preview, delayMS);
        }

        showViewfinder();
    }

    /**
     * Preconditions are a non-null holder and a cameraManager already set by setupCamera. If the
     * driver is already open it returns early, which also skips the aspect-ratio and
     * zoom-visibility updates. Open failures show the error dialog, and execution then still
     * continues to the aspect-ratio code.
     */
    private void initCamera(final SurfaceHolder surfaceHolder)
    {
        if (surfaceHolder == null)
        {
            throw new IllegalStateException("No SurfaceHolder provided");
        }

        if (cameraManager.isOpen())
        {
            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");

            return;
        }

        try
        {
            cameraManager.openDriver(surfaceHolder);

            // A handler is created only when none exists; setupCamera clears the field first, so
            // each new manager gets its own handler.
            if (captureHandler == null)
            {
                captureHandler = new CaptureHandler(this, decodeFormats, decodeHints, characterSet, cameraManager);
            }

            // Flushes a result stored in lastResult before the handler existed; with nothing
            // stored, no message is sent.
            sendDecodeResult(null, null);
        }
        catch (final IOException ioe)
        {
            Log.w(TAG, ioe);
            showCameraErrorDialog();
        }
        catch (final RuntimeException e)
        {
            Log.w(TAG, "Unexpected error initializing camera", e);
            showCameraErrorDialog();
        }

        ((AutoFitSurfaceView) surfaceView)
                .setAspectRatio(cameraManager.getPreviewSize().x, cameraManager.getPreviewSize().y);

        // Zoom controls show only while the open camera supports zoom.
        final int zoomVisibility = isZoomSupported() ? View.VISIBLE : View.GONE;
        zoomSeekBar.setVisibility(zoomVisibility);
        ((View) zoomIcons[0].getParent()).setVisibility(zoomVisibility);
        ((View) zoomIcons[1].getParent()).setVisibility(zoomVisibility);
    }

    /**
     * Draws into the barcode bitmap itself, which Canvas requires to be mutable. Points are in
     * decode coordinates and are multiplied by scaleFactor to land on bitmap pixels: with a factor
     * of 0.5, a point at (200, 80) is drawn at (100, 40).
     */
    private void drawResultPoints(final Bitmap barcode, final float scaleFactor, final Result rawResult)
    {
        final ResultPoint[] points = rawResult.getResultPoints();
        if (points != null && points.length > 0)
        {
            final Canvas canvas = new Canvas(barcode);
            final Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.zxing_result_points));
            // Two points mark a 1D barcode row, so they are joined by one 4-pixel line.
            if (points.length == 2)
            {
                paint.setStrokeWidth(4.0f);
                drawResultLine(canvas, paint, points[0], points[1], scaleFactor);
            }
            else if (points.length == 4 && (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A || rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13))
            {
                // Hacky special case -- draw two lines, for the barcode and metadata
                drawResultLine(canvas, paint, points[0], points[1], scaleFactor);
                drawResultLine(canvas, paint, points[2], points[3], scaleFactor);
            }
            else
            {
                // Any other set of points is drawn as 10-pixel dots, and null entries are skipped.
                paint.setStrokeWidth(10.0f);
                for (final ResultPoint point : points)
                {
                    if (point != null)
                    {
                        canvas.drawPoint(scaleFactor * point.getX(), scaleFactor * point.getY(), paint);
                    }
                }
            }
        }
    }

    /**
     * Draws nothing if either endpoint is null.
     */
    private static void drawResultLine(final Canvas canvas, final Paint paint, final ResultPoint a, final ResultPoint b, final float scaleFactor)
    {
        if (a != null && b != null)
        {
            canvas.drawLine(scaleFactor * a.getX(), scaleFactor * a.getY(), scaleFactor * b.getX(), scaleFactor * b.getY(), paint);
        }
    }

    /**
     * Hides the result view and shows the live viewfinder again.
     */
    private void showViewfinder()
    {
        resultView.setVisibility(View.GONE);
        viewfinderView.setVisibility(View.VISIBLE);
    }

    /**
     * With a handler present, a new non-null result replaces the stored one, whichever result is
     * present is posted as decode-succeeded, and the store is then cleared, so a stored result is
     * delivered at most once. Without a handler, a call with null overwrites any stored result
     * with null.
     */
    private void sendDecodeResult(Bitmap barcode, final Result rawResult)
    {
        // Without a handler the result is kept until one is available.
        if (captureHandler == null)
        {
            lastResult = rawResult;
        }
        else
        {
            if (rawResult != null)
            {
                lastResult = rawResult;
            }

            if (lastResult != null)
            {
                final Message message = Message.obtain(captureHandler, R.id.zxing_decode_succeeded, lastResult);

                captureHandler.sendMessage(message);
            }

            lastResult = null;
        }
    }

    private void handleDecode(final Result rawResult, Bitmap barcode)
    {
        // On the Nexus 5X the captured image is rotated by the camera orientation beyond 90 degrees.
        if (Build.MODEL != null && Build.MODEL.equalsIgnoreCase("Nexus 5X"))
        {
            if (barcode != null && cameraManager.orientation > 90)
            {
                Matrix matrix = new Matrix();
                // Rotates by the orientation beyond 90 degrees: an orientation of 270 gives a
                // 180-degree turn.
                matrix.postRotate(cameraManager.orientation - 90);

                final Bitmap bmp = Bitmap.createBitmap(barcode, 0, 0, barcode.getWidth(), barcode.getHeight(), matrix, false);

                // createBitmap may return the source bitmap itself; the original is recycled only
                // when a new one was made, since otherwise the bitmap about to be shown would be
                // destroyed.
                if (bmp != barcode)
                {
                    barcode.recycle();
                    barcode = bmp;
                }
            }
        }

        if (barcode != null)
        {
            // The viewfinder shows the frozen, annotated capture in place of the live overlay.
            viewfinderView.drawResultBitmap(barcode);
        }

        // resultCallback is a public field and may be null. The index passed is always 0.
        if(resultCallback != null)
        {
            resultCallback.onDecodeResult(0, rawResult, barcode);
        }
    }

    /**
     * hostCallback is already known here because onAttach runs before onCreateView, so the host's
     * bottom inset (0 without a host) can be applied to the zoom container. surfaceReady is reset
     * because the surface of a newly inflated view has not been created yet.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_zxing_camera, container, false);

        final View zoomContainer = v.findViewById(R.id.zoom_container);
        ViewUtils.applyBottomInset(zoomContainer, hostCallback != null ? hostCallback.getBottomInset() : 0);
        rootView = v;

        zoomSeekBar = v.findViewById(R.id.zoom_seekbar);
        zoomIcons[0] = v.findViewById(R.id.zoomout_icon);
        zoomIcons[1] = v.findViewById(R.id.zoomin_icon);

        // The keep-screen-on flag is cleared again in onDestroy.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        scaleDetector = new ScaleGestureDetector(getActivity(), new PinchZoomListener());

        surfaceReady = false;
        try
        {
            inactivityTimer = new InactivityTimer(getActivity());
        }
        catch (Throwable err)
        {
            // the fragment keeps working without the timer
        }

        return v;
    }

    /**
     * Preferences are loaded here because onResume and setupCamera read them later.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        preferences = PreferencesProvider.getPreferences(getActivity());
    }

    @Override
    public void onDestroy()
    {
        // The screen may time out again once the preview is gone.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // Detached first so seek bar changes cannot call setZoom while the camera is being closed;
        // onResume reattaches it.
        zoomSeekBar.setOnSeekBarChangeListener(null);

        if (captureHandler != null)
        {
            // The handler is stopped before the driver closes, so no decode work is left running
            // against a closed camera.
            captureHandler.quit();
            captureHandler = null;
        }

        try
        {
            inactivityTimer.shutdown();
        }
        catch (Throwable err)
        {
            // the timer may be missing or already stopped
        }

        if (cameraManager != null)
        {
            cameraManager.closeDriver();
        }

        // The callback added by setupCamera is removed only if the surface never appeared, so a
        // later surfaceCreated cannot open the camera through a stale manager.
        if (!surfaceReady)
        {
            surfaceView.getHolder().removeCallback(this);
        }

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (hostCallback != null)
        {
            hostCallback.onFragmentChanged(this, true, TAG);
        }

        // Fires on every MotionEvent of a touch (down, move, up), not once per tap; SeekBar clamps
        // the progress to its range, so stepping below 0 or above the maximum has no effect.
        zoomIcons[0].setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent)
            {
                zoomSeekBar.setProgress(zoomSeekBar.getProgress() - 1);

                return true;
            }
        });

        zoomIcons[1].setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent)
            {
                zoomSeekBar.setProgress(zoomSeekBar.getProgress() + 1);

                return true;
            }
        });

        // The progress is reset before the listener is attached, so the reset does not call
        // setZoom.
        zoomSeekBar.setProgress(0);
        zoomSeekBar.setOnSeekBarChangeListener(zoomSeekBarListener);

        // A stored 0 becomes -1, which leaves the CameraManager's own camera choice in place; any
        // other stored id, such as 1, is forced with setManualCameraId.
        final int chosenCamera = preferences.getInt("g_preferences_preferred_camera", 0);
        setupCamera(chosenCamera == 0 ? -1 : chosenCamera);
    }

    /**
     * Camera id of the front-facing camera.
     */
    private static final int CAMERA_ID_FRONT = 1;

    /**
     * The ParsedResultProvider accessors give the handler the current viewfinder, camera manager
     * and host activity.
     */
    @Override
    public ViewfinderProvider getViewfinder()
    {
        return viewfinderView;
    }

    /**
     * Needs rootView from onCreateView, because the preview views are looked up again on each
     * call. A negative id keeps the CameraManager's default camera. Callers that replace a running
     * session quit the old handler and close the old driver before calling this.
     */
    public void setupCamera(int id)
    {
        torchOn = false;

        cameraManager = new CameraManager(getActivity().getApplication(), getActivity());

        if (id >= 0)
        {
            cameraManager.setManualCameraId(id);
        }

        viewfinderView = rootView.findViewById(R.id.zxing_viewfinder_view);
        viewfinderView.setCameraManager(cameraManager);
        surfaceView = rootView.findViewById(R.id.zxing_preview_view);
        resultView = rootView.findViewById(R.id.zxing_result_view);
        final TextView statusView = rootView.findViewById(R.id.zxing_status_view);

        // Cleared so that initCamera builds a new handler bound to the new manager.
        captureHandler = null;

        final SurfaceHolder surfaceHolder = surfaceView.getHolder();

        if (surfaceReady)
        {
            // The surface still exists, so surfaceCreated() won't be called; init the camera here.
            initCamera(surfaceHolder);
        }
        else
        {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
        }

        final FocusHandler cameraFocus = new FocusHandler(surfaceView, cameraManager, getActivity());

        // Read once per setup, so a changed preference takes effect on the next setupCamera.
        final boolean touchToFocus = preferences.getBoolean("g_preferences_touch_to_focus", true);

        // The pinch detector sees every event before touch-to-focus does. The event counts as
        // consumed if either of them used it, and any exception is logged and treated as not
        // consumed for focus.
        surfaceView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean pinchFocused = false, touchFocused = false;
                try
                {
                    if (scaleDetector != null)
                    {
                        pinchFocused = scaleDetector.onTouchEvent(event);
                    }

                    if (cameraManager != null && cameraFocus != null && touchToFocus)
                    {
                        touchFocused = cameraFocus.handleTouch(event);
                    }
                }
                catch (Throwable err)
                {
                    err.printStackTrace();
                    touchFocused = false;
                }

                return pinchFocused || touchFocused;
            }
        });

        try
        {
            // Restarted with each new manager; failures are swallowed like all other timer calls.
            inactivityTimer.start(cameraManager);
        }
        catch (Throwable err)
        {
            // the fragment keeps working without the timer
        }

        final Source source = Source.NONE;

        decodeFormats = null;
        characterSet = null;
    }

    /**
     * Created in onCreateView; the preview touch listener checks it for null before use.
     */
    public ScaleGestureDetector scaleDetector;

    /**
     * Scales progress/max onto the camera's zoom range and truncates the result: progress 40 of
     * 100 with a maximum zoom of 60 gives level 24. A max of 0 is replaced by 0.01 so the ratio
     * stays finite.
     */
    public void setZoom(float progress, float max)
    {
        final int upper = cameraManager.getMaxZoom();

        if (max == 0)
        {
            max = 0.01f;
        }

        cameraManager.setZoomLevel((int) (upper * (progress / max)));
    }

    /**
     * Zoom is applied once, when the gesture ends, and not on every scale step.
     */
    private class PinchZoomListener implements ScaleGestureDetector.OnScaleGestureListener
    {

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            return false;
        }

        /**
         * Detaches the seek bar listener so the progress update in onScaleEnd does not feed back
         * into setZoom and override the pinch zoom.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            if (zoomSeekBar != null)
            {
                zoomSeekBar.setOnSeekBarChangeListener(null);
            }

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector)
        {
            if(isZoomSupported())
            {
                // Applies the gesture's scale factor to the current zoom level of the camera.
                cameraManager.scaleZoom(scaleGestureDetector.getScaleFactor());
                Analytics.getInstance().logEvent("zoom", "type", "pinch_gesture");

                if (zoomSeekBar != null)
                {
                    // Zoom level times seekMax/maxZoom, the inverse of setZoom: level 15 with max
                    // zoom 30 and a bar max of 100 gives 50.
                    zoomSeekBar.setProgress(
                            (int) (cameraManager.getZoomLevel()
                                    *
                                    ((float) zoomSeekBar.getMax() / cameraManager.getMaxZoom())));

                        // Reattached only after setProgress, so the progress sync is not applied
                        // as a second zoom change.
                        zoomSeekBar.setOnSeekBarChangeListener(zoomSeekBarListener);
                }
            }
        }

    }

    /**
     * Maps progress over a fixed scale of 100 to a zoom level through setZoom; any exception from
     * the camera is swallowed, so dragging cannot crash the fragment.
     */
    SeekBar.OnSeekBarChangeListener zoomSeekBarListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
        {
            try
            {
                if(isZoomSupported())
                {
                    setZoom(progress, 100f);
                }
            }
            catch (Throwable err)
            {
                // zoom failures are ignored
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar)
        {
            // Logged once per drag, when the user lifts their finger, not on each progress change.
            Analytics.getInstance().logEvent("zoom", "type", "drag_bar");
        }
    };

    @Override
    public CameraManager getCameraManager()
    {
        return cameraManager;
    }

    /**
     * Returns null while no camera session is running, such as after onPause or during a camera
     * switch.
     */
    @Override
    public Handler getHandler()
    {
        return captureHandler;
    }

    @Override
    public Activity getHostActivity()
    {
        return getActivity();
    }

    /**
     * Tears down the same way as onPause but keeps the zoom listeners, then toggles between
     * cameras: a current id of 1 becomes -1 (the default camera), and any other id, or -1 when
     * there is no manager, becomes 1.
     */
    @Override
    public void switchCamera()
    {
        if (captureHandler != null)
        {
            captureHandler.quit();
            captureHandler = null;
        }

        try
        {
            inactivityTimer.shutdown();
        }
        catch (Throwable err)
        {
            // the timer may be missing or already stopped
        }

        int oldCam = -1;

        if (cameraManager != null)
        {
            oldCam = cameraManager.getCameraId();
            cameraManager.closeDriver();
        }

        if (!surfaceReady)
        {
            surfaceView.getHolder().removeCallback(this);
        }

        setupCamera(oldCam == CAMERA_ID_FRONT ? -1 : CAMERA_ID_FRONT);
    }

    @Override
    public boolean toggleTorch()
    {
        // The flag is flipped first and the new value is applied, so the return value is the state
        // that was just requested.
        torchOn = !torchOn;
        cameraManager.setTorch(torchOn);

        return (torchOn);
    }

    @Override
    public void refreshViewfinder()
    {
        viewfinderView.drawViewfinder();
    }

    @Override
    public String getLogTag()
    {
        return TAG;
    }

    public DecodeListener resultCallback;

    /**
     * Result points are scaled by scaleFactor and drawn before handleDecode, so the shown bitmap
     * includes them.
     */
    @Override
    public void onResultDecoded(final Result result, Bitmap barcode, float scaleFactor)
    {
        // Points are drawn only when a bitmap exists; without one, handleDecode still forwards the
        // result with a null image.
        if (barcode != null)
        {
            drawResultPoints(barcode, scaleFactor, result);
        }

        handleDecode(result, barcode);
    }

    private static final EnumSet<ResultMetadataType> DISPLAYABLE_METADATA_TYPES = EnumSet.of(ResultMetadataType.ISSUE_NUMBER, ResultMetadataType.SUGGESTED_PRICE, ResultMetadataType.ERROR_CORRECTION_LEVEL, ResultMetadataType.POSSIBLE_COUNTRY);

    @Override
    public void surfaceCreated(final SurfaceHolder holder)
    {
        if (holder == null)
        {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }

        // Opens the camera once per surface lifetime. A null holder is logged here, and
        // initCamera then throws IllegalStateException.
        if (!surfaceReady)
        {
            surfaceReady = true;
            initCamera(holder);
        }
    }

    /**
     * Only clears the flag; closing the camera happens in onPause and switchCamera.
     */
    @Override
    public void surfaceDestroyed(final SurfaceHolder holder)
    {
        surfaceReady = false;
    }

    /**
     * Preview sizing is handled in initCamera through setAspectRatio, so size changes need no
     * handling here.
     */
    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height)
    {

    }


    /**
     * Receives the raw ZXing result and the shown bitmap, which may be rotated and annotated, or
     * null when no image was captured.
     */
    public interface DecodeListener
    {
        void onDecodeResult(final int index, final Result result, final Bitmap resultImage);
    }

}
