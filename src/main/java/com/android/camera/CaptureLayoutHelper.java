package com.android.camera;

import android.graphics.RectF;

import com.android.camera.ui.CameraRootView;

/**
 * Works out where the top bar, the 4:3 preview and the bottom bar sit in the window. The preview
 * spans the window width from its top, where the module's transform (TransformCalculator) draws
 * it; the top bar, as tall as the mode list, lies over the preview's top; the bottom bar takes the
 * rest, at least tall enough for the mode list and its margins.
 */
public class CaptureLayoutHelper implements CameraRootView.NonDecorWindowSizeChangedListener {
    private final int bottomBarMinHeight;
    private final int topBarHeight;
    private final RectF fullRect = new RectF();
    private final RectF topBarRect = new RectF();
    private final RectF previewRect = new RectF();
    private final RectF bottomBarRect = new RectF();
    private int rotation;
    private boolean flipped;

    public CaptureLayoutHelper(int bottomBarMarginBottom, int modeListHeight, int modeListMarginH,
            int moreButtonMarginTop, int screenConfig) {
        // modeListMarginH and screenConfig give horizontal room only, which the vertical split
        // does not need.
        bottomBarMinHeight = bottomBarMarginBottom + modeListHeight + moreButtonMarginTop;
        topBarHeight = modeListHeight;
    }

    @Override
    public void onNonDecorWindowSizeChanged(int width, int height) {
        fullRect.set(0, 0, width, height);
        // For example, 1080x2400 with a 192 px minimum bar gives a 1440 px preview and a 960 px
        // bottom bar.
        float previewHeight = Math.min(width * 4f / 3f, Math.max(height - bottomBarMinHeight, 0));
        topBarRect.set(0, 0, width, Math.min(topBarHeight, previewHeight));
        previewRect.set(0, 0, width, previewHeight);
        bottomBarRect.set(0, previewRect.bottom, width, height);
    }

    public RectF getFullRect() {
        return new RectF(fullRect);
    }

    public RectF getTopBarRect() {
        return new RectF(topBarRect);
    }

    public RectF getPreviewRect() {
        return new RectF(previewRect);
    }

    public RectF getBottomBarRect() {
        return new RectF(bottomBarRect);
    }

    /** Height of the bottom bar, measured up from the bottom of the window. */
    public int getOffset() {
        return (int) bottomBarRect.height();
    }

    public void setOrientation(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    /** Whether the preview fills the whole window, under the top bar. */
    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }
}
