package com.syronix.eyeblink;

/**
 * Stand-in for the vendor's eye blink classifier on NV21 eye boxes: no closed eye is found (0).
 */
public class EyeBlinkNative {
    public static int predictEyeFromNV21(byte[] nv21, int width, int height, int leftEyeLeft, int leftEyeTop,
                                         int leftEyeRight, int leftEyeBottom, int rightEyeLeft, int rightEyeTop,
                                         int rightEyeRight, int rightEyeBottom) {
        return 0;
    }
}
