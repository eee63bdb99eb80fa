/*
 * Wraps a native dual-camera, multi-frame portrait engine so that every public method first checks
 * one class-wide support flag and then forwards its arguments unchanged to a matching native
 * method. The static initializer sets that flag once per class load. It loads and initializes the
 * library only when the shared loader approves the dual-camera type. An instance gets its native
 * setup in the constructor and is torn down through release. In between, the setters,
 * addInputImage, process and the depth and extra-info getters pass arrays and parameter objects
 * straight through. When the flag is false, each method returns false, 0 or null, or does nothing.
 */
package com.arcsoft.dualcamportrait;

import android.util.Log;

import app.arcsoft.ArcsoftLibraryLoader;

import com.arcsoft.common.BeautyParam;
import com.arcsoft.common.CameraImageParam;
import com.arcsoft.common.EffectParam;
import com.arcsoft.common.MFParam;
import com.arcsoft.common.MetaData;
import com.arcsoft.common.RefocusParam;

public class ArcsoftDualCamMfPortrait {

    private static final String TAG = "ArcsoftDualCamMfPortrait_JAVA";
    /**
     * Written only in the static initializer, and only after both the library load and nativeInit
     * return without throwing. It is static, so one failed load leaves every instance of this
     * class unsupported.
     */
    private static boolean mIsSupported;


    public static final int CAMERA_INDEX_MAIN = 0;
    public static final int CAMERA_INDEX_AUX = 1;

    public static final int MAX_FACE_NUM = 10;

    public static final int ARC_DCSPI_NORMAL_MODE = 1;
    public static final int ARC_DCSPI_POST_REFOCUS_MODE = 2;

    static {
        // Catching UnsatisfiedLinkError and Exception here means a missing library does not fail
        // class initialization. The class still loads, and mIsSupported keeps its default of
        // false.
        try {
            if (ArcsoftLibraryLoader.loadForType(ArcsoftLibraryLoader.TYPE_DUALCAM)) {
                System.loadLibrary("jni_dualcam_mf_bokeh");
                nativeInit();
                // Set last, so the flag becomes true only when loadForType approved, the library
                // loaded and nativeInit finished.
                mIsSupported = true;
            }
            Log.d(TAG, "loadLibrary jni_dualcam_mf_bokeh OK");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "loadLibrary Fail = " + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "loadLibrary Exception = " + e.toString());
        }
    }



    /**
     * With no library, the constructor returns an object with no native setup, and every method
     * then yields its fallback. With the library present but nativeSetup returning false,
     * construction throws a RuntimeException instead of handing back an engine that failed to
     * start.
     */
    public ArcsoftDualCamMfPortrait(int nPreviewWidth, int nPreviewHeight) {
        if (!mIsSupported)
            return;
        if (!nativeSetup(nPreviewWidth, nPreviewHeight)) {
            throw new RuntimeException("ArcsoftDualCamMfPortrait Native Engine initial fail.");
        }
    }

    public static boolean isSupported(){
        return mIsSupported;
    }



    /**
     * No Java code here reads or assigns this field, so from the Java side it keeps its default
     * value of 0.
     */
    private long mNativeContext;
    private static native void nativeInit();
    private native boolean nativeSetup(int nPreviewWidth, int nPreviewHeight);
    private native void nativeFinalize();
    private native String nativeGetVersion();
    private native boolean nativeProcess(byte[] yuv, byte[] yuvOut, MetaData metaData,
                                         RefocusParam refocusParam, BeautyParam beautyParam, MFParam mfParam);
    private native int nativeGetDepthDataWidth();
    private native int nativeGetDepthDataHeight();
    private native boolean nativeGetDepthData(byte[] depth);
    private native boolean nativeSetDistortionCoef(float[] distortionCoef, float[] distortionCoefUV);
    private native boolean nativeSetCameraParam(byte[] data, CameraImageParam cameraImageParam);
    private native boolean nativeSetSpotType(int centerX, EffectParam effectParam);
    private native boolean nativeAddInputImage(byte[] imageData, int imageIndex, int immWidth, int immHeight, int cameraId, int cameraIndex, int wHdrType);
    private native boolean nativeGetExtraInfo(byte[] data);
    private native int nativeGetExtraInfoLength();



    public boolean setSpotType(int centerX, EffectParam effectParam) {
        if (!mIsSupported)
            return false;
        return nativeSetSpotType(centerX, effectParam);
    }


    public boolean setCameraParam(byte[] calibParam, CameraImageParam cameraImageParam) {
        if (!mIsSupported)
            return false;
        return nativeSetCameraParam(calibParam, cameraImageParam);
    }

    public boolean setDistortionCoef(float[] distortionCoef, float[] distortionCoefUV) {
        if (!mIsSupported)
            return false;
        return nativeSetDistortionCoef(distortionCoef, distortionCoefUV);
    }

    /**
     * The caller owns and supplies the buffer. When unsupported, this returns false and both
     * dimension getters return 0, so an array sized as width times height would be 0 long.
     */
    public boolean getDepthData(byte[] depth){
        if(!mIsSupported)
            return false;
        return nativeGetDepthData(depth);
    }

    public int getDepthDataWidth(){
        if(!mIsSupported)
            return 0;
        return nativeGetDepthDataWidth();
    }

    public int getDepthDataHeight(){
        if(!mIsSupported)
            return 0;
        return nativeGetDepthDataHeight();
    }

    /**
     * Unlike the boolean and int methods, the fallback here is null, so callers must check for
     * null before using the result.
     */
    public String getVersion() {
        if (!mIsSupported)
            return null;
        return nativeGetVersion();
    }

    /**
     * Only forwards to nativeFinalize; nothing on the Java side, mNativeContext included, is
     * changed.
     */
    public void release() {
        if (!mIsSupported)
            return;
        nativeFinalize();
    }

    /**
     * Reads yuv and writes the result into the caller's yuvOut. When unsupported, it returns false
     * without touching yuvOut, so the output buffer keeps its old contents.
     */
    public boolean process(byte[] yuv, byte[] yuvOut, MetaData metaData, RefocusParam refocusParam, BeautyParam beautyParam, MFParam mfParam) {
        if (!mIsSupported)
            return false;
        return nativeProcess(yuv, yuvOut, metaData, refocusParam, beautyParam, mfParam);
    }

    /**
     * whdrType is passed on as the native wHdrType argument. This is the extra argument that the
     * single-frame dual-camera class's addInputImage does not take.
     */
    public boolean addInputImage(byte[] imageData, int imageIndex, int immWidth, int immHeight, int cameraId, int cameraIndex, int whdrType){
        if(!mIsSupported)
            return false;
        return nativeAddInputImage(imageData, imageIndex, immWidth, immHeight, cameraId, cameraIndex, whdrType);
    }

    public boolean getExtraInfo(byte[] data){
        if(!mIsSupported)
            return false;
        return nativeGetExtraInfo(data);
    }

    /**
     * Pairs with getExtraInfo. When unsupported this returns 0 while getExtraInfo returns false,
     * so a buffer sized from this length would be empty.
     */
    public int getExtraInfoLength(){
        if(!mIsSupported)
            return 0;
        return nativeGetExtraInfoLength();
    }
}
