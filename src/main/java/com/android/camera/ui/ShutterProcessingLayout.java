package com.android.camera.ui;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.camera.CaptureLayoutHelper;
import com.android.camera.ColorBallHelper;
import com.hmdglobal.app.camera.R;

/**
 * Layout holding the shutter processing indicator. Its margins follow the
 * top rect and the full rect of the preview layout.
 */
public class ShutterProcessingLayout extends FrameLayout {


    private ImageView processingView;

    private CaptureLayoutHelper captureLayoutHelper;

    public ShutterProcessingLayout(
            Context context,
            AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Does nothing before inflation.
     */
    public void setProgress(int level, boolean animate) {
        if (processingView != null) {
            ColorBallHelper.setLevel(processingView, level, animate);
        }
    }


    /**
     * Tints the indicator, as the bottom bar items change colour under a screen flash.
     */
    public void setColor(int color, boolean animating) {
        if (processingView != null) {
            processingView.setColorFilter(color);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        processingView = (ImageView) findViewById(R.id.shutter_processing);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (captureLayoutHelper != null) {
            RectF topRect = captureLayoutHelper.getBottomBarRect();
            RectF fullRect = captureLayoutHelper.getFullRect();

            // When a helper is set, each measure replaces the layout params with full-size ones.
            // The top margin is the top rect's top. The bottom margin is the part of the full rect
            // below the top rect, so bottoms of 2000 and 1800 give 200; otherwise it stays 0. The
            // new params apply on a following pass.
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams
                    .MATCH_PARENT);
            lp.topMargin = (int) topRect.top;
            if (fullRect.bottom > topRect.bottom) {
                lp.bottomMargin = (int) (fullRect.bottom - topRect.bottom);
            }
            setLayoutParams(lp);
        }
    }

    /**
     * @param captureLayoutHelper the {@link CaptureLayoutHelper} results to use.
     */
    public void setCaptureLayoutHelper(CaptureLayoutHelper captureLayoutHelper) {
        this.captureLayoutHelper = captureLayoutHelper;
    }
}
