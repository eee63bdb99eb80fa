package com.android.camera.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.android.camera.CaptureLayoutHelper;
import com.android.camera.ShutterButton;
import com.android.camera.ui.PreviewOverlay;
import com.android.camera.ui.ViewFadeAnimator;

/**
 * The layer of the mode options in the top bar. It fades the options out and in while they are
 * rebuilt for a new mode, and keeps touches from them while blocked or while the shutter is held.
 */
public class ModeOptionsOverlay extends FrameLayout
        implements PreviewOverlay.PreviewOverlayListener, ShutterButton.ShutterListener {
    private CaptureLayoutHelper captureLayoutHelper;
    private Animator fadeAnimator;
    private boolean blocking;
    private boolean shutterPressed;

    public ModeOptionsOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCaptureLayoutHelper(CaptureLayoutHelper helper) {
        captureLayoutHelper = helper;
        requestLayout();
    }

    /**
     * Fades the options out, runs fadedOut then rebuild while they are hidden, and fades them in
     * again. Either task may be null.
     */
    public void startFade(Runnable fadedOut, Runnable rebuild) {
        cancelAnimations();
        ObjectAnimator out = ObjectAnimator.ofFloat(this, View.ALPHA, getAlpha(), 0f)
                .setDuration(ViewFadeAnimator.animationDuration);
        out.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                if (fadedOut != null) {
                    fadedOut.run();
                }
                if (rebuild != null) {
                    rebuild.run();
                }
                fadeAnimator = ObjectAnimator.ofFloat(ModeOptionsOverlay.this, View.ALPHA, 0f, 1f)
                        .setDuration(ViewFadeAnimator.animationDuration);
                fadeAnimator.start();
            }
        });
        fadeAnimator = out;
        out.start();
    }

    /** Shows the options fully again, as after a review that hid them. */
    public void restore() {
        cancelAnimations();
        setAlpha(1f);
        setVisibility(View.VISIBLE);
    }

    public void cancelAnimations() {
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
    }

    /** While blocked, the options take no touches. */
    public void setBlockingFlag(boolean blocking) {
        this.blocking = blocking;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return blocking || shutterPressed || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return blocking || shutterPressed || super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (captureLayoutHelper == null) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        // The options sit in the top bar, whatever the overlay's own size.
        RectF topBar = captureLayoutHelper.getTopBarRect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec((int) topBar.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) topBar.height(), MeasureSpec.EXACTLY));
            child.layout((int) topBar.left, (int) topBar.top, (int) topBar.right, (int) topBar.bottom);
        }
    }

    @Override
    public void onPreviewTouch(MotionEvent ev) {
        // A touch on the preview ends any touch the options were following.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            cancelPendingInputEvents();
        }
    }

    @Override
    public void onShutterButtonPressed(boolean pressed) {
        shutterPressed = pressed;
    }

    @Override
    public void onShutterButtonClick() {
    }

    @Override
    public void onShutterButtonReleased() {
        shutterPressed = false;
    }

    @Override
    public void onShutterCoordinate(ShutterButton.TouchCoordinate coordinate) {
    }
}
