/*
 * Paints a coloured frame over the preview bounds with a rounded area inside it left clear, and
 * fades that frame's alpha for a screen flash. Colour, peak alpha and corner ratio come from the
 * UI tuning config, read when attached and again once the HMD_UI scope is ready.
 * onPreviewRectChanged rebuilds the path from the bounds and the capture layout's bar rects.
 * setFlashing(true) starts an AnimationHelper animation whose callbacks set the paint alpha, and
 * setFlashing(false) or cancelFlash end it.
 */
package com.android.camera.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.android.camera.CaptureLayoutHelper;

import app.camera.util.AnimationHelper;
import app.camera.util.RectUtils;

import app.tuning.TuningListener;
import app.tuning.TuningScope;
import app.tuning.UITuningController;

import logging.Log2;

import common.Releasable;

/**
 * View that draws the screen flash overlay.
 */
public class ScreenFlashView extends View implements OrientationSource.LayoutListener, TuningListener {
    private static final Log2.LogTag logTag = new Log2.LogTag("ScreenFlashView");

    private final RectF boundsRect = new RectF();
    private final RectF cornerRect = new RectF();
    private final Paint paint = new Paint();
    /**
     * Peak alpha from 0 to 255; a tuning alpha of 0.6 gives (int) 153.
     */
    private int maxAlpha;
    private CaptureLayoutHelper captureLayoutHelper;
    /**
     * Set while a flash started by setFlashing is held; a second start is ignored while it is
     * non-null.
     */
    private Releasable flashAnimator;
    private float flashStrength;
    /**
     * Bumped by cancelFlash. The next callback of an animator started before it then cancels that
     * animator, even after a new flash has started.
     */
    private int flashGeneration = 0;
    private final Path path = new Path();

    public ScreenFlashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called on attach and when tuning is ready, so values read before tuning was ready are
     * replaced later.
     */
    private void getUIParam() {
        UITuningParams.FrontScreenFlashParam param =
                UITuningController.getInstance().getUiConfig();
        paint.setColor(param.color);
        maxAlpha = (int) (param.alpha * 255);
        flashStrength = param.radiusRatio;
    }

    @Override
    public void onPreviewRectChanged(RectF bounds) {
        boundsRect.set(bounds);
        RectUtils.setRoundedRect(cornerRect, bounds.width(), bounds.height(),
                captureLayoutHelper.getTopBarRect().bottom,
                captureLayoutHelper.getBottomBarRect().top, flashStrength);

        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(boundsRect, Path.Direction.CCW);
        path.addRoundRect(cornerRect, cornerRect.width(), cornerRect.width(), Path.Direction.CCW);
        invalidate();
    }

    @Override
    public void onTuningReady(TuningScope scope) {
        switch (scope) {
            case HMD_UI:
                getUIParam();
                break;
            default:
                break;
        }
    }

    public void setFlashing(boolean flashing) {
        if (flashing) {
            if (flashAnimator != null) {
                return;
            }
            // The generation captured at start lets the callbacks detect a cancelFlash that
            // happens later.
            final int generation = flashGeneration;
            flashAnimator = AnimationHelper.startAnimation(new AnimationHelper.AnimationCallback() {
                @Override
                public void onValueUpdate(ValueAnimator animation, float val) {
                    if (generation != flashGeneration) {
                        animation.cancel();
                        return;
                    }
                    // Fades out as val rises: with maxAlpha 153, val 0.25 gives 114.
                    paint.setAlpha((int) ((1f - val) * maxAlpha));
                    invalidate();
                }

                @Override
                public void onAnimationFrame(ValueAnimator animation, float val) {
                    if (generation != flashGeneration) {
                        animation.cancel();
                        return;
                    }
                    // Fades in as val rises: with maxAlpha 153, val 0.25 gives 38.
                    paint.setAlpha((int) (val * maxAlpha));
                    invalidate();
                }

                @Override
                public void onAnimationFinished() {
                    // Hides only once setFlashing(false) or cancelFlash has cleared the reference;
                    // otherwise the overlay stays visible after the animation ends.
                    if (flashAnimator == null) {
                        setVisibility(INVISIBLE);
                    }
                }
            });
            setVisibility(VISIBLE);
        } else {
            // Closing the animator does not hide the view here; that is left to
            // onAnimationFinished or cancelFlash.
            if (flashAnimator != null) {
                flashAnimator.close();
                flashAnimator = null;
            }
        }
    }

    public void cancelFlash() {
        // The animator is dropped without being closed; its next callback sees the changed
        // generation and cancels it, and a new setFlashing(true) may start at once.
        flashGeneration++;
        flashAnimator = null;
        setVisibility(INVISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getUIParam();
        // The listener is added only while tuning is not ready; the values read above are then
        // refreshed in onTuningReady.
        if (!UITuningController.getInstance().isReady()) {
            UITuningController.getInstance().addListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        UITuningController.getInstance().removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The path stays empty until onPreviewRectChanged runs, so nothing shows before then.
        canvas.drawPath(path, paint);
    }

    public void setCaptureLayoutHelper(CaptureLayoutHelper captureLayoutHelper) {
        this.captureLayoutHelper = captureLayoutHelper;
    }
}
