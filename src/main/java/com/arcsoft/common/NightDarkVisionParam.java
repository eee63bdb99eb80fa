/*
 * Holds a night lux-index range, defaulting to 480 to 500, with a labelled toString.
 */
package com.arcsoft.common;

public class NightDarkVisionParam {
    public int maxLuxIndex;
    public int minLuxIndex;

    public NightDarkVisionParam() {
        this.maxLuxIndex = 500;
        this.minLuxIndex = 480;
    }

    @Override
    public String toString() {
        return "night_dark_vision_threshold [" + this.minLuxIndex + ", " + this.maxLuxIndex + "]";
    }
}
