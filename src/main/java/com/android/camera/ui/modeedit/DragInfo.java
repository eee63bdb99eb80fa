package com.android.camera.ui.modeedit;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * The mode item being dragged: its mode index, the container it came from, its bounds in its own
 * coordinates and the touch point within them.
 */
public class DragInfo {
    public final int modeIndex;
    public final ModuleMode moduleMode;
    public final Rect bounds;
    public final PointF touchPoint;

    public DragInfo(int modeIndex, ModuleMode moduleMode, Rect bounds, PointF touchPoint) {
        this.modeIndex = modeIndex;
        this.moduleMode = moduleMode;
        this.bounds = bounds;
        this.touchPoint = touchPoint;
    }
}
