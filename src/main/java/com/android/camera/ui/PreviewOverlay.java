package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent view over the preview that takes the touches on it. Every touch goes to the preview
 * touch listeners, then to the gesture and scale detectors and the touch listener that the
 * current module set. reset() drops the module's listeners.
 */
public class PreviewOverlay extends View {

    /** Hears every touch on the preview. */
    public interface PreviewOverlayListener {
        void onPreviewTouch(MotionEvent ev);
    }

    private final List<PreviewOverlayListener> touchListeners = new ArrayList<>();
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private View.OnTouchListener touchListener;

    public PreviewOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGestureListener(GestureDetector.OnGestureListener listener) {
        gestureDetector = listener == null ? null : new GestureDetector(getContext(), listener);
    }

    public void setScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        scaleGestureDetector = listener == null ? null : new ScaleGestureDetector(getContext(), listener);
    }

    public void setTouchListener(View.OnTouchListener listener) {
        touchListener = listener;
    }

    public void addOnPreviewTouchedListener(PreviewOverlayListener listener) {
        if (listener != null && !touchListeners.contains(listener)) {
            touchListeners.add(listener);
        }
    }

    public void removeOnPreviewTouchedListener(PreviewOverlayListener listener) {
        touchListeners.remove(listener);
    }

    /** Drops the gesture, scale and touch listeners of the module that set them. */
    public void reset() {
        gestureDetector = null;
        scaleGestureDetector = null;
        touchListener = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A copy, so a listener may remove itself while it is called.
        for (PreviewOverlayListener listener : new ArrayList<>(touchListeners)) {
            listener.onPreviewTouch(ev);
        }
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        if (scaleGestureDetector != null) {
            scaleGestureDetector.onTouchEvent(ev);
        }
        if (touchListener != null) {
            touchListener.onTouch(this, ev);
        }
        return true;
    }
}
