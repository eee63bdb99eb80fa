package com.arcsoft.common;

/**
 * This is the Camera Image Param Data Entity for Original Camera Image Param
 */

public class CameraImageParam {
    public int i32MainHeight_CropNoScale;
    public int i32MainWidth_CropNoScale;
    public int i32AuxHeight_CropNoScale;
    public int i32AuxWidth_CropNoScale;
    public int i32ImageDegree;

    public CameraImageParam() {

        // All crop sizes and the degree start at 0. Nothing here derives them from an image.
        this.i32MainHeight_CropNoScale = 0;
        this.i32MainWidth_CropNoScale = 0;
        this.i32AuxHeight_CropNoScale = 0;
        this.i32AuxWidth_CropNoScale = 0;
        this.i32ImageDegree = 0;
    }
}
