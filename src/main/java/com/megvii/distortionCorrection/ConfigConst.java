/*
 * Compile-time switches for distortion correction: face data use and model use, both enabled.
 */
package com.megvii.distortionCorrection;

/**
 * 配置常量
 *
 */
public class ConfigConst {
    public static final boolean IS_USE_FACE_DATA = true;
    public static final boolean IS_USE_MODEL = true;
}
