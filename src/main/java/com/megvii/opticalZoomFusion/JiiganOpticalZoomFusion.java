/*
 * Java front end to a native fusion engine. A static initializer loads the JNI library and calls
 * nativeInit; only if both succeed is mIsSupported set. Every instance method checks that flag
 * first. When unsupported, it returns false, 0 or null, or simply returns, without calling native
 * code. The intended sequence is construct with a config, add input images, process into an output
 * buffer, read the confidence and release, but Java does not enforce that order.
 */
package com.megvii.opticalZoomFusion;

import android.util.Log;

/**
 * Wrapper class over JiiganOpticalZoomFusion.
 */
public class JiiganOpticalZoomFusion {
    private static final String TAG = "JiiganOpticalZoomFusion_JAVA";
    /**
     * For example, formatting with "wide" gives "exif_info_wide".
     */
    public static final String EXIF_MODULE_INFO_FORMAT = "exif_info_%s";
    private static boolean mIsSupported = false;

    private long mNativeContext;

    static {
        // Only UnsatisfiedLinkError and Exception are caught. In either case mIsSupported stays
        // false and the class still loads.
        try {
            System.loadLibrary("jni_OpticalZoomFusion");
            nativeInit();
            mIsSupported = true;
            Log.d(TAG, "loadLibrary jni_OpticalZoomFusion OK");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "loadLibrary Fail = " + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "loadLibrary Exception = " + e.toString());
        }
    }

    private static native void nativeInit();
    private native boolean nativeSetup(WOZFusionConfig wozFusionConfig);
    private native boolean nativeAddInputImage(byte[] rgbaBytes, int width, int height, int yStride, int uvStride, int uvPixelStride, int rotation, int useCamera, String moduleInfo);
    private native boolean nativeProcess(WOZFusionRunParams runParams, byte[] output);
    private native float nativeGetConfidence();
    private native String nativeGetApiVersion();
    private native String nativeGetVersion();
    private native void nativeFinalize();

    /**
     * When the library is unavailable, this returns an instance whose methods all give default
     * results. When nativeSetup rejects the config, it throws RuntimeException.
     */
    public JiiganOpticalZoomFusion(WOZFusionConfig wozFusionConfig) {
        if (!mIsSupported)
            return;
        if (!nativeSetup(wozFusionConfig))
            throw new RuntimeException("JiiganOpticalZoomFusion Native Engine initial fail.");
    }

    public static boolean isSupported() {
        return mIsSupported;
    }
    /**
     * The buffer and its geometry and stride arguments are passed to native code unchanged.
     */
    public boolean addInputImage(byte[] rgbaBytes, int width, int height, int yStride, int uvStride, int uvPixelStride, int rotation, int usedCamera, final String moduleInfo) {
        if (!mIsSupported)
            return false;
        return nativeAddInputImage(rgbaBytes, width, height, yStride, uvStride, uvPixelStride, rotation, usedCamera, moduleInfo);
    }
    public boolean process(WOZFusionRunParams runParams, byte[] output) {
        if (!mIsSupported)
            return false;
        return nativeProcess(runParams, output);
    }
    public void release() {
        if (!mIsSupported)
            return;
        nativeFinalize();
    }

    public float getConfidence() {
        if (!mIsSupported)
            return 0;
        return  nativeGetConfidence();
    }

    public String getVersion() {
        if (!mIsSupported)
            return null;
        // Combines both native version strings into one line.
        return String.format("Version: %s, ApiVersion: %s", nativeGetVersion(), nativeGetApiVersion());
    }
}
