/*
 * Holds a lux-index range, defaulting to 300 to 320, printed as "[min, max]".
 */
package com.arcsoft.common;

public class AiPortraitParam {
    public int maxLuxIndex;
    public int minLuxIndex;

    public AiPortraitParam() {
        this.maxLuxIndex = 320;
        this.minLuxIndex = 300;
    }

    @Override
    public String toString() {
        return "[" + this.minLuxIndex + ", " + this.maxLuxIndex + "]";
    }
}
