package com.android.camera.ui;

import android.graphics.Rect;

/**
 * A rectangle with a setter per edge, so an ObjectAnimator can move its edges by name ("left",
 * "top", "right", "bottom").
 */
public class Area {
    private final Rect rect;

    public Area(Rect rect) {
        this.rect = new Rect(rect);
    }

    public void setLeft(int left) {
        rect.left = left;
    }

    public void setTop(int top) {
        rect.top = top;
    }

    public void setRight(int right) {
        rect.right = right;
    }

    public void setBottom(int bottom) {
        rect.bottom = bottom;
    }

    public Rect toRect() {
        return new Rect(rect);
    }
}
