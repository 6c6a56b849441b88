/*
 * A ViewGroup that hosts the camera preview SurfaceView and starts a CameraSource once a source
 * has been handed in and the surface exists. start sets sourcePending and surfaceCreated sets
 * surfaceReady. startIfReady runs from both and from every layout pass; when both flags hold, it
 * starts the source, gives the viewfinder a PreviewRectangle and sizes this view to the preview's
 * aspect ratio. bindSurface must run before any start can succeed, since it finds the child
 * SurfaceView and registers this view as its holder callback.
 */
package com.prilano.barcodeapp.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.annotation.RequiresPermission;

import com.lizma.scan.R;

public class CameraSourcePreview extends ViewGroup implements SurfaceHolder.Callback {

    private SurfaceView surfaceView;
    boolean ratioSet = false;
    private float aspectRatio = 0;
    private CameraSource cameraSource;
    public fragments.ValueCallback<Boolean> readyListener;
    private boolean sourcePending = false;
    private boolean surfaceReady = false;
    ViewfinderView viewfinderView;

    public CameraSourcePreview(Context context, AttributeSet attrs) {

        super(context, attrs);
    }
    /**
     * Called from start(), surfaceCreated() and every onLayout(). sourcePending limits this to one
     * start per start() call. Every Throwable, including SecurityException, is logged and swallowed
     * here.
     */
    @RequiresPermission("android.permission.CAMERA")
    private void startIfReady() {
        try {

            if (sourcePending && surfaceReady) {

                // Returns with sourcePending still true, so a later surfaceCreated or layout pass
                // retries.
                if (cameraSource == null || surfaceView == null || surfaceView.getHolder() == null) {
                    return;
                }

                cameraSource.start(surfaceView, surfaceView.getHolder());
                if (viewfinderView != null) {
                    viewfinderView.setCameraRectangle(new PreviewRectangle(cameraSource));
                    viewfinderView.invalidate();
                }

                // Reached only if start returned. If start throws, the flag stays set and the next
                // layout pass tries again.
                sourcePending = false;


                // When the source has chosen no preview size, one is selected from the requested
                // size so the aspect ratio can still be applied.
                if (cameraSource.getPreviewSize() == null) {
                    cameraSource.selectPreviewSize(cameraSource.getRequestedSize(), true, 0);
                }
                if (cameraSource.getPreviewSize() != null) {
                    setAspectRatio(cameraSource.getPreviewSize().x, cameraSource.getPreviewSize().y);



                    // The listener hears true only when a preview size is known.
                    if (readyListener != null) {
                        readyListener.onValue(true);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e("CameraSourcePreview", "Could not start camera source.", e);
        }
    }



    public void bindSurface() {

        surfaceView = findViewById(R.id.camera_preview_view);
        surfaceView.getHolder().addCallback(this);
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    public void unbindSurface() {
        // The callback is removed only while no surface exists.
        if (!surfaceReady) {
            ((SurfaceView) findViewById(R.id.camera_preview_view)).getHolder().removeCallback(this);
        }
    }

    /**
     * Only the first positive pair is taken, and ratioSet is not cleared in this class, so a later
     * source with a different preview size keeps the first ratio.
     */
    public void setAspectRatio(int w, int h) {
        if(w > 0 && h > 0 && !ratioSet) {
            aspectRatio = (float) w / h;
            post(this::requestLayout); // request new size based on aspect ratio
            ratioSet = true;
        }
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {


        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        float desiredHeight = MeasureSpec.getSize(heightMeasureSpec);


        if (aspectRatio == 0) {
            setMeasuredDimension((int)desiredWidth, (int)desiredHeight);
        } else {

            float computedRatio = desiredWidth > desiredHeight ? aspectRatio : 1 / aspectRatio;
            int newWidth,newHeight;
            float w = desiredHeight * computedRatio;
            // For example, offered 1920x1080 with a preview ratio of 4:3 is landscape, so 1.333 is
            // used; w = 1440 is not above 1920, so the view measures 1920x1440.
            if (desiredWidth < w) {
                newHeight = (int) desiredHeight;
                newWidth = (int) w;
            } else {
                newWidth = (int) desiredWidth;
                newHeight = (int) (desiredWidth / computedRatio);
            }
            Log.d("CameraSourcePreview", "Measured dimensions set: " + newWidth + " x " + newHeight);

            setMeasuredDimension(newWidth, newHeight);
        }

    }
    @RequiresPermission("android.permission.CAMERA")
    public void start(CameraSource cameraSource) {
        // A null source stops the current one and then clears the field below; it is stopped but
        // not released.
        if (cameraSource == null) {
            stop();
        }


        this.cameraSource = cameraSource;

        if (this.cameraSource != null) {
            sourcePending = true;
            startIfReady();
        }
    }
    @RequiresPermission("android.permission.CAMERA")
    public void startWithViewfinder(CameraSource cameraSource, ViewfinderView finder) {
        // Set before start so that startIfReady can hand this viewfinder its rectangle.
        viewfinderView = finder;
        start(cameraSource);
    }
    public SurfaceView getSurfaceView() {
        return surfaceView;
    }
    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();

        }
    }



    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        try {
            startIfReady();
        } catch (SecurityException se) {
            Log.e("CameraSourcePreview", "Do not have permission to start the camera", se);
        } catch (Throwable e) {
            Log.e("CameraSourcePreview", "Could not start camera source.", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag changes; a running source is not stopped here.
        surfaceReady = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int layoutWidth = getMeasuredWidth();
        int layoutHeight = getMeasuredHeight();
        int parentWidth = right - left;
        int parentHeight = bottom - top;

        // fit the children into the parent while keeping the measured aspect ratio
        int computedHeight = (int)(parentWidth / (float)layoutWidth * layoutHeight);
        // For example, measured 1440x1920 inside a 1440x1600 parent gives computedHeight 1920, 320
        // too tall, so width becomes 1600 / 1920 * 1440 = 1200 and children get 1200x1600.
        int heightDiff = computedHeight - parentHeight;
        if (heightDiff > 0) {
            parentWidth = (int) (parentHeight / (float) layoutHeight * layoutWidth);
        } else {
            parentHeight = computedHeight;
        }

        // Every child is placed at the top-left corner, so any leftover space falls to the right
        // or bottom.
        for(int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0,0,parentWidth,parentHeight);
        }

        try {
            startIfReady();
        } catch (SecurityException se) {
            Log.e("CameraSourcePreview", "Do not have permission to start the camera", se);
        } catch (Throwable e) {
            Log.e("CameraSourcePreview", "Could not start camera source.", e);
        }

    }
}
