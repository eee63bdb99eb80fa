/*
 * Holds camera UI and capture tuning values: defaults set in the constructor, plus optional
 * per-camera, per-sensor data held in nested maps. The lookup methods walk cameraTuningMap by
 * camera id and then by sensor type, falling back to "0" and "1", and finally to the values stored
 * in fields. readDefaultValues fills the exposure arrays and the night-mode interval from
 * resources only where they are still unset, so it must run before getExposureTime or
 * getSDKIntervalInternal can rely on those defaults. getExposureTime builds its result from
 * weighted piecewise-linear lookups, and the nested classes group the static-sensor and front
 * screen flash settings for printing.
 */
package com.android.camera.ui;

import android.content.Context;
import android.graphics.Color;

import com.hmdglobal.app.camera.R;

import app.sensor.StaticSensorController;
import logging.Log2;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UITuningParams {

    /**
     * Tag passed to every Log2 call in this class.
     */
    private final Log2.LogTag logger = new Log2.LogTag("UITuningParams");

    public float selfieNightScreenBrightness = 0.8f;

    /**
     * Keyed by sensor type, with Integer[] values; getFrontFlashLuxRange and toString cast each
     * value to Integer[]. While this is null, the default range below is used.
     */
    public ConcurrentHashMap<String, Object> frontFlashLuxIndexRangeMap;

    /**
     * Fallback range used when the map is null or a lookup misses. toString reads indices 0 and 1,
     * so it must keep at least two entries.
     */
    public Integer[] defaultFrontFlashLuxIndexRange = {390, 420};

    /**
     * Stays null unless assigned elsewhere; toString then prints "null".
     */
    public FrontScreenFlashParam screenFrontFlash;

    public boolean lensHoodEnable;
    public int lensHoodColor;
    public int lensHoodPositionX;
    public int lensHoodPositionY;
    public int lensHoodRadius;
    public boolean lensHoodDebugViewEnable;

    public float taeRadianOffsetThreshold;

    public StaticSensorController.TuningParams sensorCallback;
    public StaticSensorParamV2 staticSensorParams;

    /**
     * Nested lookup of camera id to sensor type to a key/value map. Inner levels must be
     * ConcurrentHashMap instances, or asMap treats them as absent.
     */
    public ConcurrentHashMap<String, Object> cameraTuningMap;

    /**
     * Interpolation y values; exposureRange supplies the matching x values, so both should follow
     * the same ascending order.
     */
    public Double[] exposureTimeValue;

    /**
     * Per-point gain, multiplied element-wise with exposureTimeValue to build exposureRange.
     */
    public Double[] exposureTimeGain;

    /**
     * Multiplier applied to each interpolated term in getExposureTime.
     */
    public Double[] exposureTimeEvNum;

    /**
     * Scales the ratio-adjusted value before each interpolation lookup.
     */
    public Double[] exposureTimeEvWeight;

    /**
     * Interpolation x axis, derived as value times gain when it is not supplied directly.
     */
    public Double[] exposureRange;

    /**
     * -1 acts as an "unset" marker: readDefaultValues replaces the value only while it equals -1,
     * and getSDKIntervalInternal returns it as the fallback.
     */
    public double nightModeSdkInterval;

    public int quickThumbThresholdCount;
    public long quickThumbIntervalMs;
    public int stableDetectCount;
    public long stableDetectIntervalMs;
    public boolean quickThumbEnable;
    public boolean stableDetectEnable;

    public int quickThumbLevel;

    public int stableDetectLevel;

    public int maxExposureCount;

    /**
     * Array and map fields stay null here; they are filled by readDefaultValues or by direct
     * assignment.
     */
    public UITuningParams() {
        selfieNightScreenBrightness = 0.8f;
        screenFrontFlash = null;
        lensHoodEnable = false;
        lensHoodColor = Color.parseColor("#000000");
        lensHoodPositionX = 0;
        lensHoodPositionY = 0;
        lensHoodRadius =  0;
        lensHoodDebugViewEnable = false;
        taeRadianOffsetThreshold = 0.1f;
        sensorCallback = null;
        staticSensorParams = null;
        nightModeSdkInterval = -1.0;

        quickThumbThresholdCount = 5;
        quickThumbIntervalMs = 200L;
        stableDetectCount = 5;
        stableDetectIntervalMs = 200L;
        quickThumbEnable = true;
        stableDetectEnable = true;

        quickThumbLevel = 2;
        stableDetectLevel = 2;
        // Integer.MAX_VALUE leaves the exposure count effectively unbounded unless it is tuned.
        maxExposureCount = Integer.MAX_VALUE;
    }

    /**
     * Maps a scene type to the scene-name key used under "exposure_time_payload": 2 gives tripod,
     * 3 gives dark_vision, and any other value gives night_shot.
     */
    public static String getSceneName(int type) {
        switch (type) {
            case 2:
                return "tripod";
            case 3:
                return "dark_vision";
            default:
                return "night_shot";
        }
    }

    /**
     * A value of any other type gives null, so callers treat a mistyped entry the same as a
     * missing one. The unchecked cast assumes String keys.
     */
    private ConcurrentHashMap<String, Object> asMap(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof ConcurrentHashMap<?, ?>) {
            return (ConcurrentHashMap<String, Object>) value;
        }
        return null;
    }

    // Piecewise-linear lookup of ys over xs, clamped to the first and last values.
    private double interpolate(double x, Double[] xs, Double[] ys) {
        // Values below the first x clamp to ys[0]. An empty xs throws here, before any length
        // check.
        if (x < xs[0]) {
            return ys[0];
        }

        // The shorter of the two arrays sets the usable length, so extra trailing entries in
        // either array are ignored.
        int len = Integer.min(xs.length, ys.length);
        if (x >= xs[len - 1]) {
            return ys[len - 1];
        }

        double[] nearbyX = new double[2];
        double[] nearbyY = new double[2];
        // Finds the first xs[i] above x and interpolates linearly between points i-1 and i. For
        // example, xs {0,10,20}, ys {100,200,400} and x=15 stop at i=2, giving
        // 200+(400-200)*5/10=300.
        for (int i = 1; i < len; i++) {
            if (x < xs[i]) {
                nearbyX[0] = xs[i - 1];
                nearbyX[1] = xs[i];
                nearbyY[0] = ys[i - 1];
                nearbyY[1] = ys[i];
                return nearbyY[0] + (nearbyY[1] - nearbyY[0]) * (x - nearbyX[0])
                        / (nearbyX[1] - nearbyX[0]);
            }
        }
        // Reached only when no bracket is found, for example when x is NaN or xs is not ascending.
        return -1;
    }

    /**
     * Returns null if either input is null. The result has the shorter length, so {1,2,3} times
     * {10,20} gives {10,40}. A null element throws when unboxed.
     */
    public static Double[] multiplyArrays(Double[] arrayA, Double[] arrayB) {
        if (arrayA == null || arrayB == null) {
            return null;
        }
        int minLength = Integer.min(arrayA.length, arrayB.length);
        Double[] result = new Double[minLength];
        for (int i = 0; i < minLength; i++) {
            result[i] = arrayA[i] * arrayB[i];
        }
        return result;
    }

    /**
     * Starts from the field arrays and swaps in the scene payload only if all four arrays exist
     * for sceneName. The chosen camera's map is resolved first, then the sensor type's map. If the
     * fallback camera "0" is also absent, cameraMap is null and no payload is used.
     */
    public int getExposureTime(String cameraId, String sensorType, long seLong,
                               float ratio, String sceneName) {
        Double[] timeValue = exposureTimeValue;
        Double[] evNum = exposureTimeEvNum;
        Double[] evWeight = exposureTimeEvWeight;
        Double[] exposureRange = this.exposureRange;
        double bufferTime = 0;

        if (cameraId == null || cameraTuningMap == null || !cameraTuningMap.containsKey(cameraId)) {
            Log2.i(logger, "get exposure time : cameraId not found, " +
                    "cameraId = " + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> cameraMap =
                cameraTuningMap != null && cameraTuningMap.containsKey(cameraId)
                ? asMap(cameraTuningMap.get(cameraId)) : null;

        // The sensor type is reset to "1" only when the camera id itself was found in the map;
        // otherwise sensorMap ends up null.
        if (cameraTuningMap != null && cameraTuningMap.containsKey(cameraId) &&
                (sensorType == null ||
                cameraMap == null ||
                !cameraMap.containsKey(sensorType))) {
            Log2.i(logger, "get exposure time : sensorType not found, " +
                    "sensorType = " + sensorType + ", use default: 1");
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorMap =
                cameraMap != null && cameraMap.containsKey(sensorType)
                ? asMap(cameraMap.get(sensorType)) : null;

        if (sensorMap != null) {
            ConcurrentHashMap<String, Object> payloadMap =
                    asMap(sensorMap.get("exposure_time_payload"));
            if (payloadMap != null && payloadMap.containsKey(sceneName)) {
                ConcurrentHashMap<String, Object> exposureMap =
                        asMap(payloadMap.get(sceneName));
                // All four keys are required together, so per-scene and default arrays are never
                // mixed.
                if (exposureMap != null
                        && exposureMap.containsKey("exposure_time_value")
                        && exposureMap.containsKey("exposure_time_ev_num")
                        && exposureMap.containsKey("exposure_time_ev_weight")
                        && exposureMap.containsKey("exposure_range")) {
                    timeValue = (Double[]) exposureMap.get("exposure_time_value");
                    evNum = (Double[]) exposureMap.get("exposure_time_ev_num");
                    evWeight = (Double[]) exposureMap.get("exposure_time_ev_weight");
                    exposureRange = (Double[]) exposureMap.get("exposure_range");
                } else {
                    Log2.i(logger, "get exposure time : payload data not found" +
                            " for target mode, using default parameters to compute exposure time");
                }
                // The buffer is read independently and still applies when the four arrays fall
                // back to defaults.
                if (exposureMap != null && exposureMap.containsKey("exposure_time_buffer")) {
                    bufferTime = (Double) exposureMap.get("exposure_time_buffer");
                }
            } else {
                Log2.i(logger, "get exposure time : payload data not found" +
                        " for target every mode, using default parameters to compute exposure time");
            }
        } else {
            Log2.i(logger, "get exposure time : payload data not found" +
                    ", using default parameters to compute exposure time");
        }

        // Any array still null here, for example because readDefaultValues never ran and no
        // payload matched, returns -1.
        if (timeValue == null || evNum == null || evWeight == null || exposureRange == null) {
            Log2.e(logger, "Tuning data not ready, return -1.");
            return -1;
        }

        double exposeSum = 0;
        // Each term looks up evWeight[i]*r on exposureRange, reads the matching timeValue, and
        // multiplies it by evNum[i]. For example, with exposureRange {0,10,20}, timeValue
        // {1e6,2e6,4e6}, evNum {2}, evWeight {1}, seLong 15 and ratio 1, the term is 2*3e6=6e6.
        double r = seLong * ratio;
        int min = Integer.min(evNum.length, evWeight.length);
        for (int i = 0; i < min; i++) {
            exposeSum += evNum[i] * interpolate(evWeight[i] * r, exposureRange, timeValue);
        }
        exposeSum += bufferTime;
        // The sum is divided by 1e6 and the cast truncates toward zero, so the example above
        // returns 6.
        return (int) ((exposeSum) / 1e6);
    }

    /**
     * Parses each resource string with Double.parseDouble, so a non-numeric entry throws
     * NumberFormatException.
     */
    private Double[] loadDoubleArray(Context context, int id) {
        String[] strArray = context.getResources().getStringArray(id);
        Double[] arrayDouble = null;
        if (strArray != null) {
            arrayDouble = new Double[strArray.length];
            for (int i = 0; i < strArray.length; i++) {
                arrayDouble[i] = Double.parseDouble(strArray[i]);
            }
        } else {
            Log2.w(logger, "default array is null");
        }
        return arrayDouble;
    }

    /**
     * Looks up the requested sensor type, then "1", then the default array. A null sensor type is
     * treated as "1". The stored array itself is returned, so a caller that writes to it changes
     * the stored range.
     */
    public Integer[] getFrontFlashLuxRange(String sensorType) {
        if (frontFlashLuxIndexRangeMap == null) {
            return defaultFrontFlashLuxIndexRange;
        }

        if (sensorType == null) {
            sensorType = "1";
        }

        Integer[] result = (Integer[]) frontFlashLuxIndexRangeMap.get(sensorType);
        if (result == null) {
            if (!("1".equals(sensorType)) && (frontFlashLuxIndexRangeMap.get("1") != null)) {
                Log2.i(logger, "get front flash lux range : sensorType not found, " +
                        "sensorType = " + sensorType + ", use default: 1");
                result = (Integer[]) frontFlashLuxIndexRangeMap.get("1");
            } else {
                result = defaultFrontFlashLuxIndexRange;
            }
        }
        return result;
    }


    /**
     * Walks the same camera/sensor fallback as getExposureTime and returns {0, Double.MAX_VALUE}
     * when the map or the "quick_thumb_lux_range" key is missing.
     */
    public Double[] getQuickThumbLuxRange(String cameraId, String sensorType) {
        Log2.i(logger, "getQuickThumbLuxRange E { camera_id = " + cameraId
                + ", sensor_type = " + sensorType + " }");

        Double[] defaultRange = {0.0, Double.MAX_VALUE};
        if (cameraTuningMap == null) {
            Log2.w(logger, "getQuickThumbLuxRange fail, interval not found, use default");
            return defaultRange;
        }

        if (cameraId == null || !cameraTuningMap.containsKey(cameraId)) {
            Log2.i(logger, "getQuickThumbLuxRange fail, camera_id not found, " +
                    "camera_id = " + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> cameraMap =
                cameraTuningMap != null && cameraTuningMap.containsKey(cameraId)
                        ? asMap(cameraTuningMap.get(cameraId)) : null;

        // The sensor type is reset only when it is null or when the camera map exists and lacks
        // it. The key lookup then misses and the default range is returned.
        if (cameraTuningMap.containsKey(cameraId) && (sensorType == null ||
                (cameraMap != null && !cameraMap.containsKey(sensorType)))) {
            Log2.i(logger, "getQuickThumbLuxRange fail, sensor_type not found, " +
                    "sensor_type = " + sensorType + ", use default: 1");
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> exposureMap =
                cameraMap != null && cameraMap.containsKey(sensorType)
                        ? asMap(cameraMap.get(sensorType)) : null;

        if (exposureMap == null ||
                !exposureMap.containsKey("quick_thumb_lux_range")) {
            Log2.w(logger, "getQuickThumbLuxRange fail, value not found, use default");
            return defaultRange;
        }

        // The stored value must be a Double[], or this cast throws ClassCastException.
        Double[] range = (Double[]) exposureMap.get("quick_thumb_lux_range");
        Log2.i(logger, "getQuickThumbLuxRange: quick_thumb_lux_range = " +
                Arrays.toString(range));
        Log2.i(logger, "getQuickThumbLuxRange X");
        return range;
    }

    /**
     * Uses the same camera/sensor fallback and returns false when tuning data or the
     * "quick_thumb_stable_detect" key is missing.
     */
    public boolean isQuickThumbStableDetect(String cameraId, String sensorType) {
        Log2.i(logger, "getQuickThumbStableDetect E { camera_id = " + cameraId
                + ", sensor_type = " + sensorType + " }");
        if (cameraTuningMap == null) {
            Log2.w(logger, "getQuickThumbStableDetect fail, interval not found, use default");
            return false;
        }

        if (cameraId == null || !cameraTuningMap.containsKey(cameraId)) {
            Log2.i(logger, "getQuickThumbStableDetect fail, camera_id not found, " +
                    "camera_id = " + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> cameraMap =
                cameraTuningMap != null && cameraTuningMap.containsKey(cameraId)
                        ? asMap(cameraTuningMap.get(cameraId)) : null;

        if (cameraTuningMap.containsKey(cameraId) && (sensorType == null ||
                (cameraMap != null && !cameraMap.containsKey(sensorType)))) {
            Log2.i(logger, "getQuickThumbStableDetect fail, sensor_type not found, " +
                    "sensor_type = " + sensorType + ", use default: 1");
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> exposureMap =
                cameraMap != null && cameraMap.containsKey(sensorType)
                        ? asMap(cameraMap.get(sensorType)) : null;

        if (exposureMap == null ||
                !exposureMap.containsKey("quick_thumb_stable_detect")) {
            Log2.w(logger, "getQuickThumbStableDetect fail, value not found, use default");
            return false;
        }

        // Unboxes the stored value, so it must be a non-null Boolean.
        boolean result = (boolean) exposureMap.get("quick_thumb_stable_detect");
        Log2.i(logger, "getQuickThumbStableDetect: quick_thumb_stable_detect = " + result);
        Log2.i(logger, "getQuickThumbStableDetect X");
        return result;
    }

    /**
     * Chooses the interval key by mode: 3 reads dark_vision, 4 reads raw_hdr, 5 reads
     * lite_night_shot, and 1, 2 or any other value read night_shot.
     */
    public double getNightModeInterval(int cameraMod, String cameraId,  String sensorType) {
        double result;
        switch(cameraMod) {
            case 3:
                result = getSDKIntervalInternal(cameraId, sensorType, "dark_vision_interval");
                break;
            case 1:
            case 2:
                result = getSDKIntervalInternal(cameraId, sensorType, "night_shot_interval");
                break;
            case 5:
                result = getSDKIntervalInternal(cameraId, sensorType, "lite_night_shot_interval");
                break;
            case 4:
                result = getSDKIntervalInternal(cameraId, sensorType, "raw_hdr_interval");
                break;
            default:
                result = getSDKIntervalInternal(cameraId, sensorType, "night_shot_interval");
                break;
        }
        return result;
    }

    /**
     * Falls back to nightModeSdkInterval, which stays -1 until readDefaultValues has loaded the
     * resource value.
     */
    public double getSDKIntervalInternal(String cameraId, String sensorType, String key) {
        double defaultInterval = nightModeSdkInterval;
        if (cameraTuningMap == null) {
            Log2.w(logger, "getSDKIntervalInternal fail, interval not found, use default interval: "
                    + defaultInterval);
            return defaultInterval;
        }

        if (cameraId == null || !cameraTuningMap.containsKey(cameraId)) {
            Log2.i(logger, "getSDKIntervalInternal fail, camera_id not found, " +
                    "camera_id = " + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> cameraMap =
                cameraTuningMap != null && cameraTuningMap.containsKey(cameraId)
                        ? asMap(cameraTuningMap.get(cameraId)) : null;

        // The sensor type is reset to "1" only when it is null or absent from an existing camera
        // map.
        if (cameraTuningMap.containsKey(cameraId) && (sensorType == null ||
                (cameraMap != null && !cameraMap.containsKey(sensorType)))) {
            Log2.i(logger, "getSDKIntervalInternal fail, camera_id not found, " +
                    "camera_id = " + cameraId + ", use default: 0");
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> exposureMap =
                cameraMap != null && cameraMap.containsKey(sensorType)
                        ? asMap(cameraMap.get(sensorType)) : null;

        if (exposureMap == null ||
                !exposureMap.containsKey(key)) {
            Log2.w(logger, "getSDKIntervalInternal fail, value not found, use default interval: "
                    + defaultInterval);
            return defaultInterval;
        }

        // The stored value must be a Double; anything else throws on the cast.
        return (double) exposureMap.get(key);
    }

    /**
     * Each field loads only while it is null, so values assigned before this call are kept.
     */
    public void readDefaultValues(Context context) {
        Log2.i(logger, "read default value");
        if (exposureTimeValue == null) {
            exposureTimeValue = loadDoubleArray(context, R.array.exposure_time_value);
        }

        if (exposureTimeEvNum == null) {
            exposureTimeEvNum = loadDoubleArray(context, R.array.exposure_time_ev_num);
        }

        if (exposureTimeEvWeight == null) {
            exposureTimeEvWeight = loadDoubleArray(context, R.array.exposure_time_ev_weight);
        }

        if (exposureTimeGain == null) {
            exposureTimeGain = loadDoubleArray(context, R.array.exposure_time_gain);
        }

        // Runs after both value and gain are loaded, because the range is their element-wise
        // product. If either is missing, the range stays null and getExposureTime returns -1.
        if (exposureRange == null) {
            exposureRange = multiplyArrays(exposureTimeValue, exposureTimeGain);
        }

        if (exposureTimeEvWeight == null) {
            exposureTimeEvWeight = loadDoubleArray(context, R.array.exposure_time_ev_weight);
        }

        // The resource string must parse as a double, or this throws NumberFormatException.
        if (nightModeSdkInterval == -1) {
            nightModeSdkInterval = Double.parseDouble(
                    context.getResources().getString(R.string.night_mode_sdk_interval));
        }
    }

    /**
     * Prints every non-null per-sensor front flash range, or the default when none exist.
     * Exposure, quick-thumb and interval fields are not included.
     */
    @Override
    public String toString() {
        String frontFlashLuxIndexRangeStr = "";
        if (frontFlashLuxIndexRangeMap != null) {
            Set<String> keySet = frontFlashLuxIndexRangeMap.keySet();
            for (String key : keySet) {
                Integer[] ranges =
                        (Integer[]) frontFlashLuxIndexRangeMap.get(key);
                if (ranges != null) {
                    // Reads only the first two entries of each range, so a shorter array throws.
                    frontFlashLuxIndexRangeStr +=
                            (", front_flash_lux_index_range[" + key + "]= [" +
                                    ranges[0] + ", " + ranges[1] + "]");
                }
            }
        }

        if (frontFlashLuxIndexRangeStr.equals("")) {
            frontFlashLuxIndexRangeStr += ", front_flash_lux_index_range= [" +
                    defaultFrontFlashLuxIndexRange[0] + ", " +
                    defaultFrontFlashLuxIndexRange[1] + "]" ;
        }

        String result = "UITuningParams {" +
                "selfie_night_screen_brightness=" + selfieNightScreenBrightness +
                frontFlashLuxIndexRangeStr +
                ", screen_front_flash = " + screenFrontFlash +
                ", lens_hood_enable=" + lensHoodEnable +
                ", lens_hood_color=" + lensHoodColor +
                ", lens_hood_position_x=" + lensHoodPositionX +
                ", lens_hood_position_y=" + lensHoodPositionY +
                ", lens_hood_radius=" + lensHoodRadius +
                ", lens_hood_debug_view_enable=" + lensHoodDebugViewEnable +
                ", tae_radian_offset_threshold =" + taeRadianOffsetThreshold +
                "}";
        return result;
    }

    /**
     * Groups the static-sensor settings for entering and for leaving a state, each as a sensor
     * type plus a list of TuningParams.
     */
    public static class StaticSensorParamV2 {

        public String enterSensorType;

        public TuningParams[] enterParams;

        public String leaveSensorType;

        public TuningParams[] leaveParams;

        /**
         * Builds one tab-indented line per element inside brackets, and returns "null" for a null
         * array.
         */
        private String paramsToString(TuningParams[] params) {
            if (params == null) {
                return "null";
            }
            int len = params.length;
            String tmp = "[\n";
            for (int i = 0; i < len; i++) {
                tmp += ("\t" + params[i].toString() + "\n");
            }
            tmp += "]";
            return tmp;
        }

        @Override
        public String toString() {
            return "StaticSensorParamV2 {" +
                "enterSensorType: " + enterSensorType +
                ", enterParams: " + paramsToString(enterParams) +
                ", leaveSensorType: " + leaveSensorType +
                ", leaveParams: " + paramsToString(leaveParams) +
                '}';
        }

        /**
         * Plain holder for a named threshold with a count and a tolerance with a count; toString
         * prints all five fields.
         */
        public static class TuningParams {
            public String name;

            public int thresholdCount;

            public int tolerantCount;

            public float threshold;

            public float tolerant;

            @Override
            public String toString() {
                return "StaticSensorParamV2.TuningParams {" +
                    "name: " + name +
                    ", thresholdCount: " + thresholdCount +
                    ", tolerantCount: " + tolerantCount +
                    ", threshold: " + threshold +
                    ", tolerant: " + tolerant +
                    '}';
            }
        }
    }

    /**
     * Screen flash look used for front capture. It defaults to 0.8 alpha, color #CCCCCC and a
     * radius ratio of 5/12, about 0.4167.
     */
    public static class FrontScreenFlashParam {
        public float alpha;
        public int color;
        public float radiusRatio;

        public FrontScreenFlashParam() {
            alpha = 0.8f;
            color = Color.parseColor("#CCCCCC");
            radiusRatio = 5.0f/12.0f;
        }

        @Override
        public String toString() {
            return "FrontScreenFlashParam alpha " + alpha + ", color: " + color +
                    ", radius_ratio: " + radiusRatio;
        }
    }
}
