/*
 * Draws the camera's AF regions as half-transparent green rectangles over the preview.
 * setAfRoiRect and clearRois replace the region array under a lock and invalidate. setPreviewRect
 * records the preview bounds and rebuilds the transform through CameraUtil.computeMatrix. onDraw
 * copies the regions into RectF objects under the lock, maps each through the transform, and
 * shifts it by the preview's top-left corner.
 */
package com.android.camera.ui.debug;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.camera.util.CameraUtil;

/**
 * Displays the ROI region corresponding to Camera2 metadata.
 */
public class RoiGraphView extends View {
    private final Object lock = new Object();
    private final RectF previewRect = new RectF();
    private final Matrix transform = new Matrix();
    private final Paint roiPaint;
    private Rect[] rois;

    public RoiGraphView(Context context, AttributeSet attr) {
        super(context, attr);
        roiPaint = new Paint();
        roiPaint.setColor(Color.GREEN);
        roiPaint.setStyle(Paint.Style.FILL);
        // The alpha is set after the color because setColor also replaces the alpha, and GREEN is
        // opaque.
        roiPaint.setAlpha(128);
    }

    public void clearRois() {
        synchronized (lock) {
            rois = null;
        }
        invalidate();
    }

    public void setPreviewRect(RectF previewRect) {
        this.previewRect.set(previewRect);
        // The preview size is truncated to int for the matrix. The preview's offset is applied
        // separately in onDraw, so the matrix only maps into preview-local coordinates.
        int width = (int) previewRect.width();
        int height = (int) previewRect.height();
        CameraUtil.computeMatrix(transform, false, 0, width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Copies are made inside the lock so the array can be replaced while mapping runs. Because
        // mapRect works in place, the copies also keep the caller's Rects unchanged.
        List<RectF> rectList = new ArrayList<>();
        synchronized (lock) {
            // Returning here releases the lock; with no regions set, the view draws nothing.
            if (rois == null) {
                return;
            }
            for (int i = 0; i < rois.length; i++) {
                rectList.add(new RectF(rois[i]));
            }
        }
        if (rectList.size() > 0) {
            for (int i = 0; i < rectList.size(); i++) {
                RectF rect = rectList.get(i);
                transform.mapRect(rect);
                rect.offset(previewRect.left, previewRect.top);
                canvas.drawRect(rect, roiPaint);
            }
        }
    }

    /**
     * The array is held by reference, and null clears the overlay just as clearRois does.
     */
    public void setAfRoiRect(Rect[] rois) {
        synchronized (lock) {
            this.rois = rois;
        }
        invalidate();
    }
}
