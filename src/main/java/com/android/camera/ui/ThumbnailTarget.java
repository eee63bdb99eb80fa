package com.android.camera.ui;

/**
 * Where a picture flies to when it turns into the thumbnail.
 */
public interface ThumbnailTarget {
    /** The target's top left corner, in screen coordinates. */
    void setTargetLocation(int x, int y);
}
