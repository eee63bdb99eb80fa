/*
 * Guards the native face detector behind one class-wide lock and an init flag. qkFaceDetectInit
 * loads a model through faceApi and sets the flag only on a zero result. Each detect call returns
 * null until then, and qkFaceDetectDestroy clears the flag before the native release. Detection is
 * forwarded to faceApi unchanged.
 */
package com.syronix.android;

import android.graphics.Bitmap;
import android.util.Log;

import com.syronix.android.util.FaceInfo;

public class FaceDetectApi {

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
     * Holds the ratio given to qkFaceDetectInit, and is -1 when not initialized; the detect
     * methods take ratio from their own arguments.
     */
    private static int mRatio = -1;

    /**
     * Copied once when this class initializes, so later writes to faceApi.bUseAlignment do not
     * show here.
     */
    public static boolean bUseAlignment = faceApi.bUseAlignment;

    /**
     * The frame format is fixed inside faceApi.faceDetectYUV; holding the class lock keeps a
     * concurrent destroy from running mid-call.
     */
    public static FaceInfo[] faceDetectYUV(byte[] data, int width, int height, int orientation) {
        synchronized (FaceDetectApi.class) {
            if (!init) {
                return null;
            }
            return faceApi.faceDetectYUV(data, width, height, orientation);
        }
    }

    public static FaceInfo[] faceDetectYUV(byte[] data, int width, int height, int orientation, int ratio) {
        synchronized (FaceDetectApi.class) {
            if (!init) {
                return null;
            }
            return faceApi.faceDetectData2(data, width, height, orientation, ratio, faceApi.FACE_PIXEL_FORMAT_NV21);
        }
    }

    public static FaceInfo[] faceDetectBitmap(Bitmap bitmap, int ratio, int orientation) {
        synchronized (FaceDetectApi.class) {
            if (!init) {
                return null;
            }
            return faceApi.faceDetectBitmap(bitmap, ratio, orientation);
        }
    }

    /**
     * Unlike the detect calls, this method and getVersion take no lock and work before init.
     */
    public static void setLogable(boolean enable) {
        faceApi.setLogable(enable);
    }

    public static String getVersion() {
        return faceApi.getVersion();
    }

    /**
     * qk implement version.
     */

    private static boolean init = false;

    public static int qkFaceDetectInit(String path, int confidence, int ratio) {
        synchronized (FaceDetectApi.class) {
            // A second init releases the previous native detector before loading again.
            if (init) {
                qkFaceDetectDestroy();
            }
            mRatio = ratio;
            Log.d("FaceDetectApi", "getVersion:" + getVersion() + ",mRatio:" + mRatio);
            int result = faceApi.faceDetectInit(path, confidence);
            // Any non-zero code leaves the flag false, so the detect calls keep returning null.
            init = result == 0;
            return result;
        }
    }

    public static void qkFaceDetectDestroy() {
        synchronized (FaceDetectApi.class) {
            if (!init) {
                return;
            }
            // The flag drops before the native release, within the same lock.
            init = false;
            mRatio = -1;
            faceApi.faceDetectDestroy();
        }
    }

    private static int faceDetectInit(String path, int confidence) {
        return faceApi.faceDetectInit(path, confidence);
    }

    private static void faceDetectDestroy() {
        faceApi.faceDetectDestroy();
    }
}
