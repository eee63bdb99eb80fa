package com.morphoinc.app.panoramagp3;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.morphoinc.core.MorphoSensorFusion;

import java.nio.ByteBuffer;

/**
 * Stand-in for the vendor's panorama stitching engine. Set-up calls succeed (0); frames are
 * counted but no sweep direction is ever found in them, so no preview or stitched image is made
 * and the clipping rect stays empty.
 */
public class MorphoPanoramaGP3 {
    public static class InitParam {
        public int direction;
        public int input_width;
        public int input_height;
        public double aovx;
        public double aovy;
        public int output_rotation;
        public int goal_angle;
        public String input_format;
        public String output_format;
    }

    private boolean attachEnabled;
    private long attachCount;
    private long startTime;

    public MorphoPanoramaGP3(boolean dumpInputImage, String dumpDir, String dumpSuffix) {
    }

    public static String getVersion() {
        return "stand-in 1.0";
    }

    public int createNativeOutputInfo() {
        return 0;
    }

    public void deleteNativeOutputInfo() {
    }

    public int initialize(InitParam param) {
        return 0;
    }

    public void setAttachEnabled(boolean enabled) {
        attachEnabled = enabled;
    }

    public int setInputImageFormat(String format) {
        return 0;
    }

    public int setShrinkRatio(double ratio) {
        return 0;
    }

    public int setCalcseamPixnum(int pixnum) {
        return 0;
    }

    public int setUseDeform(boolean useDeform) {
        return 0;
    }

    public int setUseLuminanceCorrection(boolean useLc) {
        return 0;
    }

    public int setSeamsearchRatio(double ratio) {
        return 0;
    }

    public int setZrotationCoeff(double coeff) {
        return 0;
    }

    public int setDrawThreshold(double threshold) {
        return 0;
    }

    public int setAovGain(double gain) {
        return 0;
    }

    public int setDistortionCorrectionParam(double k1, double k2, double k3, double k4) {
        return 0;
    }

    public int setRotationRatio(double ratio) {
        return 0;
    }

    public int setSensorUseMode(int mode) {
        return 0;
    }

    public int setProjectionMode(int mode) {
        return 0;
    }

    public int setMotionDetectionMode(int mode) {
        return 0;
    }

    public int setNoiseReductionParam(int strength) {
        return 0;
    }

    public int setUnsharpStrength(int strength) {
        return 0;
    }

    public int setInitialRotationByGravity(double x, double y, double z) {
        return 0;
    }

    public int setGyroscopeData(MorphoSensorFusion.SensorData[] data) {
        return 0;
    }

    public int start(int width, int height) {
        attachCount = 0;
        startTime = System.nanoTime();
        return 0;
    }

    public int attach(ByteBuffer y, ByteBuffer u, ByteBuffer v, int yRowStride, int uRowStride, int vRowStride,
                      int yPixelStride, int uPixelStride, int vPixelStride, double[] sensorMatrix, double[] center,
                      Rect inputRect) {
        if (attachEnabled) {
            attachCount++;
        }
        return 0;
    }

    public long getAttachCount() {
        return attachCount;
    }

    public double getAttachFps() {
        double seconds = (System.nanoTime() - startTime) / 1e9;
        return seconds > 0 ? attachCount / seconds : 0;
    }

    /** 0: no direction found yet. */
    public int getDirection() {
        return 0;
    }

    public int getOutputImageSize(int[] size) {
        size[0] = 0;
        size[1] = 0;
        return 0;
    }

    public int setPreviewImage(int width, int height) {
        return 0;
    }

    public int updatePreviewImage(Bitmap preview) {
        return 0;
    }

    public int end(int mode, double progress) {
        return 0;
    }

    public int getClippingRect(Rect rect) {
        rect.setEmpty();
        return 0;
    }

    public int createOutputImage(Rect rect) {
        return 0;
    }

    public int getOutputImage(byte[] output, Rect rect) {
        return 0;
    }

    public void finish(boolean release) {
    }

    public void deleteObject() {
    }
}
