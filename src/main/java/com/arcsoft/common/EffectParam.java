package com.arcsoft.common;

/**
 * This is the Effect Param Data Entity
 */

public class EffectParam {
    /**
     * The mask degree
     */
    public int i32MaskDegree;
    /**
     * The blur intensity
     */
    public int i32BlurIntensity;
    /**
     * The contrast degree
     */
    public int i32Contrast;
    /**
     * The Saturation degree
     */
    public int i32Saturation;
    /**
     * The Sharpness degree
     */
    public int i32Sharpness;

    /**
     * Only the blur intensity has a nonzero default, which is 50. Mask, contrast, saturation and
     * sharpness start at 0.
     */
    public EffectParam() {

        this.i32MaskDegree = 0;
        this.i32BlurIntensity = 50;
        this.i32Contrast = 0;
        this.i32Saturation = 0;
        this.i32Sharpness = 0;
    }
}
