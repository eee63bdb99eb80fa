/*
 * Declares the typed capture-result keys for the vendor statistics tags, each pairing a tag name
 * with the Java type its value is read as. IqStatsFormatter uses the Key objects for set
 * membership and their getName() strings as map keys, so a changed tag string changes both at
 * once. LuxValueReader reads the separate aecLux key.
 */
package app.camera.stats;

import android.hardware.camera2.CaptureResult;

import logging.Log2;

public class StatsKeys {
    private static final Log2.LogTag vendorTagKey = new Log2.LogTag("QCCaptureResult");

    /**
     * White-balance gains read as single floats, which the formatter prints with %f.
     */
    public static final CaptureResult.Key<Float> awbRGain = new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AWBFrameControlRGain", Float.class);
    public static final CaptureResult.Key<Float> awbGGain = new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AWBFrameControlGGain", Float.class);
    public static final CaptureResult.Key<Float> awbBGain = new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AWBFrameControlBGain", Float.class);
    /**
     * Colour temperature read as an integer.
     */
    public static final CaptureResult.Key<Integer> awbCct = new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AWBFrameControlCCT", Integer.class);
    /**
     * Listed only in the formatter's optional set.
     */
    public static final CaptureResult.Key<float[]> awbDecisionAfterTc = new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AWBDecisionAfterTC", float[].class);
    /**
     * These exposure keys deliver arrays, which the formatter prints with Arrays.toString; the lux
     * index below is a single float.
     */
    public static final CaptureResult.Key<long[]> aecExposureTime = new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AECExposureTime", long[].class);
    public static final CaptureResult.Key<float[]> aecLinearGain = new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AECLinearGain", float[].class);
    public static final CaptureResult.Key<float[]> aecSensitivity = new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AECSensitivity", float[].class);
    public static final CaptureResult.Key<Float> aecLuxIndex = new CaptureResult.Key<>("org.quic.camera2.statsconfigs.AECLuxIndex", Float.class);

    /**
     * This and the following keys are not final, so they can be reassigned; the formatter's static
     * sets hold whichever objects existed when it loaded.
     */
    public static CaptureResult.Key<int[]> histogramStats = new CaptureResult.Key<>("org.codeaurora.qcamera3.histogram.stats", int[].class);

    /**
     * Grid column and row counts; the formatter uses 48 and 64 when these are absent.
     */
    public static CaptureResult.Key<Integer> statsWidth = new CaptureResult.Key<>("org.quic.camera2.statsVisualizer.StatsWidth", int.class);
    public static CaptureResult.Key<Integer> statsHeight = new CaptureResult.Key<>("org.quic.camera2.statsVisualizer.StatsHeight", int.class);

    /**
     * Sample bit depth from which the formatter derives its shift to 8 bits, for both grid
     * families.
     */
    public static CaptureResult.Key<Integer> bayerExposureBitDepth = new CaptureResult.Key<>("org.codeaurora.qcamera3.bayer_exposure.bitDepth", int.class);
    /**
     * Bayer grid channel arrays feed getPictureSize, which needs each to hold exactly width times
     * height entries.
     */
    public static CaptureResult.Key<int[]> bayerGridRStats = new CaptureResult.Key<>("org.codeaurora.qcamera3.bayer_grid.r_stats", int[].class);
    public static CaptureResult.Key<int[]> bayerGridGStats = new CaptureResult.Key<>("org.codeaurora.qcamera3.bayer_grid.g_stats", int[].class);
    public static CaptureResult.Key<int[]> bayerGridBStats = new CaptureResult.Key<>("org.codeaurora.qcamera3.bayer_grid.b_stats", int[].class);
    public static CaptureResult.Key<Integer> bayerGridHeight = new CaptureResult.Key<>("org.codeaurora.qcamera3.bayer_grid.height", int.class);
    public static CaptureResult.Key<Integer> bayerGridWidth = new CaptureResult.Key<>("org.codeaurora.qcamera3.bayer_grid.width", int.class);
    /**
     * Exposure channel arrays feed getPreviewSize, which tolerates length mismatches.
     */
    public static CaptureResult.Key<int[]> bayerExposureRStats = new CaptureResult.Key<>("org.codeaurora.qcamera3.bayer_exposure.r_stats", int[].class);
    public static CaptureResult.Key<int[]> bayerExposureGStats = new CaptureResult.Key<>("org.codeaurora.qcamera3.bayer_exposure.g_stats", int[].class);
    public static CaptureResult.Key<int[]> bayerExposureBStats = new CaptureResult.Key<>("org.codeaurora.qcamera3.bayer_exposure.b_stats", int[].class);
    public static CaptureResult.Key<Integer> bayerExposureHeight = new CaptureResult.Key<>("org.codeaurora.qcamera3.bayer_exposure.height", int.class);
    public static CaptureResult.Key<Integer> bayerExposureWidth = new CaptureResult.Key<>("org.codeaurora.qcamera3.bayer_exposure.width", int.class);
    /**
     * ROI values read as floats, which the formatter compares against cell indices.
     */
    public static CaptureResult.Key<Float> bayerExposureRoiBeX = new CaptureResult.Key<>("org.codeaurora.qcamera3.bayer_exposure.roi_be_x", Float.class);
    public static CaptureResult.Key<Float> bayerExposureRoiBeY = new CaptureResult.Key<>("org.codeaurora.qcamera3.bayer_exposure.roi_be_y", Float.class);
    public static CaptureResult.Key<Float> bayerExposureRoiBeWidth = new CaptureResult.Key<>("org.codeaurora.qcamera3.bayer_exposure.roi_be_width", Float.class);
    public static CaptureResult.Key<Float> bayerExposureRoiBeHeight = new CaptureResult.Key<>("org.codeaurora.qcamera3.bayer_exposure.roi_be_height", Float.class);

    /**
     * Distinct from aecLuxIndex and absent from the formatter's key sets; LuxValueReader reads it.
     */
    public static CaptureResult.Key<Float> aecLux = new CaptureResult.Key<>("com.qti.chi.statsaec.AecLux", Float.class);

}
