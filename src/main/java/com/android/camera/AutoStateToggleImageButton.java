/*
 * Extends the expandable toggle button with an extra last state whose image follows an outside
 * object. initMapObjects pairs each object with the image of the same index and records the
 * default object's index. setMapObject then picks the image for the current object, and
 * setImageByState reapplies that choice whenever it runs while the button is in the last state. An
 * object that is not found falls back to the default image. With no default either, the image the
 * parent chose stays.
 */
package com.android.camera;

import android.content.Context;
import android.util.AttributeSet;

public class AutoStateToggleImageButton extends ExpandMultiToggleImageButton {
    private int defaultIndex = -1;
    private int mapIndex = -1;
    private Object[] mapObjects;

    public AutoStateToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This is a linear search with equals, and null entries are skipped. It returns -1 for no
     * match, which callers treat as "use the default".
     */
    private int indexOfMapObject(Object mapObject) {
        for (int i = 0; i < this.mapObjects.length; i++) {
            Object cur = this.mapObjects[i];
            if (cur != null && cur.equals(mapObject)) {
                return i;
            }
        }
        return -1;
    }

    // True when the button is in its extra last state, which shows the image of the mapped object.
    private boolean hasMapObjects() {
        return this.mapObjects != null && getState() == this.mapObjects.length;
    }

    @Override
    protected void setImageByState(int state) {
        super.setImageByState(state);
        if (hasMapObjects()) {
            int index = this.mapIndex;
            if (index < 0) {
                index = this.defaultIndex;
            }
            if (index >= 0) {
                setImageResource(getImageIds()[index]);
            }
        }
    }

    public void setMapObject(Object mapObject) {
        int pos;
        // A lookup miss is stored as -1 in mapIndex, so later setImageByState calls fall back to
        // the default too.
        if (this.mapObjects != null && hasMapObjects()) {
            int index = indexOfMapObject(mapObject);
            this.mapIndex = index;
            if (index >= 0) {
                pos = this.mapIndex;
            } else if (this.defaultIndex >= 0) {
                pos = this.defaultIndex;
            } else {
                return;
            }
            setImageResource(getImageIds()[pos]);
        }
    }

    public void initMapObjects(Object[] mapObjects, Object defaultMapObject) {
        int[] imageIds = getImageIds();
        if (imageIds != null) {
            // There must be exactly one object fewer than images. For example, four image ids need
            // three objects, and any other count clears the mapping.
            if (mapObjects == null || mapObjects.length != imageIds.length - 1) {
                this.mapObjects = null;
                this.defaultIndex = -1;
                return;
            }
            this.mapObjects = mapObjects;
            this.defaultIndex = indexOfMapObject(defaultMapObject);
            if (hasMapObjects() && this.defaultIndex >= 0) {
                setImageResource(imageIds[this.defaultIndex]);
            }
        }
    }
}
