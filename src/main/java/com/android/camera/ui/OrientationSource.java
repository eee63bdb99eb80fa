package com.android.camera.ui;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.TextureView;
import android.view.View;

/**
 * What the app UI asks of the module that owns the preview: the preview texture's callbacks, the
 * gesture and touch listeners for the preview overlay, and the preview's layout changes.
 */
public interface OrientationSource extends TextureView.SurfaceTextureListener {

    /** Hears the preview area move or resize. */
    interface LayoutListener {
        void onPreviewRectChanged(RectF previewRect);
    }

    /** Hears the preview's aspect ratio change. */
    interface SizeListener {
        void onAspectRatioChanged(float aspectRatio);
    }

    /** The gesture listener for the preview overlay, or null to keep the one bound before. */
    GestureDetector.OnGestureListener getGestureListener();

    /** The touch listener for the preview overlay, or null to keep the one bound before. */
    View.OnTouchListener getTouchListener();

    /** Whether the app UI adjusts the preview transform itself on each layout. */
    boolean shouldAutoAdjustTransform();

    void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom);

    /** The display turned by 180 degrees, which brings no new layout. */
    void onPreviewFlipped();
}
