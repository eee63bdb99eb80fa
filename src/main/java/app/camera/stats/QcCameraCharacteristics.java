/*
 * Holds keys for device-specific static camera metadata that other classes pass to
 * CameraCharacteristics.get. Keys built with the Key constructor are non-null. Keys built through
 * createKey, which uses reflection, hold null whenever that construction fails.
 */
package app.camera.stats;

import android.hardware.camera2.CameraCharacteristics;

import java.lang.reflect.Constructor;

import logging.Log2;

public class QcCameraCharacteristics {

    /**
     * Must stay above the keys, because static fields initialize in textual order and createKey
     * logs with this tag while the fields below are built.
     */
    private static final Log2.LogTag log = new Log2.LogTag("QCCameraCharacteristics");

    public static final CameraCharacteristics.Key<int[]> customHfrFpsTable = new CameraCharacteristics.Key("org.quic.camera2.customhfrfps.info.CustomHFRFpsTable", int[].class);
    public static final CameraCharacteristics.Key<int[]> streamBasedFpsTable = new CameraCharacteristics.Key("org.quic.camera2.streamBasedFPS.info.StreamBasedFPSTable", int[].class);
    /**
     * Built through createKey, so this field and exposureTimeRange hold null if reflective
     * construction failed.
     */
    public static final CameraCharacteristics.Key<int[]> exposureMeteringModes = createKey("org.codeaurora.qcamera3.exposure_metering.available_modes", int[].class);
    public static CameraCharacteristics.Key<long[]> exposureTimeRange = createKey("org.codeaurora.qcamera3.iso_exp_priority.exposure_time_range", long[].class);

    public static final CameraCharacteristics.Key<int[]> sharpnessRange = new CameraCharacteristics.Key("org.codeaurora.qcamera3.sharpness.range", int[].class);

    public static CameraCharacteristics.Key<int[]> manualWbColorTemperatureRange = new CameraCharacteristics.Key("org.codeaurora.qcamera3.manualWB.color_temperature_range", int[].class);

    public static CameraCharacteristics.Key<float[]> manualWbGainsRange = new CameraCharacteristics.Key("org.codeaurora.qcamera3.manualWB.gains_range", float[].class);

    // Creates a vendor key through reflection; returns null if that fails.
    private static final CameraCharacteristics.Key createKey(String name, Class<?> valueClass) {
        Class<?>[] argsTypes = new Class<?>[]{String.class, Class.class};
        try {
            // getConstructor finds only public constructors; without a public (String, Class) one,
            // NoSuchMethodException reaches the outer catch and null is returned.
            Constructor<CameraCharacteristics.Key> keyConstructor = CameraCharacteristics.Key.class.getConstructor(argsTypes);
            Object[] argsValues = new Object[]{name, valueClass};
            try {
                // Any failure while invoking the constructor, such as an access or invocation
                // error, is caught here and also yields null instead of breaking class
                // initialization.
                CameraCharacteristics.Key key = (CameraCharacteristics.Key) keyConstructor.newInstance(argsValues);
                if (key != null) {
                    Log2.debug(log, "CameraCharacteristics.Key : " + key.getName() + ", string : " + key.toString());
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
