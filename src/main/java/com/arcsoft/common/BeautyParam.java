package com.arcsoft.common;

/*
 * This is the param for Beauty Data Entity
 */
public class BeautyParam {
    public final static int BLUR_LEVEL_FACTOR = 10;
    /*
     * The beauty level
     */
    public int beautyLevel;
    /*
     * The Skin Tone Brightness
     */
    public int i32AutoSkinToneBright;
    /*
     * The Skin Soften balance
     */
    public int i32SkinSoften;
    /*
     * The brightness of eye
     */
    public int i32EyeBright;
    /*
     * The Deblemish parameter balance
     */
    public int i32Deblemish;
    /*
     * The blur strength aperture
     */
    public int iBlurStrength;
    /*
     * The original blur strength aperture
     */
    public int iOriginalBlurStrength;
    /*
     * The image contrast
     */
    public int i32Contrast;
    /*
     * The image saturation
     */
    public int i32Saturation;
    /*
     * The image sharpness
     */
    public int i32Sharpness;
    /**
     * the image orientation
     */
    public int imgOri;
    /**
     * The Force Detect Face Info parameter
     */
    public FaceInfo pFaceInfo;
    public boolean bForceLibFaceDetection;

    public BeautyParam() {
        pFaceInfo = null;
        beautyLevel = 0;
        // Retouch and blur strengths default to 50. Contrast, saturation, sharpness, orientation
        // and beautyLevel default to 0.
        i32AutoSkinToneBright = 50;
        i32SkinSoften = 50;
        i32EyeBright = 50;
        i32Deblemish = 50;
        iBlurStrength = 50;
        // Starts equal to iBlurStrength.
        iOriginalBlurStrength = 50;
        i32Contrast = 0;
        i32Saturation = 0;
        i32Sharpness = 0;
        imgOri = 0;
        // No face info is given and library face detection is not forced by default.
        bForceLibFaceDetection = false;
    }
}
