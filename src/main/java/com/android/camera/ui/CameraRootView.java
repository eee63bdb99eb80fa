package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The root of the camera UI. It reports its size, the window area left over by the system bars,
 * to one listener on every size change.
 */
public class CameraRootView extends FrameLayout {

    /** Hears the size of the window area the app may draw in. */
    public interface NonDecorWindowSizeChangedListener {
        void onNonDecorWindowSizeChanged(int width, int height);
    }

    private NonDecorWindowSizeChangedListener sizeListener;

    public CameraRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A listener set after the first layout is told the current size at once.
     */
    public void setNonDecorWindowSizeChangedListener(NonDecorWindowSizeChangedListener listener) {
        sizeListener = listener;
        if (listener != null && getWidth() > 0 && getHeight() > 0) {
            listener.onNonDecorWindowSizeChanged(getWidth(), getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeListener != null) {
            sizeListener.onNonDecorWindowSizeChanged(w, h);
        }
    }

    /** Drops the listener and the child views when the UI is torn down. */
    public void recycle() {
        sizeListener = null;
        removeAllViews();
    }
}
