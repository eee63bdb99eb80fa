/*
 * Parses a JSON tuning document from a JsonReader into a tree of typed parameter objects and
 * nested ConcurrentHashMaps, all held in one map keyed by top-level field name. The constructor
 * reads the header strings and hands the "payload" object to parseTuningPayload. That method
 * dispatches each key to a helper that consumes exactly one JSON value, either an object or an
 * array, and returns a typed params object or a nested map keyed by camera id, sensor type or
 * mode. Inside the object loops, a field whose value fails is logged and skipped; a wider failure
 * is logged and rethrown after the container is closed in finally. The getters read the parsed
 * UITuningParams back from the map and fall back to defaults (null for the V2 sensor settings)
 * when it is absent, which is also the case after close empties the maps.
 */
package app.tuning;

import android.graphics.Color;
import android.util.JsonReader;

import com.android.camera.ui.UITuningParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import app.camera3.FeatureFlags;

import app.sensor.StaticSensorController;

import logging.Log2;

import common.Releasable;

/**
 * 相机调试数据类，与json字符一与一对应，结构树状
 */
public class UITuningData implements Releasable {
    /**
     * Tag passed to every Log2 call in this class, so messages from parsing and from the getters
     * share one source label.
     */
    private final Log2.LogTag logTag = new Log2.LogTag("UITuningData");
    /**
     * Top-level store keyed by the JSON names target_device, version, release_date and payload;
     * values are Strings except under "payload", which holds a UITuningParams. ConcurrentHashMap
     * refuses null values, so a field that yields nothing simply has no entry and the getters take
     * their fallback path.
     */
    private final ConcurrentHashMap<String, Object> payloads = new ConcurrentHashMap<>();


    /**
     * Reads one JSON object. The recognised keys are target_device, version and release_date, kept
     * as strings, and payload, parsed into UITuningParams. The getters read only "payload". A
     * field that throws is logged and skipped so later keys can still be read. Any other failure
     * is logged and rethrown.
     */
    public UITuningData(JsonReader reader) throws IOException {
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                // The inner try lets one bad value be logged and skipped without abandoning the
                // remaining keys; the outer try handles failures of the reader itself, such as the
                // root not being an object.
                try {
                    if ("target_device".equals(key)) {
                        payloads.put("target_device", reader.nextString());
                    } else if ("version".equals(key)) {
                        payloads.put("version", reader.nextString());
                    } else if ("release_date".equals(key)) {
                        payloads.put("release_date", reader.nextString());
                    } else if ("payload".equals(key)) {
                        // parseTuningPayload consumes the whole nested object, so on return the
                        // reader sits at the next top-level name.
                        payloads.put("payload", parseTuningPayload(reader));
                    } else {
                        // Unknown keys must have their value skipped; otherwise the next nextName
                        // call would land on a value token and throw.
                        Log2.e(logTag, "UNKNOW field: " + key + ", please check.");
                        reader.skipValue();
                    }
                } catch (Exception e) {
                    Log2.e(logTag, "Exception when parsing field: [" + key + "], error: " + e);
                    reader.skipValue();
                }
            }
            // Header fields absent from the JSON print as null here, because get returns null for
            // a missing key.
            Log2.i(logTag, "mTunningParams = { TARGET_DEVICE = " + payloads.get("target_device")
                    + ", VERSION = " + payloads.get("version") + ", RELEASE_DATE = " + payloads.get("release_date")
                    + " }");
        } catch (Exception e) {
            Log2.e(logTag, "Exception when parsing data: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            reader.endObject();
        }
    }

    /**
     * 解析前置补光params
     */
    private UITuningParams.FrontScreenFlashParam parseFrontScreenFlashParams(JsonReader reader) throws IOException {
        // Starts from the FrontScreenFlashParam defaults, so any key absent from the JSON keeps
        // its default value.
        UITuningParams.FrontScreenFlashParam result = new UITuningParams.FrontScreenFlashParam();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                try {
                    switch (key) {
                        case "front_screen_flash_alpha":
                            // JSON numbers are read as double and narrowed to float; for example
                            // 0.85 becomes 0.85f.
                            result.alpha = (float) reader.nextDouble();
                            break;
                        case "front_screen_flash_color":
                            // Color.parseColor accepts strings such as "#RRGGBB" or "#AARRGGBB".
                            // An unparsable string throws IllegalArgumentException, which the
                            // catch below logs, and color keeps its default because the assignment
                            // never happens.
                            result.color = Color.parseColor(reader.nextString());
                            break;
                        case "front_screen_flash_hollow_radius_ratio":
                            result.radiusRatio = (float) reader.nextDouble();
                            break;
                        default:
                            Log2.e(logTag, "UNKNOW field: " + key + ". Please check.");
                            reader.skipValue();
                    }
                } catch (Exception e) {
                    Log2.e(logTag, "Exception when parsing field: [" + key + "], error: " + e);
                    reader.skipValue();
                }
            }
        } catch (Exception e) {
            Log2.e(logTag, "Exception in parseFrontScreenFlashParams: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            reader.endObject();
        }
        return result;
    }

    /**
     * Reads an array of entries, each pairing camera_id with a payload array, into a map from
     * camera id to the per-sensor map built by parseCameraIdPayload. Entries missing either field
     * are dropped, and a repeated camera_id replaces the earlier entry.
     */
    private ConcurrentHashMap<String, Object> parseNightShotIntervalPayload(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                // Both fields are reset for each array element, so one entry's values cannot leak
                // into the next.
                String cameraId = null;
                ConcurrentHashMap<String, Object> payload = null;
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    try {
                        if ("camera_id".equals(key)) {
                            cameraId = reader.nextString();
                        } else if ("payload".equals(key)) {
                            payload = parseCameraIdPayload(reader);
                        } else {
                            Log2.e(logTag, "UNKNOW field: " + key + " when parseNightShotIntervalPayload, please check.");
                            reader.skipValue();
                        }

                    } catch (Exception e) {
                        Log2.e(logTag, "Exception when parsing field: [" + key + "] in parseTunningPayload, error: " + e);
                        reader.skipValue();
                    }
                }
                // The element object is closed here rather than in a finally. A failure outside
                // the per-field catch therefore goes to the outer catch and aborts the whole
                // array.
                reader.endObject();
                // The null check matters because ConcurrentHashMap throws NullPointerException on
                // a null key or value.
                if (cameraId != null && payload != null)
                    result.put(cameraId, payload);
            }
        } catch (Exception e) {
            Log2.e(logTag, "Exception in parseNightShotIntervalPayload: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            reader.endArray();
        }
        return result;
    }

    /**
     * 解析静止传感器单条参数
     */
    private UITuningParams.StaticSensorParamV2.TuningParams parseSensorParam(JsonReader reader) throws IOException {
        // Fields not present in the JSON keep the TuningParams defaults.
        UITuningParams.StaticSensorParamV2.TuningParams result = new UITuningParams.StaticSensorParamV2.TuningParams();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                try {
                    switch (key) {
                        case "sensor_name":
                            result.name = reader.nextString();
                            break;
                        case "threshold":
                            result.threshold = (float) reader.nextDouble();
                            break;
                        case "tolerant":
                            result.tolerant = (float) reader.nextDouble();
                            break;
                        case "threshold_count_num":
                            // nextInt throws NumberFormatException for a number that is not an
                            // exact int, such as 2.5; the catch logs it and the count stays at its
                            // default.
                            result.thresholdCount = reader.nextInt();
                            break;
                        case "tolerant_count_num":
                            result.tolerantCount = reader.nextInt();
                            break;
                        default:
                            Log2.e(logTag, "UNKNOWN field: " + key + ". Please check.");
                            reader.skipValue();
                    }
                } catch (Exception e) {
                    Log2.e(logTag, "Exception when parsing field: [" + key + "], error: " + e);
                    reader.skipValue();
                }
            }
        } catch (Exception e) {
            Log2.e(logTag, "Exception when parsing parseSensorParam: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            reader.endObject();
        }
        return result;
    }

    /**
     * Parses a JSON array of sensor parameter objects into a typed array in document order; an
     * empty JSON array yields a zero-length array, not null.
     */
    private UITuningParams.StaticSensorParamV2.TuningParams[] parseSensorParamArray(JsonReader reader) throws IOException {
        ArrayList<UITuningParams.StaticSensorParamV2.TuningParams> resultList = new ArrayList<>();
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                // parseSensorParam consumes exactly one object per iteration. Because there is no
                // per-element catch here, a structural error it rethrows aborts the whole array.
                resultList.add(parseSensorParam(reader));
            }
        } catch (Exception e) {
            Log2.e(logTag, "Exception when parsing parseSensorParamArray: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            reader.endArray();
        }
        // The array is presized to the list, so toArray fills it directly instead of allocating
        // another.
        UITuningParams.StaticSensorParamV2.TuningParams[] results = new UITuningParams.StaticSensorParamV2.TuningParams[resultList.size()];
        resultList.toArray(results);
        return results;
    }

    /**
     * Version one static sensor settings. Several JSON keys are aliases of one field; for example,
     * enter_sensor_threshold and enter_accelerometer_threshold both set enterThreshold, and
     * whichever appears later in the object wins.
     */
    private StaticSensorController.TuningParams parseStaticSensorParams(JsonReader reader) throws IOException {
        StaticSensorController.TuningParams result = new StaticSensorController.TuningParams();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                try {
                    switch (key) {
                        case "enter_sensor_type":
                            result.enterSensorType = reader.nextString();
                            break;
                        case "leave_sensor_type":
                            result.leaveSensorType = reader.nextString();
                            break;
                        case "enter_threshold_count_num":
                            result.enterThresholdCount = reader.nextInt();
                            // The enter threshold count is also written into leaveThresholdCount,
                            // so both counts come from this one key.
                            result.leaveThresholdCount = result.enterThresholdCount;
                            break;
                        case "leave_tolerant_count_num":
                            result.enterTolerantCount = reader.nextInt();
                            break;
                        case "enter_sensor_threshold":
                        case "enter_accelerometer_threshold":
                            result.enterThreshold = (float) reader.nextDouble();
                            break;
                        case "enter_sensor_tolerant":
                        case "enter_accelerometer_tolerant":
                            result.enterTolerant = (float) reader.nextDouble();
                            break;
                        case "leave_sensor_threshold":
                        case "leave_gyro_threshold":
                            result.leaveThreshold = (float) reader.nextDouble();
                            break;
                        case "leave_sensor_tolerant":
                        case "leave_gyro_tolerant":
                            result.leaveTolerant = (float) reader.nextDouble();
                            break;
                        default:
                            Log2.e(logTag, "UNKNOW field: " + key + ". Please check.");
                            reader.skipValue();
                    }
                } catch (Exception e) {
                    Log2.e(logTag, "Exception when parsing field: [" + key + "], error: " + e);
                    reader.skipValue();
                }
            }
        } catch (Exception e) {
            Log2.e(logTag, "Exception in parseStaticSensorParams: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            reader.endObject();
        }
        return result;
    }

    /**
     * Empties nested ConcurrentHashMaps depth first, then the outer map. Only values that are
     * themselves ConcurrentHashMaps are descended into. The UITuningParams under "payload" is
     * removed from payloads, but its own maps such as cameraTuningMap are left as they are, so a
     * caller still holding it keeps its data.
     */
    private void clearMap(final ConcurrentHashMap<?, ?> map) {
        // The null guard lets close pass payloads without checking it first.
        if (map == null)
            return;
        // ConcurrentHashMap iteration is weakly consistent, so walking the values while another
        // thread changes the map does not throw ConcurrentModificationException.
        for (Object o : map.values()) {
            if (o instanceof ConcurrentHashMap<?, ?>) {
                ConcurrentHashMap<?, ?> nestedMap = (ConcurrentHashMap<?, ?>) o;
                clearMap(nestedMap);
            }
        }
        map.clear();
    }

    /**
     * Version two static sensor settings: the sensor types as strings, plus separate arrays of
     * per-sensor thresholds for entering and for leaving, each read by parseSensorParamArray.
     */
    private UITuningParams.StaticSensorParamV2 parseStaticSensorParamsV2(JsonReader reader) throws IOException {
        UITuningParams.StaticSensorParamV2 result = new UITuningParams.StaticSensorParamV2();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                try {
                    switch (key) {
                        case "enter_sensor_type":
                            result.enterSensorType = reader.nextString();
                            break;
                        case "leave_sensor_type":
                            result.leaveSensorType = reader.nextString();
                            break;
                        case "enter_sensor_param":
                            // If the array fails part-way, parseSensorParamArray rethrows, the
                            // catch below logs it, and enterParams keeps its default.
                            result.enterParams = parseSensorParamArray(reader);
                            break;
                        case "leave_sensor_param":
                            result.leaveParams = parseSensorParamArray(reader);
                            break;
                        default:
                            Log2.e(logTag, "UNKNOWN field: " + key + ". Please check.");
                            reader.skipValue();
                    }
                } catch (Exception e) {
                    Log2.e(logTag, "Exception when parsing field: [" + key + "], error: " + e);
                    reader.skipValue();
                }
            }
        } catch (Exception e) {
            Log2.e(logTag, "Exception in parseStaticSensorParamsV2: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            reader.endObject();
        }
        return result;
    }

    /**
     * Reads an array of per-sensor-type objects into a map from sensor_type to a map holding the
     * interval values, the quick thumbnail lux range, the stable-detect flag and the per-mode
     * exposure map. Entries without sensor_type are dropped, and a repeated sensor_type replaces
     * the earlier one.
     */
    private ConcurrentHashMap<String, Object> parseCameraIdPayload(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                String sensorType = null;
                // Each interval defaults to 6000000000 when its key is absent; the long literal
                // widens to the double 6.0E9.
                double nightshotInterval = 6000000000L;
                double darkVisionInterval = 6000000000L;
                double liteNightshotInterval = 6000000000L;
                double rawHdrInterval = 6000000000L;
                // Two-element range stored when quick_thumb_lux_range is absent: 0.0 up to
                // Double.MAX_VALUE.
                Double[] quickThumbLuxRange = new Double[] {0.0d, Double.MAX_VALUE};
                boolean quickThumbStableDetect = false;
                // Starts as an empty map, so each stored entry gets an exposure_time_payload even
                // when the JSON has no nested payload or it fails to parse.
                ConcurrentHashMap<String, Object> exposureTimeValuePayload = new ConcurrentHashMap<>();

                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    try {
                        if ("sensor_type".equals(key)) {
                            sensorType = reader.nextString();
                        } else if ("night_shot_interval".equals(key)) {
                            nightshotInterval = reader.nextDouble();
                        } else if ("dark_vision_interval".equals(key)) {
                            darkVisionInterval = reader.nextDouble();
                        } else if ("lite_night_shot_interval".equals(key)) {
                            liteNightshotInterval = reader.nextDouble();
                        } else if ("raw_hdr_interval".equals(key)) {
                            rawHdrInterval = reader.nextDouble();
                        } else if ("quick_thumb_lux_range".equals(key)) {
                            quickThumbLuxRange = TuningUtils.parseDoubleArray(reader);
                        } else if ("quick_thumb_stable_detect".equals(key)) {
                            quickThumbStableDetect = reader.nextBoolean();
                        } else if ("payload".equals(key)) {
                            exposureTimeValuePayload = parseExposureTimePayload(reader);
                        } else {
                            Log2.e(logTag, "UNKNOW field: " + key + " when parseCameraIdPayload, please check.");
                            reader.skipValue();
                        }
                    } catch (Exception e) {
                        Log2.e(logTag, "Exception when parsing field: [" + key + "] in parseCameraIdPayload, error: " + e);
                        reader.skipValue();
                    }
                }
                reader.endObject();
                // All six values are stored whether they were read or defaulted, so readers of
                // this map can count on those keys being present; the numbers are boxed as Double
                // and the flag as Boolean.
                ConcurrentHashMap<String, Object> cameraIdPayload = new ConcurrentHashMap<>();
                cameraIdPayload.put("dark_vision_interval", darkVisionInterval);
                cameraIdPayload.put("night_shot_interval", nightshotInterval);
                cameraIdPayload.put("lite_night_shot_interval", liteNightshotInterval);
                cameraIdPayload.put("raw_hdr_interval", rawHdrInterval);
                cameraIdPayload.put("quick_thumb_lux_range", quickThumbLuxRange);
                cameraIdPayload.put("quick_thumb_stable_detect", quickThumbStableDetect);
                if (exposureTimeValuePayload != null)
                    cameraIdPayload.put("exposure_time_payload", exposureTimeValuePayload);
                // Without sensor_type the parsed values are discarded, because the map key would
                // be null.
                if (sensorType != null)
                    result.put(sensorType, cameraIdPayload);
            }
        } catch (Exception e) {
            Log2.e(logTag, "Exception in parseCameraIdPayload: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            reader.endArray();
        }
        return result;
    }

    /**
     * Builds the UITuningParams held under "payload". Each known key is written to a field
     * directly or through a helper; deprecated keys are skipped with an info log and unknown keys
     * with an error log.
     */
    private UITuningParams parseTuningPayload(JsonReader reader) throws IOException {
        UITuningParams result = new UITuningParams();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                try {
                    // Every key is logged at info level before dispatch, which shows how far
                    // parsing got if a later field fails.
                    Log2.i(logTag, key);
                    switch (key) {
                        case "front_flash_lux_index_range":
                            result.defaultFrontFlashLuxIndexRange = TuningUtils.parseIntArray(reader);
                            break;
                        case "front_cam_screen_flash":
                            result.screenFrontFlash = parseFrontScreenFlashParams(reader);
                            break;
                        case "selfie_night_screen_brightness":
                            result.selfieNightScreenBrightness = (float) reader.nextDouble();
                            break;
                        case "selfie_night_screen_flash_max_alpha":
                        case "selfie_night_screen_flash_color":
                            // Deprecated keys are still consumed with skipValue, so the reader
                            // stays aligned on the next name.
                            Log2.i(logTag, "DEPRECATED field: " + key + ". Please check.");
                            reader.skipValue();
                            break;
                        case "lens_hood_enable":
                            result.lensHoodEnable = reader.nextBoolean();
                            break;
                        case "lens_hood_color":
                            result.lensHoodColor = Color.parseColor(reader.nextString());
                            break;
                        case "lens_hood_position_x":
                            result.lensHoodPositionX = reader.nextInt();
                            break;
                        case "lens_hood_position_y":
                            result.lensHoodPositionY = reader.nextInt();
                            break;
                        case "lens_hood_radius":
                            result.lensHoodRadius = reader.nextInt();
                            break;
                        case "lens_hood_debug_view_enable":
                            result.lensHoodDebugViewEnable = reader.nextBoolean();
                            break;
                        case "tae_radian_offset_threshold":
                            result.taeRadianOffsetThreshold = (float) reader.nextDouble();
                            break;
                        case "static_sensor":
                            // static_sensor fills the version one sensorCallback, and
                            // static_sensor_params_v2 fills the separate staticSensorParams; both
                            // may be present and are kept independently.
                            result.sensorCallback = parseStaticSensorParams(reader);
                            break;
                        case "static_sensor_params_v2":
                            result.staticSensorParams = parseStaticSensorParamsV2(reader);
                            break;
                        case "exposure_time_value":
                            result.exposureTimeValue = TuningUtils.parseDoubleArray(reader);
                            break;
                        case "exposure_time_gain_range":
                            result.exposureTimeGain = TuningUtils.parseDoubleArray(reader);
                            break;
                        case "exposure_time_ev_num":
                            result.exposureTimeEvNum = TuningUtils.parseDoubleArray(reader);
                            break;
                        case "exposure_time_ev_weight":
                            result.exposureTimeEvWeight = TuningUtils.parseDoubleArray(reader);
                            break;
                        case "payload":
                            // This nested "payload" key holds the per-camera tree. It is keyed by
                            // camera id, then by sensor type, and each sensor type holds interval
                            // values and an exposure map keyed by mode.
                            result.cameraTuningMap = parseNightShotIntervalPayload(reader);
                            break;
                        case "front_flash_payload":
                            // Per-sensor-type front flash ranges, held alongside
                            // defaultFrontFlashLuxIndexRange, which is filled from the top-level
                            // front_flash_lux_index_range key.
                            result.frontFlashLuxIndexRangeMap = parseFrontFlashPayload(reader);
                            break;
                        case "flash_shot_burst_num":
                            // Each flash_shot_burst key sets a quickThumb field. Only while the
                            // ENABLE_IQ_TUNING_DEBUG flag is on is the same value copied into the
                            // matching stableDetect field; otherwise that field keeps its default.
                            // The flag is checked at parse time for each key.
                            result.quickThumbThresholdCount = reader.nextInt();
                            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_IQ_TUNING_DEBUG")) {
                                result.stableDetectCount = result.quickThumbThresholdCount;
                            }
                            break;
                        case "flash_shot_burst_delay":
                            // Read with nextLong, so a delay beyond int range still parses.
                            result.quickThumbIntervalMs = reader.nextLong();
                            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_IQ_TUNING_DEBUG")) {
                                result.stableDetectIntervalMs = result.quickThumbIntervalMs;
                            }
                            break;
                        case "flash_shot_burst_block_flag":
                            result.quickThumbEnable = reader.nextBoolean();
                            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_IQ_TUNING_DEBUG")) {
                                result.stableDetectEnable = result.quickThumbEnable;
                            }
                            break;
                        case "flash_shot_burst_session_limit":
                            result.quickThumbLevel = reader.nextInt();
                            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_IQ_TUNING_DEBUG")) {
                                result.stableDetectLevel = result.quickThumbLevel;
                            }
                            break;
                        case "low_end_device_critical_iso":
                            // When the feature is off, the value must still be skipped; leaving it
                            // unread would make the next nextName call fail.
                            if (FeatureFlags.getInstance().isFeatureEnabled("com.hmdglobal.feature.camera.ENABLE_LOW_END_DEVICE_WA")) {
                                result.maxExposureCount = reader.nextInt();
                            } else {
                                reader.skipValue();
                            }
                            break;
                        default:
                            Log2.e(logTag, "UNKNOW field: " + key + ". Please check.");
                            reader.skipValue();
                    }
                } catch (Exception e) {
                    Log2.e(logTag, "Exception when parsing field: [" + key + "], error: " + e);
                    reader.skipValue();
                }
            }
        } catch (Exception e) {
            Log2.e(logTag, "Exception in parseTuningPayload: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            reader.endObject();
        }
        // exposure_range is derived only after the whole object has been read, so
        // exposure_time_value and exposure_time_gain_range may appear in any order. If either is
        // missing, exposureRange keeps whatever value UITuningParams starts with.
        if (result.exposureTimeValue != null && result.exposureTimeGain != null) {
            result.exposureRange = UITuningParams.multiplyArrays(result.exposureTimeValue, result.exposureTimeGain);
        }
        return result;
    }

    /**
     * Reads an array of per-mode exposure objects into a map from mode to a map of exposure
     * arrays. The four arrays, plus exposure_range derived from value and gain, are stored only
     * when all four were read; otherwise the mode maps to an empty map.
     */
    private ConcurrentHashMap<String, Object> parseExposureTimePayload(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                String mode = null;
                // -1.0 marks exposure_time_buffer as absent, so a JSON value of exactly -1.0
                // cannot be told apart from a missing key and is not stored.
                double exposureTimeBuffer = -1.0d;
                Double[] exposureTimeValue = null;
                Double[] exposureTimeGain = null;
                Double[] exposureTimeEvNum = null;
                Double[] exposureTimeEvWeight = null;
                ConcurrentHashMap<String, Object> exposureTimePayload = new ConcurrentHashMap<>();

                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    try {
                        if ("mode".equals(key)) {
                            mode = reader.nextString();
                        } else if ("exposure_time_value".equals(key)) {
                            exposureTimeValue = TuningUtils.parseDoubleArray(reader);
                        } else if ("exposure_time_gain_range".equals(key)) {
                            exposureTimeGain = TuningUtils.parseDoubleArray(reader);
                        } else if ("exposure_time_ev_num".equals(key)) {
                            exposureTimeEvNum = TuningUtils.parseDoubleArray(reader);
                        } else if ("exposure_time_ev_weight".equals(key)) {
                            exposureTimeEvWeight = TuningUtils.parseDoubleArray(reader);
                        } else if ("exposure_time_buffer".equals(key)) {
                            exposureTimeBuffer = reader.nextDouble();
                        } else {
                            Log2.e(logTag, "UNKNOW field: " + key + " when parseCameraIdPayload, please check.");
                            reader.skipValue();
                        }
                    } catch (Exception e) {
                        Log2.e(logTag, "Exception when parsing field: [" + key + "] in parseCameraIdPayload, error: " + e);
                        reader.skipValue();
                    }
                }
                reader.endObject();

                if (exposureTimeEvNum != null && exposureTimeEvWeight != null && exposureTimeValue != null && exposureTimeGain != null) {
                    exposureTimePayload.put("exposure_time_value", exposureTimeValue);
                    exposureTimePayload.put("exposure_time_gain_range", exposureTimeGain);
                    exposureTimePayload.put("exposure_time_ev_num", exposureTimeEvNum);
                    exposureTimePayload.put("exposure_time_ev_weight", exposureTimeEvWeight);
                    // Derived per mode here, in the same way parseTuningPayload derives the
                    // top-level exposureRange.
                    Double[] targeExposureRange = UITuningParams.multiplyArrays(exposureTimeValue, exposureTimeGain);
                    exposureTimePayload.put("exposure_range", targeExposureRange);
                    if (exposureTimeBuffer != -1.0d)
                        exposureTimePayload.put("exposure_time_buffer", exposureTimeBuffer);
                }
                // Entries without mode are dropped, and a repeated mode replaces the earlier one.
                if (mode != null)
                    result.put(mode, exposureTimePayload);
            }
        } catch (Exception e) {
            Log2.e(logTag, "Exception in parseCameraIdPayload: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            reader.endArray();
        }
        return result;
    }

    /**
     * Reads an array of sensor_type and front_flash_lux_index_range pairs into a map from sensor
     * type to its Integer range array. An entry missing either field is dropped, and a repeated
     * sensor type overwrites the earlier one.
     */
    private ConcurrentHashMap<String, Object> parseFrontFlashPayload(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                String sensorType = null;
                Integer[] frontFlashLuxIndexRange = null;
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    try {
                        if ("sensor_type".equals(key)) {
                            sensorType = reader.nextString();
                        } else if ("front_flash_lux_index_range".equals(key)) {
                            frontFlashLuxIndexRange = TuningUtils.parseIntArray(reader);
                        } else {
                            Log2.e(logTag, "UNKNOW field: " + key + " when parseFrontFlashPayload, please check.");
                            reader.skipValue();
                        }
                    } catch (Exception e) {
                        Log2.e(logTag, "Exception when parsing field: [" + key + "] in parseFrontFlashPayload, error: " + e);
                        reader.skipValue();
                    }
                }
                reader.endObject();
                if (sensorType != null && frontFlashLuxIndexRange != null) {
                    result.put(sensorType, frontFlashLuxIndexRange);
                }
            }
        } catch (Exception e) {
            Log2.e(logTag, "Exception in parseFrontFlashPayload: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            reader.endArray();
        }
        return result;
    }

    /**
     * close empties payloads and the nested maps reachable from it. The object can still be called
     * afterwards, but every getter then takes its fallback path.
     */
    @Override
    public void close() {
        if (payloads != null) {
            try {
                //clear map, don't close the payloads
                clearMap(payloads);
            } catch (Exception e) {
                Log2.e(logTag, "error when close: " + e);
            }
        }
    }

    /**
     * 取出前置补光
     */
    public UITuningParams.FrontScreenFlashParam getFrontScreenFlashParams() {
        // Looks up the parsed UITuningParams; after close, or when the payload failed to parse,
        // nothing is found.
        Object payload = payloads.get("payload");

        if (payload instanceof UITuningParams &&
                ((UITuningParams) payload).screenFrontFlash != null) {
            Log2.i(logTag, "getFrontScreenFlashTuningParams" + "  " + ((UITuningParams) payload).screenFrontFlash);
            return ((UITuningParams) payload).screenFrontFlash;
        }
        Log2.w(logTag, "getFrontScreenFlashTuningParams fail, can't find UITuningParams.FrontScreenFlashParam");
        // The fallback is a new default object on each call, so changes a caller makes to it are
        // not seen by later calls.
        return new UITuningParams.FrontScreenFlashParam();
    }

    /**
     * Uses the same lookup as getFrontScreenFlashParams and returns the version one static sensor
     * settings, or a fresh default TuningParams when they are absent.
     */
    public StaticSensorController.TuningParams getStaticSensorParams() {
        Object payload = payloads.get("payload");
        if (payload instanceof UITuningParams &&
                ((UITuningParams) payload).sensorCallback != null) {
            Log2.i(logTag, "getStaticSensorTuningParams" + "  " + ((UITuningParams) payload).sensorCallback);
            return ((UITuningParams) payload).sensorCallback;
        }
        Log2.w(logTag, "getStaticSensorTuningParams fail, can't find StaticSensor.TuningParams");
        return new StaticSensorController.TuningParams();
    }

    /**
     * Unlike the other getters, this one returns null when the V2 settings are absent, so callers
     * must check for null.
     */
    public UITuningParams.StaticSensorParamV2 getStaticSensorParamsV2() {
        Object payload = payloads.get("payload");
        if (payload instanceof UITuningParams &&
                ((UITuningParams) payload).staticSensorParams != null) {
            Log2.i(logTag, "getStaticSensorTuningParamsV2" + "  " + ((UITuningParams) payload).staticSensorParams);
            return ((UITuningParams) payload).staticSensorParams;
        }
        Log2.w(logTag, "getStaticSensorTuningParams fail, can't find StaticSensor.TuningParams");
        return null;
    }

    /**
     * 取出新的调试参数
     */
    public UITuningParams getTuningParams() {
        // Returns the same UITuningParams on every call while it is loaded. After close, or if the
        // payload failed to parse, each call gets a fresh default instance.
        Object payload = payloads.get("payload");
        if (payload instanceof UITuningParams) {
            UITuningParams result = (UITuningParams) payload;
            Log2.i(logTag, "getTuningParams" + "  " + payload);
            return result;
        }
        Log2.w(logTag, "getTuningParams fail, can't find UITuningParams");
        return new UITuningParams();
    }
}
