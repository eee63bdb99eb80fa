/*
 * Wraps a native single-camera portrait engine that is driven by single-frame parameters. Each
 * method checks a static support flag, set once when the library loads, before forwarding to
 * native code. It has no addInputImage step. Each process call supplies its own gap offsets and
 * preview size along with the input and output buffers.
 */
package com.arcsoft.singlecamportrait;

import android.util.Log;

import app.arcsoft.ArcsoftLibraryLoader;

import com.arcsoft.common.BeautyParam;
import com.arcsoft.common.SFParam;

public class ArcsoftSingleCamPortrait {

    private static final String TAG = "ArcsoftSingleCamPortrait_JAVA";
    /**
     * Static and set only after a successful load and nativeInit, so a failed load disables every
     * instance.
     */
    private static boolean mIsSupported;

    public static final int MODE_PREVIEW = 1;
    public static final int MODE_CAPTURE = 2;

    public static final int CAMERA_FRONT = 1;
    public static final int CAMERA_BACK = 0;

    public static final int MAX_FACE_NUM = 10;

    static {
        // Catching link and general exceptions keeps class initialization from failing; the flag
        // then stays false.
        try {
            if (ArcsoftLibraryLoader.loadForType(ArcsoftLibraryLoader.TYPE_SINGLECAM)) {
                System.loadLibrary("jni_singlecam_bokeh");
                nativeInit();
                mIsSupported = true;
            }
            Log.d(TAG, "loadLibrary jni_singlecam_bokeh OK");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "loadLibrary Fail = " + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "loadLibrary Exception = " + e.toString());
        }
    }

    public static boolean isSupported(){
        return mIsSupported;
    }
    private long mNativeContext;
    private static native void nativeInit();

    /**
     * Returns without native setup when unsupported, and throws a RuntimeException when
     * nativeSetup fails on a supported device.
     */
    public ArcsoftSingleCamPortrait(int nPreviewWidth, int nPreviewHeight) {
        if (!mIsSupported)
            return;
        if (!nativeSetup(nPreviewWidth, nPreviewHeight)) {
            throw new RuntimeException("ArcsoftSingleCamPortrait Native Engine initial fail.");
        }
    }

    private native boolean nativeSetup(int nPreviewWidth, int nPreviewHeight);

    private native void nativeFinalize();

    private native String nativeGetVersion();

    private native boolean nativeSetSpotType(int centerX);

    private native boolean nativeProcess(int gapX, int gapY, int previewWidth, int previewHeight,
            byte[] yuv, byte[] yuvOut, BeautyParam beautyParam, SFParam sfParam);

    public boolean setSpotType(int centerX) {
        if (!mIsSupported)
            return false;
        return nativeSetSpotType(centerX);
    }

    public String getVersion() {
        if (!mIsSupported)
            return null;
        return nativeGetVersion();
    }

    /**
     * Forwards to nativeFinalize only when supported; otherwise there is no native engine to
     * release.
     */
    public void release() {
        if (!mIsSupported)
            return;
        nativeFinalize();
    }

    /**
     * Preview width and height are given again on every call, alongside gapX and gapY, separately
     * from the size passed to the constructor. When unsupported it returns false and leaves yuvOut
     * untouched.
     */
    public boolean process(int gapX, int gapY, int previewWidth, int previewHeight,
            byte[] yuv, byte[] yuvOut, BeautyParam beautyParam, SFParam sfParam) {
        if (!mIsSupported)
            return false;
        return nativeProcess(gapX, gapY, previewWidth, previewHeight, yuv, yuvOut, beautyParam, sfParam);
    }
}
