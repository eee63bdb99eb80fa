/*
 * Declares the JNI entry points of the native face detection library, which the static block loads
 * when the class first initializes, plus the format, rotation and resize codes for callers. Only
 * faceDetectYUV has a Java body: it fixes the pixel format and forwards to faceDetectData.
 */
package com.syronix.android;

import android.graphics.Bitmap;

import com.syronix.android.util.FaceInfo;

public class faceApi {

    public static final int RESIZE_160 = 0;
    public static final int RESIZE_320 = 1;
    public static final int RESIZE_480 = 2;
    public static final int RESIZE_640 = 3;
    public static final int RESIZE_1280 = 4;

    public static final int FACE_UP = 0;
    public static final int FACE_RIGHT = 1;
    public static final int FACE_DOWN = 2;
    public static final int FACE_LEFT = 3;

    public static final int FACE_PIXEL_FORMAT_YUV420P = 1;
    public static final int FACE_PIXEL_FORMAT_YUVI420 = 2;
    public static final int FACE_PIXEL_FORMAT_NV21 = 4;
    public static final int FACE_PIXEL_FORMAT_RGBA8888 = 8;


    /**
     * Package-private default, read once by FaceDetectApi when that class initializes.
     */
    static boolean bUseAlignment = true;

    public static FaceInfo[] faceDetectYUV(byte[] data, int width, int height,
                                              int orientation) {
        // The literal 4 equals FACE_PIXEL_FORMAT_NV21, so this path always treats data as NV21.
        return faceDetectData(data, width, height, orientation, 4);
    }


    public static native void setLogable(boolean enable);

    public static native String getVersion();

    public static native int faceDetectInit(String path, int confidence);
    public static native void faceDetectDestroy();
    static native FaceInfo[] faceDetectData(byte[] data, int width,
                                                    int height, int orientation, int format);

    static native FaceInfo[] faceDetectData2(byte[] data, int width, int height,
                                                    int orientation, int ratio, int format);

    public static native FaceInfo[] faceDetectBitmap(Bitmap bitmap, int ratio, int orientation);

    public static native int setFaceAttr(String attr,int type,boolean val);

    static {
        // If the library cannot be found, UnsatisfiedLinkError is thrown during class
        // initialization, before any native method can run.
        System.loadLibrary("aw_jni_facedetect");
    }

}
