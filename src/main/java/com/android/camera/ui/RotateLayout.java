package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds one child and turns it to the set orientation. At 90 and 270 degrees the child is measured
 * with width and height swapped, so it fills this layout once turned.
 */
public class RotateLayout extends ViewGroup {
    protected View content;
    private int orientation;

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = getChildAt(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean swapped = orientation == 90 || orientation == 270;
        if (swapped) {
            measureChild(content, heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(content.getMeasuredHeight(), content.getMeasuredWidth());
        } else {
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(content.getMeasuredWidth(), content.getMeasuredHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        content.layout(0, 0, width, height);
        // Turns the child about its centre, then moves that centre onto this layout's centre.
        content.setPivotX(width / 2f);
        content.setPivotY(height / 2f);
        content.setTranslationX(((r - l) - width) / 2f);
        content.setTranslationY(((b - t) - height) / 2f);
        content.setRotation(-orientation);
    }

    public void setOrientation(int orientation, boolean animation) {
        // Folds any angle into 0..359, e.g. -90 becomes 270.
        orientation = (orientation % 360 + 360) % 360;
        if (this.orientation == orientation) {
            return;
        }
        this.orientation = orientation;
        requestLayout();
    }
}
