/*
 * Holds tuning values as plain public fields that any caller may overwrite, set to fixed defaults
 * on construction.
 */
package com.arcsoft.common;

/**
 * This is the MF Param Data Entity
 */
public class MFParam {
    public int i32ToneLength;
    public int i32Brightness;
    public int i32Contrast;
    public int i32Intensity;
    public int i32YReprocIntensity;
    public int i32UVReprocIntensity;
    public int i32LightIntensity;
    public int i32Saturation;
    public int i32SharpenIntensity;
    public int i32SceneContrast;
    public int i32IsoValue;
    public boolean bIsHDRScene;
    public int i32SceneMode;
    public int i32IsoThres;

    public MFParam() {
        this.i32ToneLength = 20;
        // Brightness is the only default below zero, at -20.
        this.i32Brightness = -20;
        this.i32Contrast = 30;
        this.i32Intensity = 40;
        this.i32LightIntensity = 30;
        this.i32Saturation = 0;
        this.i32SharpenIntensity = 40;
        this.i32YReprocIntensity = 20;
        this.i32UVReprocIntensity = 20;
        this.i32SceneContrast = 20;

        // The ISO value and ISO threshold both start at 100, and the HDR flag starts false.
        this.i32IsoValue = 100;
        this.bIsHDRScene = false;
        // Stores SceneType's integer code, 1 for SCENE_NORMAL, rather than the enum;
        // SceneType.fromValue turns it back.
        this.i32SceneMode = SceneType.SCENE_NORMAL.getValue();
        this.i32IsoThres = 100;
    }
}
