package com.android.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.TextureView;
import android.view.View;

import com.android.camera.ui.OrientationSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of where the preview is drawn inside its TextureView and tells the views laid out
 * over the preview when that area moves or changes its aspect ratio. In auto-adjust mode it fits
 * the preview into the preview rectangle of the capture layout on every layout itself; otherwise
 * the module hands in the transform.
 */
public class TextureViewHelper implements View.OnLayoutChangeListener {
    private final TextureView preview;
    private final CaptureLayoutHelper captureLayoutHelper;
    private final List<OrientationSource.LayoutListener> previewAreaListeners = new ArrayList<>();
    private final List<OrientationSource.SizeListener> aspectRatioListeners = new ArrayList<>();
    private final RectF previewArea = new RectF();
    private View.OnLayoutChangeListener layoutListener;
    private boolean autoAdjustTransform = true;
    private float aspectRatio;

    public TextureViewHelper(TextureView preview, CaptureLayoutHelper captureLayoutHelper) {
        this.preview = preview;
        this.captureLayoutHelper = captureLayoutHelper;
        preview.addOnLayoutChangeListener(this);
    }

    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        preview.setSurfaceTextureListener(listener);
    }

    /** The listener hears every layout change of the preview, after the preview area is updated. */
    public void setOnLayoutChangeListener(View.OnLayoutChangeListener listener) {
        layoutListener = listener;
    }

    public void setAutoAdjustTransform(boolean enabled) {
        autoAdjustTransform = enabled;
    }

    /** A new listener hears the current area at once when there is one. */
    public void addPreviewAreaSizeChangedListener(OrientationSource.LayoutListener listener) {
        if (listener != null && !previewAreaListeners.contains(listener)) {
            previewAreaListeners.add(listener);
            if (!previewArea.isEmpty()) {
                listener.onPreviewRectChanged(new RectF(previewArea));
            }
        }
    }

    public void removePreviewAreaSizeChangedListener(OrientationSource.LayoutListener listener) {
        previewAreaListeners.remove(listener);
    }

    public void addAspectRatioChangedListener(OrientationSource.SizeListener listener) {
        if (listener != null && !aspectRatioListeners.contains(listener)) {
            aspectRatioListeners.add(listener);
        }
    }

    /** Draws the preview through the transform and updates the preview area to where it lands. */
    public void updateTransform(Matrix matrix) {
        preview.setTransform(matrix);
        RectF area = new RectF(0, 0, preview.getWidth(), preview.getHeight());
        matrix.mapRect(area);
        area.offset(preview.getLeft(), preview.getTop());
        setPreviewArea(area);
    }

    public RectF getPreviewArea() {
        return new RectF(previewArea);
    }

    /**
     * The preview as shown, scaled down by the given factor (1 for full size), or null when the
     * preview has no frame yet.
     */
    public Bitmap getPreviewBitmap(int downSample) {
        // The view's whole content is shown stretched over the preview area (its transform).
        RectF shown = previewArea.isEmpty() ? new RectF(0, 0, preview.getWidth(), preview.getHeight()) : previewArea;
        int width = (int) shown.width() / Math.max(downSample, 1);
        int height = (int) shown.height() / Math.max(downSample, 1);
        if (!preview.isAvailable() || width <= 0 || height <= 0) {
            return null;
        }
        return preview.getBitmap(width, height);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        if (autoAdjustTransform && right > left && bottom > top) {
            // The whole view is mapped onto the preview rectangle of the capture layout.
            RectF target = captureLayoutHelper.getPreviewRect();
            if (target.isEmpty()) {
                target = new RectF(left, top, right, bottom);
            }
            target.offset(-left, -top);
            Matrix matrix = new Matrix();
            matrix.setRectToRect(new RectF(0, 0, right - left, bottom - top), target, Matrix.ScaleToFit.FILL);
            updateTransform(matrix);
        }
        if (layoutListener != null) {
            layoutListener.onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        }
    }

    private void setPreviewArea(RectF area) {
        if (area.equals(previewArea)) {
            return;
        }
        previewArea.set(area);
        for (OrientationSource.LayoutListener listener : new ArrayList<>(previewAreaListeners)) {
            listener.onPreviewRectChanged(new RectF(previewArea));
        }
        float shorter = Math.min(area.width(), area.height());
        float ratio = shorter <= 0 ? 0 : Math.max(area.width(), area.height()) / shorter;
        if (ratio != aspectRatio) {
            aspectRatio = ratio;
            for (OrientationSource.SizeListener listener : new ArrayList<>(aspectRatioListeners)) {
                listener.onAspectRatioChanged(aspectRatio);
            }
        }
    }
}
