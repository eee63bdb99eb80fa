/*
 * currentDegree is the angle being drawn and targetDegree the one last asked for. setOrientation
 * records the target, then either sets currentDegree at once or starts a ValueAnimator that steps
 * it toward the target, invalidating on each frame. onDraw turns the canvas by the negative of
 * currentDegree about the view centre. onItemSelected sends selection calls down the same path.
 */
package com.android.camera.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view whose drawable turns to the set orientation, at once or animated the shorter way
 * round.
 */
public class RotateImageView extends ImageView implements SelectionListener {
    private int currentDegree;
    private int targetDegree;
    private ValueAnimator rotationAnimator;

    public RotateImageView(Context context) {
        this(context, null);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOrientation(int degree, boolean animation) {
        // Folds any angle into 0..359, e.g. -90 becomes 270.
        degree = (degree % 360 + 360) % 360;
        // Returns early when the target is unchanged, so repeated calls do not restart a running
        // turn.
        if (degree == targetDegree) {
            return;
        }
        targetDegree = degree;
        // Cancelling leaves currentDegree wherever the old turn stopped, and the new turn starts
        // from there.
        if (rotationAnimator != null && rotationAnimator.isRunning()) {
            rotationAnimator.cancel();
        }
        if (animation) {
            // Takes the shorter way, delta in (-180, 180], at 270 degrees per second.
            int delta = targetDegree - currentDegree;
            // With current 350 and target 10, delta -340 becomes 20, so the duration is 1000 * 20
            // / 270 = 74 ms.
            if (delta > 180) {
                delta -= 360;
            } else if (delta <= -180) {
                delta += 360;
            }
            rotationAnimator = ValueAnimator.ofInt(currentDegree, currentDegree + delta);
            rotationAnimator.setDuration(1000L * Math.abs(delta) / 270);
            rotationAnimator.addUpdateListener(anim -> {
                // The animated value can leave 0..359, for example 370 or -20; adding 360 and
                // taking the remainder gives 10 and 340.
                currentDegree = ((Integer) anim.getAnimatedValue() + 360) % 360;
                invalidate();
            });
            rotationAnimator.start();
        } else {
            currentDegree = targetDegree;
            invalidate();
        }
    }

    @Override
    public void onItemSelected(int degree, boolean animation) {
        setOrientation(degree, animation);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // An upright image skips the save, rotate and restore steps.
        if (currentDegree == 0) {
            super.onDraw(canvas);
            return;
        }
        canvas.save();
        // The negative angle turns the image opposite to the set orientation, about the view
        // centre.
        canvas.rotate(-currentDegree, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
