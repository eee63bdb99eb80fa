package com.android.camera.ui;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.android.camera.CaptureLayoutHelper;

/**
 * Holds the capture controls that stay in the bottom bar, such as the cancel button: the layout
 * is kept centred in the bottom bar whatever the preview size.
 */
public class StickyBottomCaptureLayout extends FrameLayout {
    private CaptureLayoutHelper captureLayoutHelper;

    public StickyBottomCaptureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCaptureLayoutHelper(CaptureLayoutHelper helper) {
        captureLayoutHelper = helper;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (captureLayoutHelper == null) {
            return;
        }
        RectF bottomBar = captureLayoutHelper.getBottomBarRect();
        if (bottomBar.isEmpty()) {
            return;
        }
        setTranslationX(bottomBar.centerX() - (left + right) / 2f);
        setTranslationY(bottomBar.centerY() - (top + bottom) / 2f);
    }
}
