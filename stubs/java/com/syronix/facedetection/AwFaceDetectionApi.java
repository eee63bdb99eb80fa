package com.syronix.facedetection;

import com.syronix.android.util.FaceInfo;

/**
 * Stand-in for the vendor's picture face detector: set-up succeeds (0) and no face is found.
 */
public class AwFaceDetectionApi {
    public static int init(String modelPath) {
        return 0;
    }

    public static FaceInfo[] detectPicData(byte[] data, int width, int height, int format, int orientation,
                                           int maxFaces, int mode, float threshold) {
        return new FaceInfo[0];
    }

    public static void destroy() {
    }
}
