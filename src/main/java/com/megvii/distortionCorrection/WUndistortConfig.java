/*
 * Mutable carrier passed to native setup: tuning bytes, their count, and a model path.
 */
package com.megvii.distortionCorrection;

/**
 * 畸变校正外部相关配置
 */
public class WUndistortConfig {
    public byte[] tuning_data = null;
    public int tuning_data_length = 0;
    public String model_path = null;

    public WUndistortConfig() {
    }
}
