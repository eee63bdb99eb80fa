package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The overlay that sits on the thumbnail for the gallery transition. It follows the thumbnail's
 * place on the screen and turns with the device.
 */
public class ThumbnailOverlay extends RotateImageView implements ThumbnailTarget {
    public ThumbnailOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTargetLocation(int x, int y) {
        // The location is on the screen; the overlay is placed in its parent's coordinates.
        int[] parentLocation = new int[2];
        View parent = (View) getParent();
        if (parent != null) {
            parent.getLocationOnScreen(parentLocation);
        }
        setX(x - parentLocation[0]);
        setY(y - parentLocation[1]);
    }
}
