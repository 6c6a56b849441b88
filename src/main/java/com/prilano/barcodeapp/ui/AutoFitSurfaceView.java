/*
 * A SurfaceView that, once given a width-to-height ratio, measures itself to that ratio. It keeps
 * one offered side and grows the other past the offered size rather than shrinking. setAspectRatio
 * accepts only the first positive pair and asks for a new layout. onMeasure then uses the ratio or
 * its inverse, depending on whether the offered space is landscape.
 */
package com.prilano.barcodeapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class AutoFitSurfaceView extends SurfaceView {

    private float aspectRatio = 0;
    boolean ratioSet = false;
    public AutoFitSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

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
            // For example, offered 1080x1920 with a 4:3 ratio is portrait, so 0.75 is used; w =
            // 1920 * 0.75 = 1440 > 1080, so the view measures 1440x1920.
            if (desiredWidth < w) {
                newHeight = (int) desiredHeight;
                newWidth = (int) w;
            } else {
                newWidth = (int) desiredWidth;
                newHeight = (int) (desiredWidth / computedRatio);
            }

            setMeasuredDimension(newWidth, newHeight);
        }

    }
}
