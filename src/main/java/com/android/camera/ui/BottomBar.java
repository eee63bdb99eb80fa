package com.android.camera.ui;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.android.camera.CaptureLayoutHelper;
import com.android.camera.ShutterButton;
import com.hmdglobal.app.camera.R;

import app.shutter.ShutterDrawable;

/**
 * The bar at the bottom of the camera UI, holding the shutter. The shutter is drawn by a
 * ShutterDrawable, which also shows the countdown text in place of its icons.
 */
public class BottomBar extends FrameLayout {
    /** Shutter drawable mode while a video records. */
    private static final int SHUTTER_MODE_RECORDING = 2;
    private static final float DISABLED_ALPHA = 0.4f;

    private ShutterButton shutterButton;
    private ShutterDrawable shutterDrawable;
    private CaptureLayoutHelper captureLayoutHelper;
    /** The shutter drawable mode of the current capture mode; the drawable starts in mode 1. */
    private int shutterStyle = 1;
    private View.OnClickListener modeButtonListener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        shutterButton = findViewById(R.id.shutter_button);
        if (shutterButton != null) {
            shutterDrawable = new ShutterDrawable(getContext());
            shutterButton.setImageDrawable(shutterDrawable);
        }
    }

    public void setTimerText(String text) {
        if (shutterDrawable != null) {
            shutterDrawable.setLabel(text);
            shutterDrawable.invalidateSelf();
        }
    }

    /** While the timer shows, the shutter draws the timer text instead of its icons. */
    public void setTimerVisible(boolean visible) {
        if (shutterDrawable != null) {
            shutterDrawable.setAlternateMode(visible);
            shutterDrawable.invalidateSelf();
        }
    }

    public void setShutterButtonVisible(boolean visible) {
        if (shutterButton != null) {
            shutterButton.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    /** Grows the shutter ring, as while a capture runs. */
    public void expand() {
        if (shutterDrawable != null) {
            shutterDrawable.expand();
        }
    }

    /** Plays the shutter's enter animation again. */
    public void enableAnimation() {
        if (shutterDrawable != null) {
            shutterDrawable.requestReset();
            shutterDrawable.applyPendingReset();
        }
    }

    public void refresh() {
        if (shutterDrawable != null) {
            shutterDrawable.invalidateSelf();
        }
    }

    public void setCaptureLayoutHelper(CaptureLayoutHelper helper) {
        captureLayoutHelper = helper;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (captureLayoutHelper == null) {
            return;
        }
        // The bar is kept centred in the bottom bar area of the capture layout.
        RectF bar = captureLayoutHelper.getBottomBarRect();
        if (!bar.isEmpty()) {
            setTranslationX(bar.centerX() - (left + right) / 2f);
            setTranslationY(bar.centerY() - (top + bottom) / 2f);
        }
    }

    /**
     * The icon (0: none) that the shutter draws over itself in the given shutter state, as night
     * mode (state 3) sets its dark vision icon.
     */
    public void setBarSize(int resId, int state) {
        if (shutterDrawable != null && shutterDrawable.updateIcons(getContext(), resId, state)) {
            shutterDrawable.invalidateSelf();
        }
    }

    /** Whether the point, in the parent's coordinates, falls on the bar as drawn. */
    public boolean isPointInside(float x, float y) {
        Rect hit = new Rect();
        // The hit rect of an attached view already holds its translation.
        getHitRect(hit);
        return hit.contains((int) x, (int) y);
    }

    /** Tints the bar's items, as under a front screen flash. */
    public void setBarColor(int color, boolean animating) {
        if (shutterDrawable != null) {
            shutterDrawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.SRC_ATOP));
            shutterDrawable.invalidateSelf();
        }
    }

    /**
     * A tap on the bar outside the shutter acts as the mode button, unless the mode has none
     * (type 0).
     */
    public void setModeButton(int type, View.OnClickListener listener) {
        modeButtonListener = type != 0 ? listener : null;
        setOnClickListener(modeButtonListener);
        setClickable(modeButtonListener != null);
    }

    public void setModeEnabled(boolean enabled) {
        setClickable(enabled && modeButtonListener != null);
    }

    /** Hides every item of the bar but the shutter. */
    public void setHidingItems(boolean hiding) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != shutterButton) {
                child.setVisibility(hiding ? GONE : VISIBLE);
            }
        }
    }

    /** The bar, hidden while a recording stops (CameraAppUI.hideBar), comes back for capture. */
    public void transitionToCapture(ViewTransitioner transitioner) {
        show();
        if (shutterButton != null && shutterButton.getVisibility() != VISIBLE) {
            if (transitioner != null) {
                transitioner.fadeIn(shutterButton, null);
            } else {
                shutterButton.setVisibility(VISIBLE);
            }
        }
        setShutterMode(shutterStyle);
    }

    public void transitionToRecord(ViewTransitioner transitioner) {
        setShutterMode(SHUTTER_MODE_RECORDING);
    }

    public void transitionToIntentCaptureLayout() {
        show();
        setShutterButtonVisible(true);
        setShutterMode(shutterStyle);
    }

    /** The review shows its own done and retake buttons in place of the shutter. */
    public void transitionToIntentReviewLayout() {
        setShutterButtonVisible(false);
    }

    /** While cancelling, the cancel button stands in for the shutter. */
    public void transitionToCancel() {
        setShutterButtonVisible(false);
    }

    private void setShutterMode(int mode) {
        if (shutterDrawable != null) {
            shutterDrawable.setMode(mode);
        }
    }

    public void setShutterButtonStyle(int style) {
        shutterStyle = style;
        setShutterMode(style);
    }

    /** The icon drawn in the shutter in the current style; 0 clears it. */
    public void setShutterButtonIcon(int resId) {
        if (shutterDrawable != null && shutterDrawable.updateIcons(getContext(), resId, shutterStyle)) {
            shutterDrawable.invalidateSelf();
        }
    }

    /** As setShutterButtonIcon, playing the shutter's enter animation with the new icon. */
    public void setShutterIconAnimated(int resId) {
        setShutterButtonIcon(resId);
        enableAnimation();
    }

    public void setShutterBackgroundButtonIcon(int resId) {
        if (shutterButton == null) {
            return;
        }
        if (resId != 0) {
            shutterButton.setBackgroundResource(resId);
        } else {
            shutterButton.setBackground(null);
        }
    }

    /**
     * enabled decides whether the shutter takes presses; showEnabled whether it looks enabled, so
     * a shutter held back only for a moment does not flicker.
     */
    public void setShutterButtonState(boolean enabled, boolean showEnabled) {
        if (shutterButton != null) {
            shutterButton.setEnabled(enabled);
            shutterButton.setAlpha(showEnabled ? 1f : DISABLED_ALPHA);
        }
    }

    public boolean isShutterButtonEnabled() {
        return shutterButton != null && shutterButton.isEnabled();
    }

    /** The shutter ring grows while a capture runs. */
    public void setCapturing(boolean capturing) {
        if (shutterDrawable == null) {
            return;
        }
        if (capturing) {
            shutterDrawable.expand();
        } else {
            shutterDrawable.collapse();
        }
    }

    /** Keeps the shutter's icons upright for the device orientation. */
    public void setOrientation(int orientation, boolean animation) {
        if (shutterButton == null) {
            return;
        }
        if (animation) {
            shutterButton.animate().rotation(-orientation).start();
        } else {
            shutterButton.setRotation(-orientation);
        }
    }
}
