/*
 * Wraps a native multi-frame night-processing engine. A static initializer loads the native
 * library once, and each instance method returns false, null or nothing when that load did not
 * succeed. A caller constructs an instance with the frame size and camera id, feeds frames with
 * addInputImage, calls process, and finally calls release.
 */
package com.arcsoft.supernight;

import android.util.Log;

import app.arcsoft.ArcsoftLibraryLoader;

public class ArcsoftSuperNight {
    private final static String TAG = "ArcsoftSuperNight_JAVA";
    /**
     * Becomes true only after the type-specific loader accepts, the library loads and nativeInit
     * returns without throwing; nothing changes it afterwards.
     */
    private static boolean mIsSupported = false;

    static {
        try {
            if (ArcsoftLibraryLoader.loadForType(ArcsoftLibraryLoader.TYPE_NIGHT)) {
                System.loadLibrary("jni_supernight");
                nativeInit();
                mIsSupported = true;
            }
            Log.d(TAG, "loadLibrary jni_supernight OK");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "loadLibrary Fail = " + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "loadLibrary Exception = " + e.toString());
        }
    }

    /**
     * When the engine is unsupported this returns quietly, and the object's other methods return
     * their defaults; a supported engine whose native setup fails throws instead.
     */
    public ArcsoftSuperNight(int nWidth, int nHeight, int nCameraid) {
        if (!mIsSupported) {
            return;
        }
        boolean bInit = nativeSetup(nWidth, nHeight, nCameraid);
        if (!bInit)
            throw new RuntimeException("ArcsoftSuperNight Native Engine initial fail.");
    }

    public boolean addInputImage(byte[] NV21, int nWidth, int nHeight, int bit, int bright, float fEvScale) {
        if (!mIsSupported) {
            return false;
        }
        return nativeAddInputImage(NV21, nWidth, nHeight, bit, bright, fEvScale);
    }

    /**
     * The call is passed straight to native code together with the caller's buffer and tuning
     * values.
     */
    public boolean process(byte[] byNV21, SNParam param) {
        if (!mIsSupported) {
            return false;
        }
        return nativeProcess(byNV21, param);
    }

    public void release() {
        if (!mIsSupported) {
            return;
        }
        nativeFinalize();
    }


    public String getVersion() {
        if (!mIsSupported) {
            return null;
        }
        return nativeGetVersion();
    }


    private native boolean nativeSetup(int width, int height, int camid);

    private native void nativeFinalize();

    private native boolean nativeAddInputImage(byte[] NV21, int nWidth, int nHeight, int bit, int bright, float fEvScale);

    private native boolean nativeProcess(byte[] byRet, SNParam param);

    private native static void nativeInit();

    private native String nativeGetVersion();


    public static boolean isSupported() {
        return mIsSupported;
    }

    private long mNativeContext;
    public static final int MAX_INPUT_IMAGE_NUM = 20;

    public static final int CAMERA_BACK = 0;
    public static final int CAMERA_FRONT = 1;
    public static final int CAMERA_BACK_UW = 2;


    public static final int CAMERA_STATE_UNKNOW = 0;
    public static final int CAMERA_STATE_TRIPOD = 1;
    public static final int CAMERA_STATE_HAND = 2;
}
