package com.arcsoft.common;

/**
 * This is the Face Information Data Entity
 */
public class FaceInfo {

    /**
     * The Face Number
     */
    public int i32FaceNum;
    /**
     * The face rects.
     */
    public FaceRect[] pFaceRect;
    /**
     * The face orients.
     */
    public int[] pFaceOrient;
}
