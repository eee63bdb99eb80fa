/*
 * Holds denoise and tone settings as public fields that callers may overwrite after construction,
 * which sets each level to a midpoint of 50.
 */
package com.arcsoft.common;

/**
 * This is the SF Param Data Entity
 */
public class SFParam {
    /**
     * Holds DenoiseType's integer code rather than the enum, so DenoiseType.fromValue converts it
     * back.
     */
    public int i32DenoiseType;
    public int i32LuminDenoiseLevel;
    public int i32ColorDenoiseLevel;
    public int i32SharpLevel;
    public int i32RingDenoiseLevel;
    public boolean isUseAutoEst;
    public int i32ToneLength;
    public int i32ToneSaturation;
    public int i32ToneContrast;
    public int i32IsoValue;
    public int i32SceneMode;


    public SFParam() {
        /*0：Quality First*/
        this.i32DenoiseType = DenoiseType.QUALITY_FIRST.getValue();

        /*亮度降噪强度*/
        this.i32LuminDenoiseLevel = 50;
        /*色度降噪强度*/
        this.i32ColorDenoiseLevel = 50;
        /*清晰保持程度*/
        this.i32SharpLevel = 50;
        /*降噪环差保护程度*/
        this.i32RingDenoiseLevel = 50;
        /*自动评估参数*/
        this.isUseAutoEst = true;
        /*调整亮度、默认50*/
        this.i32ToneLength = 50;
        /*调整饱和度、默认50*/
        this.i32ToneSaturation = 50;
        /*调整对比度、默认50*/
        this.i32ToneContrast = 50;

        /*当前iso值*/
        this.i32IsoValue = 100;
        // Starts at SCENE_UNKNOWN, code 0, whereas MFParam starts at SCENE_NORMAL.
        this.i32SceneMode = SceneType.SCENE_UNKNOWN.getValue();
    }
}
