/*
 * Holds per-run parameters passed to process(): a zoom factor plus a scale and distance for the
 * main and auxiliary inputs, all zero by default.
 */
package com.megvii.opticalZoomFusion;

/**
 * Run parameters for JiiganOpticalZoomFusion.
 */
public class WOZFusionRunParams {
    public float zoom_factor = 0.0f;
    public float main_scale = 0.0f;
    public float aux_scale = 0.0f;
    public float main_distance = 0;
    public float aux_distance = 0;
}
