package com.android.camera.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Text view of the recording time. While the recording is paused the time blinks; when it goes on
 * the text is shown steadily again.
 */
public class AnimatedRecordingTextView extends TextView {
    private static final long BLINK_DURATION_MS = 500;
    private ObjectAnimator blinkAnimator;

    public AnimatedRecordingTextView(Context context) {
        super(context);
    }

    public AnimatedRecordingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The rotation the view stands at now, in degrees; callers animate from it to the new
     * orientation.
     */
    public float getOrientation() {
        return getRotation();
    }

    public void setPaused(boolean paused) {
        if (paused) {
            if (blinkAnimator == null) {
                blinkAnimator = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0f);
                blinkAnimator.setDuration(BLINK_DURATION_MS);
                blinkAnimator.setRepeatMode(ValueAnimator.REVERSE);
                blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
            }
            if (!blinkAnimator.isStarted()) {
                blinkAnimator.start();
            }
        } else {
            if (blinkAnimator != null) {
                blinkAnimator.cancel();
            }
            setAlpha(1f);
        }
    }
}
