/*
 * Compile-time switch enabling model use for optical zoom fusion.
 */
package com.megvii.opticalZoomFusion;

public class ConfigConst {
    public static final boolean IS_USE_MODEL = true;
}
