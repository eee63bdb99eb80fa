/*
 * A FrameLayout that fades itself in and out. show and hide flip a shown flag and either switch
 * visibility at once, or run a 500 ms decelerating alpha ramp from 0 to 1 or a 300 ms accelerating
 * one from 1 to 0. Each animated call stores a Releasable handle whose close stops that animator
 * and clears the animating flag; the hide handle also sets the view GONE. A handle is closed when
 * its animation ends or when a later show or hide call arrives, so at most one transition is
 * pending.
 */
package com.android.camera.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import common.Releasable;

public class ManualAdjustControlOverlay extends FrameLayout {
    /**
     * Cleanup for the transition in progress, or null when none is pending.
     */
    private Releasable handle = null;
    /**
     * Target state of the last show or hide call; it is updated at once, even before an animation
     * finishes.
     */
    private boolean shown = false;
    /**
     * Set when either animation starts and cleared only by a handle's close, always under a lock
     * on itself.
     */
    private final AtomicBoolean animating = new AtomicBoolean(false);
    private final ValueAnimator showAnimator;
    private final ValueAnimator hideAnimator;

    public ManualAdjustControlOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        showAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        showAnimator.setDuration(500);
        showAnimator.setInterpolator(new DecelerateInterpolator());
        showAnimator.addUpdateListener(this::onShowAnimationUpdate);
        showAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                synchronized (animating) {
                    animating.set(true);
                }
                setEnabled(true);
                setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (handle != null) {
                    handle.close();
                    handle = null;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        hideAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        hideAnimator.setDuration(300);
        hideAnimator.setInterpolator(new AccelerateInterpolator());
        hideAnimator.addUpdateListener(this::onHideAnimationUpdate);
        hideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                synchronized (animating) {
                    animating.set(true);
                }
                // Touch is disabled for the fade-out; the view becomes GONE only when the hide
                // handle is closed.
                setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Closing the handle after a finished hide is what finally sets the view GONE.
                if (handle != null) {
                    handle.close();
                    handle = null;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void onShowAnimationUpdate(ValueAnimator animation) {
        final float alpha = (float) animation.getAnimatedValue();
        setAlpha(alpha);
        invalidate();
    }

    private void onHideAnimationUpdate(ValueAnimator animation) {
        final float alpha = (float) animation.getAnimatedValue();
        setAlpha(alpha);
        invalidate();
    }

    /**
     * When already hidden, an immediate call still closes a pending handle, which ends an
     * in-flight hide at once; an animated call does nothing.
     */
    public void hide(boolean animation) {
        if (!shown) {
            if (!animation) {
                if (handle != null) {
                    handle.close();
                    handle = null;
                }
            }
            return;
        }
        shown = false;

        // A pending show handle is closed here, stopping the fade-in at its current alpha; the
        // fade-out then restarts from full alpha.
        if (handle != null) {
            handle.close();
            handle = null;
        }

        if (!animation) {
            // An immediate hide leaves alpha and the enabled state as they are.
            setVisibility(GONE);
            return;
        }

        handle = new Releasable() {
            @Override
            public void close() {
                if (hideAnimator.isRunning()) {
                    hideAnimator.cancel();
                }
                setVisibility(GONE);
                synchronized (animating) {
                    animating.set(false);
                }
            }
        };

        hideAnimator.start();
    }

    /**
     * When already shown, an immediate call closes a pending show handle, which stops the fade-in
     * at its current alpha.
     */
    public void show(boolean animation) {
        if (shown) {
            if (!animation) {
                if (handle != null) {
                    handle.close();
                    handle = null;
                }
            }
            return;
        }

        shown = true;
        // Closing a pending hide handle cancels the fade-out and sets the view GONE; the show
        // animation's start listener then makes it visible again.
        if (handle != null) {
            handle.close();
            handle = null;
        }

        if (!animation) {
            setAlpha(1.0f);
            setEnabled(true);
            setVisibility(VISIBLE);
            return;
        }

        // This handle only stops the animator and clears the flag; it does not change visibility
        // or alpha.
        handle = new Releasable() {
            @Override
            public void close() {
                if (showAnimator.isRunning()) {
                    showAnimator.cancel();
                }

                synchronized (animating) {
                    animating.set(false);
                }
            }
        };
        showAnimator.start();
    }
}
