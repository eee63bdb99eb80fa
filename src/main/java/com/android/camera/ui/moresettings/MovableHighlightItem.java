/*
 * Slides its first child, a highlight, horizontally between equal-width slots and briefly dims it
 * while moving. layoutItems splits the padded width by the item count, sizes and places the
 * highlight, then calls selectItem without animation. selectItem builds a 200 ms move with a dip
 * in alpha. Only if that run is not cancelled does it record the new index and tell the listener.
 * Each new selection cancels the running one first, so only the latest move can update
 * selectedIndex.
 */
package com.android.camera.ui.moresettings;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.hmdglobal.app.camera.R;

public class MovableHighlightItem extends FrameLayout {

    /**
     * The move now running, or null once cancelled; selectItem checks it to tell a settled index
     * from one still in motion.
     */
    AnimatorSet animatorSet;
    private View contentView;

    private int itemWidth;
    private int paddingHorizontal = 0;
    private int paddingVertical = 0;
    /**
     * Index of the slot where the last uncancelled move ended.
     */
    private int selectedIndex = 0;

    public MovableHighlightItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadPaddings(context);
    }

    private void loadPaddings(Context context) {
        paddingHorizontal = context.getResources().getDimensionPixelSize(R.dimen.more_settings_recycler_horizontal_padding);
        paddingVertical = context.getResources().getDimensionPixelSize(R.dimen.more_settings_recycler_vertical_padding);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The highlight is the first child, so one must be inflated before layoutItems or
        // selectItem is called.
        contentView = getChildAt(0);
    }

    public void selectItem(int index, boolean animate, SelectListener listener) {
        // Compared with the last index whose animation ended. A request for that index while
        // another move is still running starts a new move back to it.
        if (selectedIndex == index && (animatorSet == null || !animatorSet.isRunning())) return;
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(contentView, TRANSLATION_X, index * itemWidth);
        translationAnimator.setDuration(animate ? 200 : 0);
        // The alpha steps run one after another, 50 + 100 + 50 ms, matching the 200 ms translation
        // so both finish together.
        ObjectAnimator alphaDownAnimator = ObjectAnimator.ofFloat(contentView, ALPHA, 0.3f);
        alphaDownAnimator.setDuration(animate ? 50 : 0);
        ObjectAnimator alphaHoldAnimator = ObjectAnimator.ofFloat(contentView, ALPHA, 0.3f);
        alphaHoldAnimator.setDuration(animate ? 100 : 0);
        ObjectAnimator alphaUpAnimator = ObjectAnimator.ofFloat(contentView, ALPHA, 1f);
        alphaUpAnimator.setDuration(animate ? 50 : 0);
        AnimatorSet alphaSet = new AnimatorSet();
        alphaSet.playSequentially(alphaDownAnimator, alphaHoldAnimator, alphaUpAnimator);
        // Cancelling first flags the old listener as cancelled, so its end callback, which
        // AnimatorSet also fires on cancel, cannot overwrite selectedIndex with the old target.
        cancelAnimation();
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(translationAnimator, alphaSet);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) return;
                selectedIndex = index;
                if (listener != null) {
                    listener.onSelected(index);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    public void cancelAnimation() {
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
    }

    public void layoutItems(int itemCount, int selectedIndex) {
        // With no measured size or no items there is nothing to divide, so the slot width keeps
        // its previous value.
        if (getWidth() == 0 || getHeight() == 0 || itemCount == 0) {
            return;
        }
        // Integer division of the padded width: width 1000, padding 20 and four items give 240 px
        // slots, so index 2 sits at translation 480.
        itemWidth = (getWidth() - paddingHorizontal * 2) / itemCount;
        int itemHeight = (getHeight() - paddingVertical * 2);
        LayoutParams layoutParams = new LayoutParams(itemWidth, itemHeight);
        layoutParams.setMargins(paddingHorizontal, paddingVertical, 0, 0);
        contentView.setLayoutParams(layoutParams);
        // Set directly because selectItem returns early when the index is unchanged and idle,
        // which would leave the highlight at the old slot width.
        contentView.setTranslationX(selectedIndex * itemWidth);
        selectItem(selectedIndex, false, null);
    }

    interface SelectListener {
        void onSelected(int index);
    }
}
