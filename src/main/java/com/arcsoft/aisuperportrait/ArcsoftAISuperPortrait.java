/*
 * Wraps a native portrait-processing engine behind one shared, reference-counted instance. The
 * static block loads the native library only when ArcsoftLibraryLoader reports the type available,
 * then calls nativeInit and sets mIsSupported. Every later entry point checks that flag and
 * returns early with null, false or no native call if loading failed. Callers get the object
 * through initAndGetInstance, which creates it on first use and counts sessions, and pair each
 * call with release, which finalizes native state only when the count drops back to zero.
 * getVersion, process, initAndGetInstance and release all hold the same static lock.
 */
package com.arcsoft.aisuperportrait;

import android.annotation.SuppressLint;
import android.util.Log;

import app.arcsoft.ArcsoftLibraryLoader;

/**
 * Wrapper of the native AI super portrait engine
 */
@SuppressLint("UnsafeDynamicallyLoadedCode")
public class ArcsoftAISuperPortrait {
    /* Camera Type Definition */
    public static final int CAMERA_BACK = 0;
    public static final int CAMERA_FRONT = 1;
    /* Mode Definition */
    public static final int MODE_PREVIEW = 1;
    public static final int MODE_CAPTURE = 2;
    private final static String TAG = "ArcsoftAISuperPortrait_JAVA";
    /**
     * Shared instance: only the first caller's preview size reaches nativeSetup, and later
     * callers' sizes are ignored.
     */
    private static ArcsoftAISuperPortrait mInstance = null;
    /**
     * Number of initAndGetInstance calls not yet matched by a release.
     */
    private static int mRunningSessionCounter = 0;
    private static boolean mIsSupported = false;
    private static Object locker = new Object();
    public long mNativeContext;

    static {
        try {
            // If the loader returns false, nothing is loaded or logged and mIsSupported stays
            // false.
            if (ArcsoftLibraryLoader.loadForType(ArcsoftLibraryLoader.TYPE_NIGHT_ALT)) {
                System.loadLibrary("jni_ai_super_portriat");
                ArcsoftAISuperPortrait.nativeInit();
                mIsSupported = true;
            }
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "loadLibrary Fail = " + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "loadLibrary Exception = " + e.toString());
        }
    }

    /**
     * Constructor
     */
    public ArcsoftAISuperPortrait(int previewWidth, int previewHeight) {
        /*
         * Setup the native
         */
        if (!mIsSupported) {
            // Leaves an object with no native setup, whose methods all short-circuit on
            // mIsSupported.
            return;
        }
        // A failure throws before initAndGetInstance increments the counter, so mInstance stays
        // null and the count is unchanged.
        if (!nativeSetup(previewWidth, previewHeight)) {
            throw new RuntimeException("ArcsoftAISuperPortrait Native Engine initial fail.");
        }
        Log.v(TAG, "AISuperPortrait created");
    }

    public static ArcsoftAISuperPortrait initAndGetInstance(int previewWidth, int previewHeight) {
        synchronized (locker) {
            Log.v(TAG, "init : " + mRunningSessionCounter);
            // Example: sessions asking for 1920x1080 and then 1280x720 share one 1920x1080 engine,
            // and the counter ends at 2.
            if (mInstance == null) {
                mInstance = new ArcsoftAISuperPortrait(previewWidth, previewHeight);
            }
            mRunningSessionCounter++;
        }
        return mInstance;
    }

    public static boolean isSupported() {
        return mIsSupported;
    }

    public static void release() {
        synchronized (locker) {
            // Pre-decrement: with the counter at 2, the first release leaves 1 and only logs, and
            // the second reaches 0 and frees.
            if (--mRunningSessionCounter == 0) {
                Log.v(TAG, "release");
                // Without the native library there is no native state to finalize.
                if (mIsSupported) {
                    mInstance.nativeFinalize();
                }
                mInstance = null;
            } else {
                Log.v(TAG, "Not releasing since some session not finished.");
            }
        }
    }

    private static native void nativeInit();

    private native void nativeFinalize();

    private native boolean nativeSetup(int previewWidth, int previewHeight);

    private native boolean nativeProcess(int imageFormat, int imageWidth, int imageHeight
            , int nCameraType, int nPreviewMode, byte[] data);

    /**
     * Get the version of Library
     */
    public String getVersion() {
        if (!mIsSupported) {
            return null;
        }
        synchronized (locker) {
            return nativeGetVersion();
        }
    }

    private native String nativeGetVersion();

    public boolean process(int imageFormat, int imageWidth, int imageHeight, int nCameraType, int nPreviewMode,
                           byte[] data) {
        Log.v(TAG, "process : " + mRunningSessionCounter);
        if (!mIsSupported) {
            return false;
        }
        boolean ret;
        // Holding the shared lock keeps frames from concurrent sessions from running in the native
        // engine at once, or during release.
        synchronized (locker) {
            Log.d(TAG, "process start");
            ret = nativeProcess(imageFormat, imageWidth, imageHeight, nCameraType, nPreviewMode, data);
            Log.d(TAG, "process end, success = " + ret);
        }
        return ret;
    }
}
