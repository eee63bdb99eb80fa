package com.android.camera.ui;

/**
 * A point touched on the preview, in preview pixels from its top-left corner, with the size of
 * the preview it lies in.
 */
public class OverlayView {
    private final float x;
    private final float y;
    private final float maxX;
    private final float maxY;

    public OverlayView(float x, float y, float maxX, float maxY) {
        this.x = x;
        this.y = y;
        this.maxX = maxX;
        this.maxY = maxY;
    }
}
