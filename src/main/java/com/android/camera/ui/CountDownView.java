package com.android.camera.ui;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Counts down whole seconds in the middle of the preview. Each second it shows the seconds left
 * and tells the listener; when none are left it hides and reports the end of the count.
 */
public class CountDownView extends TextView {

    public interface CountDownListener {
        void onRemainingSecondsChanged(int secondsLeft);

        void onCountDownFinished();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::onSecondPassed;
    private final RectF previewArea = new RectF();
    private CountDownListener listener;
    private int remainingSeconds;

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCountDownStatusListener(CountDownListener listener) {
        this.listener = listener;
    }

    public boolean isCountingDown() {
        return remainingSeconds > 0;
    }

    /** A count of 0 or less finishes at once. */
    public void startCountDown(int seconds) {
        handler.removeCallbacks(tick);
        if (seconds <= 0) {
            remainingSeconds = 0;
            finish();
            return;
        }
        setVisibility(VISIBLE);
        setRemainingSeconds(seconds);
    }

    /** Stops a running count without reporting an end. */
    public void cancelCountDown() {
        handler.removeCallbacks(tick);
        remainingSeconds = 0;
        setVisibility(INVISIBLE);
    }

    public void reset() {
        cancelCountDown();
        setText(null);
    }

    public void setOrientation(int orientation, boolean animation) {
        setRotation(-orientation);
    }

    /** Keeps the count centred on the preview. */
    public void onPreviewAreaChanged(RectF area) {
        previewArea.set(area);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!previewArea.isEmpty()) {
            setX(previewArea.centerX() - getWidth() / 2f);
            setY(previewArea.centerY() - getHeight() / 2f);
        }
    }

    private void setRemainingSeconds(int seconds) {
        remainingSeconds = seconds;
        setText(String.valueOf(seconds));
        if (listener != null) {
            listener.onRemainingSecondsChanged(seconds);
        }
        handler.postDelayed(tick, 1000);
    }

    private void onSecondPassed() {
        if (remainingSeconds <= 1) {
            remainingSeconds = 0;
            finish();
        } else {
            setRemainingSeconds(remainingSeconds - 1);
        }
    }

    private void finish() {
        setVisibility(INVISIBLE);
        if (listener != null) {
            listener.onCountDownFinished();
        }
    }
}
