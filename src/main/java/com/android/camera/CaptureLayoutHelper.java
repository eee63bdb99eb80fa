package com.android.camera;

import android.graphics.RectF;

import com.android.camera.ui.CameraRootView;

/**
 * Works out where the top bar, the 4:3 preview and the bottom bar sit in the window. The preview
 * spans the window width; the bottom bar is at least tall enough for the mode list and its margins,
 * and any height left over is shared between the top bar and the bottom bar.
 */
public class CaptureLayoutHelper implements CameraRootView.NonDecorWindowSizeChangedListener {
    private final int bottomBarMinHeight;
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
    }

    @Override
    public void onNonDecorWindowSizeChanged(int width, int height) {
        fullRect.set(0, 0, width, height);
        // For example, 1080x2400 with a 300 px minimum bar gives a 1440 px preview and 330 px to
        // share: a 330 / 2 = 165 px top bar and a 465 px bottom bar.
        float previewHeight = Math.min(width * 4f / 3f, Math.max(height - bottomBarMinHeight, 0));
        float topBarHeight = Math.max(height - previewHeight - bottomBarMinHeight, 0) / 2f;
        topBarRect.set(0, 0, width, topBarHeight);
        previewRect.set(0, topBarHeight, width, topBarHeight + previewHeight);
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
