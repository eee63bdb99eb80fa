/*
 * Wraps a native dynamic-range checker, enabled only when a feature flag is on at class load. The
 * static block then loads the library and runs nativeInit, setting a shared supported flag. When
 * that flag is false, every instance method returns at once, with measure giving null. Callers
 * construct with frame geometry, call measure per frame, then call release.
 */
package com.jalravik.drchecker;

import android.util.Log;

import app.camera3.FeatureFlags;

public class MorphoDRChecker {
    private static final String TAG = "MorphoDRChecker_JAVA";
    public static final int MEASURE_RESULT_LENGTH = 4;

    /**
     * Set true only after both loadLibrary and nativeInit return, so a thrown error leaves it
     * false.
     */
    private static boolean mIsSupported = false;

    // Accessed by the native library.
    private long mNativeContext;

    static {
        try {
            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.AUTO_NIGHT_IN_HAL_SUPPORTED")) {
                System.loadLibrary("jni_dr_checker");
                nativeInit();
                mIsSupported = true;
            }

            // Logged even when the flag is off and nothing was loaded.
            Log.d(TAG, "loadLibrary jni_dr_checker OK");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "loadLibrary Fail = " + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "loadLibrary Exception = " + e.toString());
        }
    }

    public MorphoDRChecker(int width, int height, int orientation, int previewFormat) {
        if (!mIsSupported) {
            return;
        }

        // A false result throws rather than leaving an instance whose native side failed setup.
        boolean isSuccessful = nativeSetup(width, height, orientation, previewFormat);
        if (!isSuccessful) {
            throw new RuntimeException("MorphoDRChecker Native Engine initial fail.");
        }
    }

    public static boolean isSupported() {
        return mIsSupported;
    }

    /** Null when unsupported: the library is not loaded then. */
    public int[] measure(byte[] data, int width, int height, int previewMode, int detailLevel) {
        if (!mIsSupported) {
            return null;
        }
        return nativeMeasure(data, width, height, previewMode, detailLevel);
    }

    public void release() {
        if (!mIsSupported) {
            return;
        }
        nativeFinalize();
    }

    private native boolean nativeSetup(int width, int height, int orientation, int previewFormat);

    private native void nativeFinalize();

    private native int[] nativeMeasure(byte[] data, int width, int height, int previewMode, int detailLevel);

    private static native void nativeInit();
}
