/*
 * Shows and hides this layout with short scale-and-fade animations, and dims or shrinks it to mark
 * selection or drag state. scheduleAnimation posts a delayed show or hide on the main looper, and
 * cancelPendingAction first removes any earlier pending one. resetAndHide drops the pending action
 * and snaps straight to the hidden look. The running hide set is kept in hideAnimatorSet so a
 * later show can cancel it. animateSelection and applyDragProgress share the same end points: full
 * size and opacity, or 0.8 scale and 0.3 alpha. A drag therefore moves the view between the two
 * selection looks.
 */
package com.android.camera.ui.moresettings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class AnimateLayout extends RelativeLayout {

    /**
     * Created anew by each scheduleAnimation and set to null by cancelPendingAction; with
     * pendingRunnable it identifies the one delayed action that can still be removed.
     */
    private Handler handler;
    private Runnable pendingRunnable;
    /**
     * Only the hide animation is kept here, so showWithAnimation can cancel it before showing the
     * view.
     */
    private AnimatorSet hideAnimatorSet;

    public AnimateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Shrinks to half size and fades out over 100 ms, then sets GONE from either the end or the
     * cancel callback, so the view ends up gone however the animation stops.
     */
    private void hideWithAnimation() {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, SCALE_X, 0.5f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, SCALE_Y, 0.5f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(this, ALPHA, 0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY, alpha);
        animatorSet.setDuration(100);
        hideAnimatorSet = animatorSet;
        animatorSet.start();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setVisibility(View.GONE);
            }
        });
    }

    private void showWithAnimation() {
        if (hideAnimatorSet != null) {
            // Cancelling fires the hide listener, which sets GONE, so VISIBLE is set only after
            // this step; the reverse order would leave the view hidden.
            hideAnimatorSet.cancel();
            hideAnimatorSet = null;
        }
        setVisibility(View.VISIBLE);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, SCALE_X, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, SCALE_Y, 1f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(this, ALPHA, 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY, alpha);
        animatorSet.setDuration(100);
        animatorSet.start();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationResume(Animator animation) {
                super.onAnimationResume(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
    }

    private void cancelPendingAction() {
        if (handler != null) {
            if (pendingRunnable != null) {
                handler.removeCallbacks(pendingRunnable);
                pendingRunnable = null;
            }
            handler = null;
        }
    }

    /**
     * For a show the delay is timeout minus 356 ms, floored at 0: timeout 1000 gives 644 ms, and
     * timeout 300 gives 0. A hide ignores timeout and is posted with no delay, so it still runs on
     * a later main-loop pass rather than inline.
     */
    public void scheduleAnimation(int timeout, boolean show) {
        // Removes any earlier scheduled show or hide so only the newest request runs.
        cancelPendingAction();
        handler = new Handler(Looper.getMainLooper());
        int showDcl = 0;
        if (show) {
            showDcl = 100;
            showDcl = Math.max(timeout - 256 - showDcl, 0);
            pendingRunnable = this::showWithAnimation;
        } else {
            pendingRunnable = this::hideWithAnimation;
        }
        handler.postDelayed(pendingRunnable, showDcl);
    }

    public void resetAndHide() {
        cancelPendingAction();
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, SCALE_X, 0.5f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, SCALE_Y, 0.5f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(this, ALPHA, 0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY, alpha);
        // Zero duration applies the hidden scale and alpha at once, so the next show animates up
        // from half size and full transparency.
        animatorSet.setDuration(0);
        animatorSet.start();
        setVisibility(View.GONE);
    }

    public void animateSelection(boolean selected, int i, boolean isWide) {
        ObjectAnimator scaleX, scaleY, alpha;
        if (selected) {
            alpha = ObjectAnimator.ofFloat(this, ALPHA, 1f);
            scaleX = ObjectAnimator.ofFloat(this, SCALE_X, 1f);
            scaleY = ObjectAnimator.ofFloat(this, SCALE_Y, 1f);
        } else {
            alpha = ObjectAnimator.ofFloat(this, ALPHA, 0.3f);
            // When the rotation argument is 90 or 270, or isWide is set, an unselected item keeps
            // full size and is only dimmed.
            if (i == 90 || i == 270 || isWide) {
                scaleX = ObjectAnimator.ofFloat(this, SCALE_X, 1f);
                scaleY = ObjectAnimator.ofFloat(this, SCALE_Y, 1f);
            } else {
                scaleX = ObjectAnimator.ofFloat(this, SCALE_X, 0.8f);
                scaleY = ObjectAnimator.ofFloat(this, SCALE_Y, 0.8f);
            }
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY, alpha);
        animatorSet.setDuration(200);
        animatorSet.start();
    }

    public void applyDragProgress(float ty, int orientation, boolean isWide) {
        // Skipped before layout, since the division below would use a zero size.
        if (getHeight() == 0 || getWidth() == 0) {
            return;
        }
        float dragProgress;
        // Progress runs from 1 at ty 0 to 0 at ty equal to the height, or the width for 90 and
        // 270. Example: height 400 and ty 200 give 0.5, so scale 0.9 and alpha 0.65. Negative ty
        // is capped at 1 by the min calls, while ty beyond the size gives values below 0.8 and
        // 0.3.
        if (orientation != 270 && orientation != 90) {
            dragProgress = 1 - ty / getHeight();
        } else {
            dragProgress = 1 - ty / getWidth();
        }
        float scale = Math.min(1f, 0.8f + 0.19999999f * dragProgress);
        float alphaValue = Math.min(1f, 0.3f + 0.7f * dragProgress);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(this, ALPHA, alphaValue);
        // Same rotation and width rule as animateSelection: only alpha follows the drag, and scale
        // is left untouched.
        if (orientation == 270 || orientation == 90 || isWide) {
            alpha.setDuration(0);
            alpha.start();
        } else {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, SCALE_X, scale);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, SCALE_Y, scale);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(scaleX, scaleY, alpha);
            animatorSet.setDuration(0);
            animatorSet.start();
        }
    }
}
