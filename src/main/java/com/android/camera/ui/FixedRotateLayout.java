package com.android.camera.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.camera.util.CameraUtil;

/**
 * The layout follows the display orientation, while SelectionListener children of the first child receive
 * their orientation explicitly.
 */
public class FixedRotateLayout extends RotateLayout {

    private int mOrientation = -1;

    public FixedRotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected int getRotatableOrientation() {
        return mOrientation;
    }

    @Override
    public void setOrientation(int orientation, boolean animation) {
        mOrientation = orientation;
        // The first child must be a ViewGroup. super is not called, so only the children are
        // updated here.
        ViewGroup group = (ViewGroup) getChildAt(0);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof SelectionListener) {
                ((SelectionListener) child).onItemSelected(orientation, animation);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // re-apply current orientation for new non-owing orientation
        int newOrientation = CameraUtil.getDisplayRotation();
        super.setOrientation(newOrientation, false);

        // When no orientation was set, children counter-rotate by the display
        // orientation; a display orientation of 90 gives -90.
        int contentOrientation = mOrientation >= 0 ? mOrientation : -newOrientation;
        ViewGroup group = (ViewGroup) content;

        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof SelectionListener) {
                ((SelectionListener) child)
                        .onItemSelected(contentOrientation, false);
            }
        }
    }
}
