/*
 * Java wrapper over a native distortion-correction engine. A static block loads the
 * jni_DistortionCorrection library and runs nativeInit, and only if both succeed is the shared
 * supported flag set. Each instance sets up the engine with a WUndistortConfig, then takes input
 * frames, a crop rect and faces, writes corrected NV21 output through process, and frees the
 * engine with release. When the library is unavailable every instance method returns false, null
 * or nothing without calling native code.
 */
package com.megvii.distortionCorrection;

import android.graphics.Rect;
import android.util.Log;

import com.arcsoft.common.FaceRect;
import com.megvii.common.Size;

/**
 * 畸变校正JNI
 *
 */
public class JiiganLDC {
    private static final String TAG = "JiiganLDC_JAVA";
    /**
     * Static and written only in the static block, so it is shared by all instances and stays
     * false if loading or nativeInit failed.
     */
    private static boolean mIsSupported;

    static {
        try {
            System.loadLibrary("jni_DistortionCorrection");
            nativeInit();
            mIsSupported = true;
            Log.d(TAG, "loadLibrary jni_DistortionCorrection OK");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "loadLibrary Fail = " + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "loadLibrary Exception = " + e.toString());
        }
    }

    /**
     * No Java code here reads or writes this field.
     */
    private long mNativeContext;

    public JiiganLDC(WUndistortConfig mExternaldmpData) {
        // Without the library the object is built with no native engine, and its methods then do
        // nothing.
        if (!mIsSupported) {
            return;
        }
        // A false result from native setup becomes a RuntimeException, so construction of a
        // supported instance completes only with a set-up engine.
        if (!nativeSetup(mExternaldmpData)) {
            throw new RuntimeException("JiiganLDC Native Engine initial fail.");
        }
    }

    public static boolean isSupported() {
        return mIsSupported;
    }

    private static native void nativeInit();

    private native boolean nativeSetup(WUndistortConfig external_dmp_data);

    private native boolean nativeAddInputImage(byte[] input_nv21, int imageWidth, int imageHeight, int imageStride, int rotation, int cameraId, String strLogFolder);

    private native boolean nativeProcess(byte[] output_nv21);

    private native String nativeGetVersion();

    private native String nativeGetApiVersion();

    private native boolean nativeSetCropRect(Size sourceSize, Rect aoi_rect);

    private native boolean nativeSetFaces(FaceRect[] srcFaces);

    private native void nativeFinalize();


    /**
     * 把图像数据放到输入对象里
     *
     * @param input_nv21 图像数据
     * @param imageWidth 图像宽度
     * @param imageHeight 图像高度
     * @param imageStride 图像步长
     * @param rotation 旋转角度
     * @param cameraId 相机ID
     * @param strLogFolder 日志文件夹路径
     * @return 是否成功
     */
    public boolean addInputImage(byte[] input_nv21, int imageWidth, int imageHeight, int imageStride, int rotation, int cameraId, String strLogFolder) {
        if (!mIsSupported) {
            return false;
        }

        return nativeAddInputImage(input_nv21, imageWidth, imageHeight, imageStride, rotation, cameraId, strLogFolder);
    }

    /**
     * 获取输出图像
     *
     * @param nv21 存放NV21的byte数组
     * @return 是否成功
     */
    public boolean process(byte[] nv21) {
        if (!mIsSupported) {
            return false;
        }

        // nv21 is the caller's output buffer, passed straight to native code to be filled.
        return nativeProcess(nv21);
    }

    /**
     * 获取版本号
     *
     * @return 版本号
     */
    public String getVersion() {
        if (!mIsSupported) {
            return null;
        }

        // Appending an empty string turns a null native result into the text null instead of
        // failing.
        String version = nativeGetVersion() + "";
        String apiversion = nativeGetApiVersion() + "";
        // Produces text such as Version: x, ApiVersion: y.
        version = String.format("Version: %s, ApiVersion: %s", version, apiversion);
        return version;
    }

    /**
     * 这是设置校正中心接口
     *
     * @param sourceSize 图像尺寸
     * @param aoi_rect   畸变矫正中心
     * @return 是否成功
     */
    public boolean setCropRect(Size sourceSize, Rect aoi_rect) {
        if (!mIsSupported) {
            return false;
        }

        return nativeSetCropRect(sourceSize, aoi_rect);
    }

    /**
     * 设置人脸
     *
     * @param srcFaces 人脸对象列表
     * @return 是否成功
     */
    public boolean setFaces(FaceRect[] srcFaces) {
        if (!mIsSupported) {
            return false;
        }

        return nativeSetFaces(srcFaces);
    }

    /**
     * 释放相关引擎
     */
    public void release() {
        if (!mIsSupported) {
            return;
        }

        // Frees the native engine; no Java-side state changes here.
        nativeFinalize();
    }
}
