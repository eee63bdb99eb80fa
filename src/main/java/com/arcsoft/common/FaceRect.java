package com.arcsoft.common;

/**
 * This is the Face Rect Data Entity: one face box in image pixels
 */
public class FaceRect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    @Override
    public String toString() {
        return "FaceRect(" + left + ", " + top + " - " + right + ", " + bottom + ")";
    }
}
