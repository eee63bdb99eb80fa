/*
 * Holds the engine setup input: tuning bytes, a calibration blob and the model directory, all null
 * by default.
 */
package com.megvii.opticalZoomFusion;

/**
 * Configuration for JiiganOpticalZoomFusion.
 */
public class WOZFusionConfig {
    public byte[] tuning_data = null;
    public WCalibDataBlob calibDataBlob = null;
    public String model_path = null;
}
