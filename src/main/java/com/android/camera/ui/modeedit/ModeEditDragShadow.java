package com.android.camera.ui.modeedit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;

import common.Releasable;

/**
 * Drag shadow of a mode item: a snapshot of the item, enlarged by the given scale, centred in a
 * square of iconSize times the scale. Two shadows of one drag share the touch anchor, so the item
 * does not jump under the finger when the shadow is swapped.
 */
public class ModeEditDragShadow extends View.DragShadowBuilder implements Releasable {
    private Bitmap snapshot;
    private final int shadowSize;
    private final float scale;
    private final Point offset;

    /**
     * @param touchPointRatio where the finger is, as a fraction of the item's width and height
     * @param offset the touch anchor of another shadow of the same drag, or an empty point to work
     *     it out from touchPointRatio
     */
    public ModeEditDragShadow(View view, int iconSize, boolean main, PointF touchPointRatio,
            Point offset, float scale) {
        super(view);
        this.scale = scale;
        shadowSize = (int) (iconSize * scale);
        snapshot = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(snapshot));
        if (offset.x == 0 && offset.y == 0) {
            // The finger keeps its place on the enlarged item: a touch at the item's centre
            // anchors at the shadow's centre.
            float left = (shadowSize - snapshot.getWidth() * scale) / 2f;
            float top = (shadowSize - snapshot.getHeight() * scale) / 2f;
            this.offset = new Point((int) (left + touchPointRatio.x * snapshot.getWidth() * scale),
                    (int) (top + touchPointRatio.y * snapshot.getHeight() * scale));
        } else {
            this.offset = new Point(offset);
        }
    }

    public Point getOffset() {
        return new Point(offset);
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        outShadowSize.set(shadowSize, shadowSize);
        outShadowTouchPoint.set(offset.x, offset.y);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        if (snapshot == null) {
            return;
        }
        canvas.save();
        canvas.translate((shadowSize - snapshot.getWidth() * scale) / 2f,
                (shadowSize - snapshot.getHeight() * scale) / 2f);
        canvas.scale(scale, scale);
        canvas.drawBitmap(snapshot, 0, 0, null);
        canvas.restore();
    }

    @Override
    public void close() {
        if (snapshot != null) {
            snapshot.recycle();
            snapshot = null;
        }
    }
}
