/*
 * Holds a single refocus blur intensity, defaulting to 50.
 */
package com.arcsoft.common;

public class RefocusParam {
    /**
     * The blur intensity
     */
    public int i32BlurIntensity;


    public RefocusParam() {
        this.i32BlurIntensity = 50;
    }
}
