/*
 * Draws a white rectangle over the last preview area passed to onPreviewRectChanged, and the
 * paint's alpha controls the whole effect. startFlashAnimation runs that alpha from 255 down to 0
 * over 200 ms and redraws on each frame. onDraw paints only while alpha is above zero, and
 * cancelAnimations ends a flash by setting alpha back to zero.
 */
package com.android.camera.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Flashes the preview white when a picture is taken: the flash shows at full strength and then
 * fades out.
 */
public class CaptureAnimationOverlay extends View implements OrientationSource.LayoutListener {
    private static final long FLASH_DURATION_MS = 200;

    private final Paint paint = new Paint();
    private final RectF previewArea = new RectF();
    private ValueAnimator flashAnimator;

    public CaptureAnimationOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        // Alpha starts at 0, so nothing is drawn until a flash starts.
        paint.setAlpha(0);
    }

    /** How long a flash lasts, for work that must wait until it is over. */
    public static long getExposeFlashDurationMs() {
        return FLASH_DURATION_MS;
    }

    @Override
    public void onPreviewRectChanged(RectF previewRect) {
        // The values are copied into this view's own rect, so later changes to the caller's rect
        // do not move the flash.
        previewArea.set(previewRect);
    }

    public void startFlashAnimation() {
        // Stops any earlier flash first, so two animators never write alpha at the same time.
        cancelAnimations();
        flashAnimator = ValueAnimator.ofInt(255, 0).setDuration(FLASH_DURATION_MS);
        flashAnimator.addUpdateListener(anim -> {
            // Each frame sets the alpha, roughly 127 halfway through, and invalidate redraws with
            // it.
            paint.setAlpha((Integer) anim.getAnimatedValue());
            invalidate();
        });
        flashAnimator.start();
    }

    public void cancelAnimations() {
        if (flashAnimator != null && flashAnimator.isRunning()) {
            flashAnimator.cancel();
        }
        // Zeroed even when no animator ran, because a cancelled animator would leave its last
        // alpha on screen.
        paint.setAlpha(0);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (paint.getAlpha() > 0) {
            canvas.drawRect(previewArea, paint);
        }
    }
}
