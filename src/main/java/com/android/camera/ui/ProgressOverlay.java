package com.android.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a progress ring around a centre point. Unless told otherwise it shows itself while a
 * progress between 0 and 100 runs and hides at either end.
 */
public class ProgressOverlay extends View {
    protected final PieProgressRenderer progressRenderer;
    protected int centerX;
    protected int centerY;
    private boolean visibilityAutomatically = true;

    public ProgressOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressRenderer = new PieProgressRenderer(context, this);
    }

    /** Centres the ring on the given area. */
    public void setBounds(RectF bounds) {
        centerX = (int) bounds.centerX();
        centerY = (int) bounds.centerY();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        progressRenderer.drawProgress(canvas, centerX, centerY);
    }

    /** Progress in percent, 0 to 100. */
    public void setProgress(int progress) {
        progressRenderer.setProgress(progress);
        if (visibilityAutomatically) {
            setVisibility(progress > 0 && progress < 100 ? VISIBLE : GONE);
        }
    }

    /** Sets the drawn arc directly, in degrees from 0 to 360. */
    public void setProgressDegrees(int degrees) {
        progressRenderer.setSweepAngle(degrees);
    }

    public void setVisibilityAutomatically(boolean automatically) {
        visibilityAutomatically = automatically;
    }

    public void setProgressAlpha(float alpha) {
        progressRenderer.setProgressAlpha(alpha);
    }

    /** Alpha of the full background ring under the progress arc. */
    public void setProgressBaseAlpha(float alpha) {
        progressRenderer.setIdleAlpha(alpha);
    }

    public void setProgressRadius(int radius) {
        progressRenderer.setRadius(radius);
    }

    public void setProgressWidth(int width) {
        progressRenderer.setStrokeWidth(width);
    }

    /** Turns the start of the arc with the device, so it starts at the top as the user sees it. */
    public void setOrientation(int orientation) {
        progressRenderer.setStartOffset(orientation);
        invalidate();
    }
}
