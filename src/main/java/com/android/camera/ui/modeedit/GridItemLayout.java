/*
 * Records where the latest ACTION_DOWN landed, in this view's coordinates, before touch dispatch
 * goes on as usual. getDownPoint returns that same live PointF.
 */
package com.android.camera.ui.modeedit;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class GridItemLayout extends LinearLayout {
    private PointF downPoint = new PointF();

    public GridItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The point is overwritten in place on each press, so any reference a caller holds
            // changes too.
            downPoint.set(event.getX(), event.getY());
        }
        return super.dispatchTouchEvent(event);
    }

    public PointF getDownPoint() {
        return downPoint;
    }
}
