package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.android.camera.ShutterButton;
import com.hmdglobal.app.camera.R;

import app.shutter.ShutterDrawable;

/**
 * The bar at the bottom of the camera UI, holding the shutter. The shutter is drawn by a
 * ShutterDrawable, which also shows the countdown text in place of its icons.
 */
public class BottomBar extends FrameLayout {
    private ShutterButton shutterButton;
    private ShutterDrawable shutterDrawable;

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
}
