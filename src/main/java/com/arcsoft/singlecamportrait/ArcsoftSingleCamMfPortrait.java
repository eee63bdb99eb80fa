/*
 * Wraps a native single-camera, multi-frame portrait engine. Each public method checks a static
 * support flag and then forwards to its native counterpart. The flag is set once, when the loader
 * approves the single-camera type and the library loads and initializes. An instance is set up in
 * its constructor. It takes frames through addInputImage and produces output through process,
 * which uses beauty and multi-frame parameters. release ends the instance.
 */
package com.arcsoft.singlecamportrait;

import android.util.Log;

import app.arcsoft.ArcsoftLibraryLoader;

import com.arcsoft.common.BeautyParam;
import com.arcsoft.common.MFParam;

public class ArcsoftSingleCamMfPortrait {

    private static final String TAG = "ArcsoftSingleCamMfPortrait_JAVA";
    /**
     * Shared by all instances and written only by the static initializer. It is false whenever the
     * loader declines or the load throws.
     */
    private static boolean mIsSupported;

    public static final int MODE_PREVIEW = 1;
    public static final int MODE_CAPTURE = 2;

    public static final int CAMERA_FRONT = 1;
    public static final int CAMERA_BACK = 0;

    public static final int MAX_FACE_NUM = 10;

    static {
        // Errors from loading are logged and swallowed, so class initialization still succeeds and
        // only the flag records the failure.
        try {
            if (ArcsoftLibraryLoader.loadForType(ArcsoftLibraryLoader.TYPE_SINGLECAM)) {
                System.loadLibrary("jni_singlecam_mf_bokeh");
                nativeInit();
                mIsSupported = true;
            }
            Log.d(TAG, "loadLibrary jni_singlecam_mf_bokeh OK");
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
     * An unsupported environment yields an inert object whose methods return fallbacks. A
     * supported one whose nativeSetup fails throws a RuntimeException, so a constructed supported
     * instance has completed its native setup.
     */
    public ArcsoftSingleCamMfPortrait(int nPreviewWidth, int nPreviewHeight) {
        if (!mIsSupported)
            return;
        if (!nativeSetup(nPreviewWidth, nPreviewHeight)) {
            throw new RuntimeException("ArcsoftSingleCamMFPortrait Native Engine initial fail.");
        }
    }

    private native boolean nativeSetup(int nPreviewWidth, int nPreviewHeight);

    private native void nativeFinalize();

    private native String nativeGetVersion();

    private native boolean nativeAddInputImage(byte[] imageData, int imageIndex, int immWidth, int immHeight, int cameraId, int wHdrType);

    private native boolean nativeSetSpotType(int centerX);

    private native boolean nativeProcess(byte[] yuv, byte[] yuvOut, BeautyParam beautyParam, MFParam mfParam);


    /**
     * Takes only centerX, with no EffectParam, unlike the dual-camera classes.
     */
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

    public void release() {
        if (!mIsSupported)
            return;
        nativeFinalize();
    }


    /**
     * Writes into the caller's yuvOut. When unsupported it returns false and yuvOut is not
     * touched.
     */
    public boolean process(byte[] yuv, byte[] yuvOut, BeautyParam beautyParam, MFParam mfParam){
        if(!mIsSupported)
            return false;
        return nativeProcess(yuv, yuvOut, beautyParam, mfParam);
    }

    /**
     * whdrType goes to the native wHdrType argument. There is no cameraIndex here, unlike the
     * dual-camera version.
     */
    public boolean addInputImage(byte[] imageData, int imageIndex, int immWidth, int immHeight, int cameraId, int whdrType){
        if(!mIsSupported)
            return false;
        return nativeAddInputImage(imageData, imageIndex, immWidth, immHeight, cameraId, whdrType);
    }
}
