/*
 * Exposes a native HDR and multi-frame processing engine through a handle-based JNI interface. The
 * native library is loaded when the class initializes, so a missing library surfaces as an error
 * at first use of the class. init stores the handle returned by native_init. Every other instance
 * method except getVersion passes that stored handle to its native counterpart and returns the
 * native status or value unchanged. Callers therefore need init to succeed before the other calls;
 * until then the handle is 0.
 */
package com.rensabex.lib;

import android.content.Context;

public class PixSmartHdrJni {
    // Loads the 'pixsmart_hdr' library when the class is initialized.
    static {
        // Runs once per class loader; if the library cannot be found, UnsatisfiedLinkError is
        // thrown from class initialization and the class cannot be used.
        System.loadLibrary("pixsmart_hdr");
    }
    /**
     * Opaque native pointer; it is 0 until init succeeds and stays 0 when native_init fails.
     */
    private long nativeHandle;
    private Context context;
    public PixSmartHdrJni(Context context) {
        this.context = context;
    }

    public int init(String licenseFilePath, boolean printLog, boolean printProfile) {
        nativeHandle = native_init(licenseFilePath, printLog, printProfile);
        // A 0 handle means native initialization failed and is mapped to -1; success returns 0 and
        // keeps the handle for later calls.
        if (nativeHandle == 0) {
            return -1;
        }
        return 0;
    }

    public String getVersion() {
        // Takes no handle, so it can be called before init.
        return native_getVersion();
    }

    public int setHdrMode(int mode) {
        return native_setHdrMode(nativeHandle, mode);
    }

    public int setLicensePath(String licenseDirPath) {
        return native_setLicensePath(nativeHandle, licenseDirPath);
    }

    /**
     * Frame size and flags pass straight through; no validation happens on the Java side.
     */
    public int start(int image_width, int image_height, boolean full_process, int processor, boolean reference) {
        return native_start(nativeHandle, image_width, image_height, full_process, processor, reference);
    }

    /**
     * The array's length is not checked against image_width and image_height here.
     */
    public int addImage(byte[] yuv_frame, int image_width, int image_height, int index, int auto_iso, boolean is_burst_first_frame) {
        return native_addImage(nativeHandle, yuv_frame, image_width, image_height, index, auto_iso, is_burst_first_frame);
    }

    public int process(byte[] yuv_frame, int outputFormat) {
        return native_process(nativeHandle, yuv_frame, outputFormat);
    }

    public void freeMemory() {
        // Both this and release return void, so native failures are not reported to the caller.
        native_freeMemory(nativeHandle);
    }

    public void release() {
        native_release(nativeHandle);
    }

    public int getMaxMfnrGroups() {
        return native_getMaxMfnrGroups(nativeHandle);
    }

    public int getMaxMergedImagesNum() {
        return native_getMaxMergedImagesNum(nativeHandle);
    }

    public int setMfnrChromaNrEnable(boolean enable) {
        return native_setMfnrChromaNrEnable(nativeHandle, enable);
    }

    public int setMfnrDeghostStrength(float mfnr_deghost_strength) {
        return native_setMfnrDeghostStrength(nativeHandle, mfnr_deghost_strength);
    }

    public int setHdrDeghostStrength(float hdr_deghost_strength) {
        return native_setHdrDeghostStrength(nativeHandle, hdr_deghost_strength);
    }

    public int setCameraMotionThreshold(float image_size_ratio_threshold) {
        return native_setCameraMotionThreshold(nativeHandle, image_size_ratio_threshold);
    }

    public int setSaturationStrength(float level) {
        return native_setSaturationStrength(nativeHandle, level);
    }

    public int setContrastStrength(float level) {
        return native_setContrastStrength(nativeHandle, level);
    }

    public int setSharpnessStrength(float strength) {
        return native_setSharpnessStrength(nativeHandle, strength);
    }

    public int setChromaNoiseReductionStrength(float strength) {
        return native_setChromaNoiseReductionStrength(nativeHandle, strength);
    }

    public int setAutoEnhancement(boolean enable, boolean is_computational_dark_night) {
        return native_setAutoEnhancement(nativeHandle, enable, is_computational_dark_night);
    }

    /**
     * Reduces degrees modulo 360 and maps 90, 180 and 270 to 1, 2 and 3; every other value gives
     * 0. For example, 450 becomes 90 and gives 1, while -90 stays -90 under Java's % and, like 45,
     * falls to 0.
     */
    public static int toRotationIndex(int rotation) {
        switch (rotation % 360) {
            case 90:
                return 1;
            case 180:
                return 2;
            case 270:
                return 3;
            default:
                return 0;
        }
    }

    public int setTmoStrength(float level) {
        return native_setTmoStrength(nativeHandle, level);
    }
    public int setFaceCareEnabled(boolean enable) {
        return native_setFaceCareEnabled(nativeHandle, enable);
    }
    /**
     * Generic integer setter; id and param go to the native side unchanged, with no range check
     * here.
     */
    public int setParameter(int id, int param) {
        return native_setParameter(nativeHandle, id, param);
    }

    private native long native_init(String licenseFilePath, boolean printLog, boolean printProfile);

    private native String native_getVersion();

    private native int native_setHdrMode(long nativeHandle, int mode);

    private native int native_setLicensePath(long nativeHandle, String licenseDirPath);

    private native int native_start(long nativeHandle, int image_width, int image_height, boolean full_process, int processor, boolean reference);

    private native int native_addImage(long nativeHandle, byte[] yuv_frame, int image_width, int image_height, int index, int auto_iso, boolean is_burst_first_frame);

    private native int native_process(long nativeHandle, byte[] yuv_frame, int outputFormat);

    private native void native_freeMemory(long nativeHandle);

    private native void native_release(long nativeHandle);

    private native int native_getMaxMfnrGroups(long nativeHandle);

    private native int native_getMaxMergedImagesNum(long nativeHandle);

    private native int native_setMfnrChromaNrEnable(long nativeHandle, boolean be_enable);

    private native int native_setMfnrDeghostStrength(long nativeHandle, float mfnr_deghost_strength);

    private native int native_setHdrDeghostStrength(long nativeHandle, float hdr_deghost_strength);

    private native int native_setCameraMotionThreshold(long natisveHandle, float image_size_ratio_threshold);

    private native int native_setSaturationStrength(long nativeHandle, float level);

    private native int native_setContrastStrength(long nativeHandle, float level);

    private native int native_setSharpnessStrength(long nativeHandle, float heavy_or_light);

    private native int native_setChromaNoiseReductionStrength(long nativeHandle, float strength);

    private native int native_setAutoEnhancement(long nativeHandle, boolean be_enable, boolean is_computatiaonal_dark_night);

    private native int native_setTmoStrength(long nativeHandle, float level);
    private native int native_setFaceCareEnabled(long nativeHandle, boolean be_enable);
    private native int native_setParameter(long nativeHandle, int id, int param);
}
