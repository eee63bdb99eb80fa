package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * The OZO audio badge shown in place of the indicator while recording with OZO audio. It is sized
 * to the logo dimensions and turns with the device orientation.
 */
public class OzoImageView extends RotateImageView {

    public OzoImageView(Context context) {
        super(context);
    }

    public OzoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the badge's layout size in pixels; it must already have layout params (it is attached).
     */
    public void setSize(int width, int height) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = width;
        lp.height = height;
        setLayoutParams(lp);
    }

    public void setOrientation(int orientation) {
        setOrientation(orientation, true);
    }
}
