package com.android.camera.ui;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import app.camera.util.CountDownHelper;

/**
 * Counts down over a duration in milliseconds, showing the whole seconds left in the middle of the
 * preview, and passes each tick, the finish and a cancel on to its listener.
 */
public class ProgressCountDownView extends TextView implements CountDownHelper.CountDownListener {
    private final CountDownHelper countDownHelper = new CountDownHelper();
    private final RectF previewArea = new RectF();
    private CountDownHelper.CountDownListener statusListener;

    public ProgressCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        countDownHelper.setCallback(this);
    }

    public void setCountDownStatusListener(CountDownHelper.CountDownListener listener) {
        statusListener = listener;
    }

    public void startCountDown(int durationMs) {
        setVisibility(VISIBLE);
        countDownHelper.start(durationMs);
    }

    public void cancelCountDown() {
        countDownHelper.cancel();
    }

    public void setPreviewArea(RectF area) {
        previewArea.set(area);
        requestLayout();
    }

    public void setOrientation(int orientation, boolean animation) {
        setRotation(-orientation);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Keeps the text centred on the preview, whatever its own size.
        if (!previewArea.isEmpty()) {
            setX(previewArea.centerX() - getWidth() / 2f);
            setY(previewArea.centerY() - getHeight() / 2f);
        }
    }

    @Override
    public void onTick(int remaining, int total) {
        // Whole seconds rounded up, so 2500 ms left shows 3.
        setText(String.valueOf((remaining + 999) / 1000));
        if (statusListener != null) {
            statusListener.onTick(remaining, total);
        }
    }

    @Override
    public void onFinish() {
        setVisibility(INVISIBLE);
        if (statusListener != null) {
            statusListener.onFinish();
        }
    }

    @Override
    public void onCancel() {
        setVisibility(INVISIBLE);
        if (statusListener != null) {
            statusListener.onCancel();
        }
    }
}
