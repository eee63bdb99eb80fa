/*
 * Wraps a native dual-camera portrait engine that works from a single-frame parameter set
 * (SFParam), using the same guard-and-forward pattern as the multi-frame class. A static support
 * flag, set when the library loads, decides whether each method calls native code or returns a
 * fallback. Compared with the multi-frame class, it has no distortion-coefficient setter, and its
 * addInputImage takes no HDR type.
 */
package com.arcsoft.dualcamportrait;

import android.util.Log;

import app.arcsoft.ArcsoftLibraryLoader;

import com.arcsoft.common.BeautyParam;
import com.arcsoft.common.CameraImageParam;
import com.arcsoft.common.EffectParam;
import com.arcsoft.common.MetaData;
import com.arcsoft.common.RefocusParam;
import com.arcsoft.common.SFParam;

public class ArcsoftDualCamPortrait {

    private static final String TAG = "ArcsoftDualCamPortrait_JAVA";
    /**
     * Static, so the result of a single library load is shared by every instance. It stays false
     * if loadForType declines or if loading or nativeInit throws.
     */
    private static boolean mIsSupported;


    public static final int CAMERA_INDEX_MAIN = 0;
    public static final int CAMERA_INDEX_AUX = 1;

    public static final int MAX_FACE_NUM = 10;

    public static final int ARC_DCSPI_NORMAL_MODE = 1;
    public static final int ARC_DCSPI_POST_REFOCUS_MODE = 2;

    static {
        // Link and other exceptions are logged rather than rethrown, so using the class on a
        // device without the library still works and simply reports isSupported as false.
        try {
            if (ArcsoftLibraryLoader.loadForType(ArcsoftLibraryLoader.TYPE_DUALCAM)) {
                System.loadLibrary("jni_dualcam_bokeh");
                nativeInit();
                // Assigned only after nativeInit returns, so a failure anywhere earlier in the
                // block leaves the flag false.
                mIsSupported = true;
            }
            Log.d(TAG, "loadLibrary jni_dualcam_bokeh OK");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "loadLibrary Fail = " + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "loadLibrary Exception = " + e.toString());
        }
    }



    /**
     * Returns quietly when unsupported, leaving an object whose methods all return fallbacks. It
     * throws a RuntimeException only when the library is loaded but nativeSetup reports failure
     * for the given preview size.
     */
    public ArcsoftDualCamPortrait(int nPreviewWidth, int nPreviewHeight) {
        if (!mIsSupported)
            return;
        if (!nativeSetup(nPreviewWidth, nPreviewHeight)) {
            throw new RuntimeException("ArcsoftDualCamPortrait Native Engine initial fail.");
        }
    }

    public static boolean isSupported(){
        return mIsSupported;
    }



    /**
     * Never read or written by the Java code shown, so on the Java side it holds its default of 0.
     */
    private long mNativeContext;
    private static native void nativeInit();
    private native boolean nativeSetup(int nPreviewWidth, int nPreviewHeight);
    private native void nativeFinalize();
    private native String nativeGetVersion();
    private native boolean nativeProcess(byte[] yuv, byte[] yuvOut, MetaData metaData,
                                         RefocusParam refocusParam, BeautyParam beautyParam, SFParam sfParam);
    private native int nativeGetDepthDataWidth();
    private native int nativeGetDepthDataHeight();
    private native boolean nativeGetDepthData(byte[] depth);
    private native boolean nativeSetCameraParam(byte[] data, CameraImageParam cameraImageParam);
    private native boolean nativeSetSpotType(int centerX, EffectParam effectParam);
    private native boolean nativeAddInputImage(byte[] imageData, int imageIndex, int immWidth, int immHeight, int cameraId, int cameraIndex);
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

    /**
     * The depth map is copied into the caller's array. The false fallback comes with width and
     * height of 0, so a caller that sizes the array from those getters gets a 0-length buffer when
     * unsupported.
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
     * The fallback is null rather than an empty string, so callers must check for null before
     * using it.
     */
    public String getVersion() {
        if (!mIsSupported)
            return null;
        return nativeGetVersion();
    }

    /**
     * Does nothing when unsupported, because no native engine was ever set up. Otherwise it hands
     * cleanup to nativeFinalize.
     */
    public void release() {
        if (!mIsSupported)
            return;
        nativeFinalize();
    }

    /**
     * The result lands in yuvOut and the boolean reports success. When unsupported it returns
     * false, and yuvOut is left exactly as passed in.
     */
    public boolean process(byte[] yuv, byte[] yuvOut, MetaData metaData, RefocusParam refocusParam, BeautyParam beautyParam, SFParam sfParam) {
        if (!mIsSupported)
            return false;
        return nativeProcess(yuv, yuvOut, metaData, refocusParam, beautyParam, sfParam);
    }

    /**
     * Takes six arguments with no HDR type, forwarded in the same order to nativeAddInputImage.
     */
    public boolean addInputImage(byte[] imageData, int imageIndex, int immWidth, int immHeight, int cameraId, int cameraIndex){
        if(!mIsSupported)
            return false;
        return nativeAddInputImage(imageData, imageIndex, immWidth, immHeight, cameraId, cameraIndex);
    }

    public boolean getExtraInfo(byte[] data){
        if(!mIsSupported)
            return false;
        return nativeGetExtraInfo(data);
    }

    /**
     * When unsupported this returns 0, matching getExtraInfo's false, so a buffer sized from it
     * would be empty.
     */
    public int getExtraInfoLength(){
        if(!mIsSupported)
            return 0;
        return nativeGetExtraInfoLength();
    }
}
