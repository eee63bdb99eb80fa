/*
 * Tuning values passed to process, each starting at its default.
 */
package com.arcsoft.supernight;

public class SNParam {
    public int i32CurveBrightness = 50;
    public int i32CurveContrast = 0;
    public int i32Sharpness = 50;
    public float fTotalGain = 0;
}
