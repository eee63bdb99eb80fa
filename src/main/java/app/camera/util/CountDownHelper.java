/*
 * Runs a countdown on a linear ValueAnimator and reports progress to a CountDownListener. start
 * resets state and builds a fresh animator through setupAnimator, which divides the total by a
 * power-of-ten multiplier so the animator counts up over at most 1000 steps. Each update is turned
 * back into remaining and total values for onTick, and the animator's end and cancel events become
 * onFinish and onCancel. setCallback must be called before start, because the listeners call the
 * callback directly.
 */
package app.camera.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.RectF;
import android.view.animation.LinearInterpolator;

import logging.Log2;

public class CountDownHelper implements ValueAnimator.AnimatorUpdateListener {
    private static final Log2.LogTag logger = new Log2.LogTag("CountDownUtil");

    private CountDownListener callback;
    private ValueAnimator animator;

    private int totalSteps = 0;
    private int currentValue = 0;
    private int multiplier = 0;

    private final RectF bounds = new RectF();

    /**
     * Example: totalTime 5000 gives multiplier 10 and 500 steps. 12345 gives multiplier 100 and
     * 123 steps, so the reported total is rounded down to 12300.
     */
    private void setupAnimator(int totalTime) {

        multiplier = 1;

        // Scale down so the animator emits at most 1000 steps
        while (totalTime / multiplier > 1000) {
            multiplier *= 10;
        }

        totalSteps = totalTime / multiplier;

        animator = ValueAnimator.ofInt(0, totalSteps).setDuration(totalTime);
        animator.setInterpolator(new LinearInterpolator());

        animator.addUpdateListener(this);
        // ValueAnimator also reports end after a cancel, so a cancelled countdown reaches onCancel
        // and then onFinish.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                callback.onFinish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                callback.onCancel();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public interface CountDownListener {
        void onFinish();

        void onCancel();

        void onTick(int currentValue, int totalValue);
    }

    public void cancel() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    public void setCallback(CountDownListener callback) {
        this.callback = callback;
    }

    public void start(int timeSeconds) {

        // Non-positive input finishes at once, with no animator, and only if a callback is set.
        if (timeSeconds <= 0) {
            Log2.warn(logger, "Invalid input for countdown timer: " + timeSeconds + " seconds");
            if (callback != null) {
                callback.onFinish();
            }
            return;
        }

        currentValue = 0;

        setupAnimator(timeSeconds);
        animator.start();
    }


    @Override
    public void onAnimationUpdate(ValueAnimator animation) {

        currentValue = (Integer) animation.getAnimatedValue();
        // Counts down: with multiplier 10 and 500 steps, an animated value of 120 reports 3800
        // remaining of 5000.
        callback.onTick((totalSteps - currentValue) * multiplier, totalSteps * multiplier);

    }
}
