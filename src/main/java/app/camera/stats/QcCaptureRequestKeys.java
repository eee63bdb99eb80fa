/*
 * Declares capture request keys for device-specific controls such as metering, ISO and exposure
 * priority, white-balance warm start and statistics debugging, which request code sets on builders
 * and image data. Keys made through createKey are null when reflective construction fails; keys
 * made with the Key constructor directly are not. createKey is public, so other classes can build
 * request keys the same way.
 */
package app.camera.stats;

import android.hardware.camera2.CaptureRequest;

import java.lang.reflect.Constructor;

import logging.Log2;

public class QcCaptureRequestKeys {

    /**
     * Must stay above the keys, because static initializers run in textual order and createKey
     * logs with this tag while the fields below are being built.
     */
    private static final Log2.LogTag log = new Log2.LogTag("QCCaptureRequest");
    /**
     * Each field built by createKey may hold null, so code that sets it has to tolerate a missing
     * key.
     */
    public static final CaptureRequest.Key<Integer> exposureMeteringMode = createKey("org.codeaurora.qcamera3.exposure_metering.exposure_metering_mode", Integer.class);
    public static final CaptureRequest.Key<Integer> adrcDisable = createKey("org.codeaurora.qcamera3.adrc.disable", Integer.class);
    public static final CaptureRequest.Key<Byte> earlyPcrEnable = createKey("org.quic.camera.EarlyPCRenable.EarlyPCRenable", Byte.class);
    public static final CaptureRequest.Key<Integer> isoExpSelectPriority = createKey("org.codeaurora.qcamera3.iso_exp_priority.select_priority", Integer.class);
    public static final CaptureRequest.Key<Long> useIsoExpPriority = createKey("org.codeaurora.qcamera3.iso_exp_priority.use_iso_exp_priority", Long.class);
    public static final CaptureRequest.Key<Integer> useIsoValue = createKey("org.codeaurora.qcamera3.iso_exp_priority.use_iso_value", Integer.class);
    /**
     * These three take Byte.TYPE, the primitive byte class, unlike earlyPcrEnable, which uses the
     * boxed Byte.class; callers set them with a (byte) 1 value.
     */
    public static final CaptureRequest.Key<Byte> histogramEnable = new CaptureRequest.Key("org.codeaurora.qcamera3.histogram.enable", Byte.TYPE);
    public static final CaptureRequest.Key<Byte> bayerGridEnable = new CaptureRequest.Key("org.codeaurora.qcamera3.bayer_grid.enable", Byte.TYPE);
    public static final CaptureRequest.Key<Byte> bayerExposureEnable = new CaptureRequest.Key("org.codeaurora.qcamera3.bayer_exposure.enable", Byte.TYPE);
    public static final CaptureRequest.Key<float[]> awbWarmstartGain = new CaptureRequest.Key("org.quic.camera2.statsconfigs.AWBWarmstartGain", float[].class);
    public static final CaptureRequest.Key<Float> awbWarmstartCct = new CaptureRequest.Key("org.quic.camera2.statsconfigs.AWBWarmstartCCT", Float.class);
    public static final CaptureRequest.Key<float[]> awbDecisionAfterTc = new CaptureRequest.Key("org.quic.camera2.statsconfigs.AWBDecisionAfterTC", float[].class);
    public static final CaptureRequest.Key<float[]> aecStartUpSensitivity = new CaptureRequest.Key("org.quic.camera2.statsconfigs.AECStartUpSensitivity", float[].class);
    public static final CaptureRequest.Key<Float> aecLuxIndex = new CaptureRequest.Key("org.quic.camera2.statsconfigs.AECLuxIndex", Float.class);
    public static final CaptureRequest.Key<Integer> numPcrsBeforeStreamOn = new CaptureRequest.Key("org.codeaurora.qcamera3.sessionParameters.numPCRsBeforeStreamOn", Integer.class);
    public static final CaptureRequest.Key<Integer> contrastLevel = new CaptureRequest.Key("org.codeaurora.qcamera3.contrast.level", Integer.class);
    public static final CaptureRequest.Key<Integer> useSaturation = new CaptureRequest.Key("org.codeaurora.qcamera3.saturation.use_saturation", Integer.class);
    public static final CaptureRequest.Key<Integer> sharpnessStrength = new CaptureRequest.Key("org.codeaurora.qcamera3.sharpness.strength", Integer.class);
    /**
     * Not final, so other code may reassign these manual white-balance keys after class
     * initialization.
     */
    public static CaptureRequest.Key<Integer> partialMwbMode = new CaptureRequest.Key("org.codeaurora.qcamera3.manualWB.partial_mwb_mode", Integer.class);
    public static CaptureRequest.Key<Integer> colorTemperature = new CaptureRequest.Key("org.codeaurora.qcamera3.manualWB.color_temperature", Integer.class);
    public static CaptureRequest.Key<float[]> manualWbGains = new CaptureRequest.Key("org.codeaurora.qcamera3.manualWB.gains", float[].class);

    // Creates a vendor key through reflection; returns null if that fails.
    public static final CaptureRequest.Key createKey(String name, Class<?> valueClass) {
        Class<?>[] argsTypes = new Class<?>[]{String.class, Class.class};
        try {
            // Only a public (String, Class) constructor is found; if none exists,
            // NoSuchMethodException reaches the outer catch and null is returned.
            Constructor<CaptureRequest.Key> keyConstructor = CaptureRequest.Key.class.getConstructor(argsTypes);
            Object[] argsValues = new Object[]{name, valueClass};
            try {
                // Failures during construction, including access and invocation errors, are caught
                // here; the null check below only guards the debug log.
                CaptureRequest.Key key = (CaptureRequest.Key) keyConstructor.newInstance(argsValues);
                if (key != null) {
                    Log2.debug(log, "CaptureRequest.Key : " + key.getName() + ", string : " + key.toString());
                }
                return key;
            } catch (Exception e) {
                Log2.warn(log, "get custom key fail : " + e);
                return null;
            }
        } catch (NoSuchMethodException e) {
            Log2.warn(log, "getConstructor fail : " + e);
            return null;
        }
    }
}
