/*
 * A plain mutable holder of the portrait parameters written to a bokeh photo's XMP, filled through
 * setters and read back through getters. Nothing is checked or converted, so each getter returns
 * what the last setter stored, or the field default of 0 or 0f when nothing was set.
 */
package app.xmp;

import java.util.HashMap;

/**
 * The portrait parameters written to a bokeh photo's XMP: blur, focus, the crop around the face
 * and the sensor values of the capture.
 */
public class XmpParams {
    private int blurLevel;
    private float focusDistance;
    private float focusDepth;
    private int cropLeft;
    private int cropTop;
    private int cropWidth;
    private int cropHeight;
    /**
     * Starts as an empty map, not null. setSensorValue stores the given map itself, so the caller
     * and this object share it, and a null passed in makes getSensorValue return null.
     */
    private HashMap<Integer, Object> sensorValue = new HashMap<>();

    public void setBlurLevel(int blurLevel) {
        this.blurLevel = blurLevel;
    }

    public void setFocusDistance(float focusDistance) {
        this.focusDistance = focusDistance;
    }

    public void setFocusDepth(float focusDepth) {
        this.focusDepth = focusDepth;
    }

    public void setCropLeft(int cropLeft) {
        this.cropLeft = cropLeft;
    }

    public void setCropTop(int cropTop) {
        this.cropTop = cropTop;
    }

    public void setCropWidth(int cropWidth) {
        this.cropWidth = cropWidth;
    }

    public void setCropHeight(int cropHeight) {
        this.cropHeight = cropHeight;
    }

    public void setSensorValue(HashMap<Integer, Object> sensorValue) {
        this.sensorValue = sensorValue;
    }

    public int getBlurLevel() {
        return blurLevel;
    }

    public float getFocusDistance() {
        return focusDistance;
    }

    public float getFocusDepth() {
        return focusDepth;
    }

    public int getCropLeft() {
        return cropLeft;
    }

    public int getCropTop() {
        return cropTop;
    }

    public int getCropWidth() {
        return cropWidth;
    }

    public int getCropHeight() {
        return cropHeight;
    }

    public HashMap<Integer, Object> getSensorValue() {
        return sensorValue;
    }
}
