/*
 * Parses a JSON camera tuning document from a JsonReader once, in the constructor, into a tree of
 * nested ConcurrentHashMaps, then answers lookups of fusion thresholds by camera id and sensor
 * type. The constructor reads the top-level fields and passes "payload" down through four parse
 * methods, each consuming one nesting level: the camera array, the sensor array, the range array,
 * and then the range object. A feature flag read before parsing decides whether range entries
 * keyed by "iso_range" or by "lux_index_range" are kept. Unknown or failing fields are logged and
 * skipped so parsing goes on, and close() empties the whole tree.
 */
package app.tuning;

import android.util.JsonReader;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import app.camera3.FeatureFlags;

import logging.Log2;
import logging.Log2.LogTag;

import common.Releasable;

public class TuningDataParser3 implements Releasable {
    /**
     * Fixed at construction; parseSensorTypePayload reads it to choose which range field survives.
     */
    private final boolean luxTuningEnabled;
    /**
     * Holds "target_device", "version" and "release_date" strings plus "payload", a map of camera
     * id to sensor type to per-sensor map, where the per-sensor map holds range entries and the
     * threshold arrays.
     */
    private final ConcurrentHashMap<String, Object> tuningData;
    private final LogTag logger = new LogTag("MeropeTuningData");

    /**
     * Expects the reader to be positioned at the start of a top-level object, which is consumed. A
     * failure inside one field is handled per field; anything escaping that is logged and rethrown
     * to the caller.
     */
    public TuningDataParser3(JsonReader jsonReader) throws IOException {
        Log2.info(this.logger, "init E");
        // Must be set before the payload is parsed, because parseSensorTypePayload consults it
        // while reading.
        this.luxTuningEnabled = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");
        Log2.info(this.logger, "IQ_TUNING_BY_LUX_SUPPORTED = " + this.luxTuningEnabled);
        this.tuningData = new ConcurrentHashMap<>();
        try {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String nextName = jsonReader.nextName();
                // A failing field is logged and followed by skipValue instead of ending the whole
                // parse.
                try {
                    if ("target_device".equals(nextName)) {
                        this.tuningData.put("target_device", jsonReader.nextString());
                    } else if ("version".equals(nextName)) {
                        this.tuningData.put("version", jsonReader.nextString());
                    } else if ("release_date".equals(nextName)) {
                        this.tuningData.put("release_date", jsonReader.nextString());
                    } else if ("payload".equals(nextName)) {
                        // Stores the camera id map that both getters start from.
                        this.tuningData.put("payload", parseTunningPayload(jsonReader));
                    } else {
                        Log2.error(this.logger, "UNKNOW field: " + nextName + ", please check.");
                        // Skipping the value keeps the reader aligned on the next name.
                        jsonReader.skipValue();
                    }
                } catch (Exception e) {
                    Log2.error(this.logger, "Exception when parsing field: [" + nextName + "], error: " + e);
                    jsonReader.skipValue();
                }
            }
            Log2.info(this.logger, "mTunningParams = { TARGET_DEVICE = " + this.tuningData.get("target_device") + ", VERSION = " + this.tuningData.get("version") + ", RELEASE_DATE = " + this.tuningData.get("release_date") + " }");
        } catch (Exception e) {
            Log2.error(this.logger, "Exception when parsing data: " + e);
            e.printStackTrace();
            // Rethrown so construction fails; the finally block still calls endObject and logs the
            // exit.
            throw e;
        } finally {
            jsonReader.endObject();
            Log2.info(this.logger, "init X");
        }
    }

    /**
     * Reads an array of objects, each needing "camera_id" and "payload", and returns camera id to
     * sensor map; for example [{"camera_id":"0","payload":[...]}] gives {"0": {...}}. An empty
     * array gives an empty map, and a repeated camera id replaces the earlier entry.
     */
    private ConcurrentHashMap<String, Object> parseTunningPayload(JsonReader jsonReader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        try {
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                jsonReader.beginObject();
                String cameraId = null;
                ConcurrentHashMap<String, Object> cameraIdPayload = null;
                while (jsonReader.hasNext()) {
                    String nextName = jsonReader.nextName();
                    try {
                        if ("camera_id".equals(nextName)) {
                            cameraId = jsonReader.nextString();
                        } else if ("payload".equals(nextName)) {
                            cameraIdPayload = parseCameraIdPayload(jsonReader);
                        } else {
                            Log2.error(this.logger, "UNKNOW field: " + nextName + " when parseTunningPayload, please check.");
                            jsonReader.skipValue();
                        }
                    } catch (Exception e) {
                        Log2.error(this.logger, "Exception when parsing field: [" + nextName + "] in parseTunningPayload, error: " + e);
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                // An entry missing either field, or whose sensor array came back null after an
                // error, is dropped.
                if (!(cameraId == null || cameraIdPayload == null)) {
                    result.put(cameraId, cameraIdPayload);
                }
            }
        } catch (Exception e) {
            Log2.error(this.logger, "Exception in parseTunningPayload: " + e);
            e.printStackTrace();
            // Unlike the deeper levels, an error here is rethrown rather than turned into a null
            // result.
            throw e;
        } finally {
            jsonReader.endArray();
        }
        return result;
    }

    /**
     * Reads an array of sensor objects into sensor type to sensor map. On an exception it skips
     * the rest of the array and returns null, so the caller drops the whole camera entry.
     */
    private ConcurrentHashMap<String, Object> parseCameraIdPayload(JsonReader jsonReader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        jsonReader.beginArray();
        try {
            // Declared outside the per-object loop, so a threshold read in one sensor object is
            // also attached to later objects in the same array that lack it. Example: if sensor
            // "1" gives [100,200] and sensor "2" gives none, both end up with [100,200].
            Integer[] distanceThreshold = null;
            Float[] luxIndexThreshold = null;
            while (jsonReader.hasNext()) {
                jsonReader.beginObject();
                String sensorType = null;
                ConcurrentHashMap<String, Object> sensorTypePayload = null;
                while (jsonReader.hasNext()) {
                    String nextName = jsonReader.nextName();
                    try {
                        if ("sensor_type".equals(nextName)) {
                            sensorType = jsonReader.nextString();
                        } else if ("fusion_distance_threshold".equals(nextName)) {
                            distanceThreshold = TuningUtils.parseIntArray(jsonReader);
                        } else if ("fusion_lux_index_threshold".equals(nextName)) {
                            luxIndexThreshold = TuningUtils.parseFloatArray(jsonReader);
                        } else if ("payload".equals(nextName)) {
                            sensorTypePayload = parseSensorTypePayload(jsonReader);
                        } else {
                            Log2.error(this.logger, "UNKNOW field: " + nextName + " when parseCameraIdPayload, please check.");
                            jsonReader.skipValue();
                        }
                    } catch (Exception e) {
                        Log2.error(this.logger, "Exception when parsing field: [" + nextName + "] in parseCameraIdPayload, error: " + e);
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                // Thresholds are stored in the same map as the range entries, under fixed keys;
                // the getters read them from there.
                if (!(sensorTypePayload == null || distanceThreshold == null)) {
                    sensorTypePayload.put("fusion_distance_threshold", distanceThreshold);
                }
                if (!(sensorTypePayload == null || luxIndexThreshold == null)) {
                    sensorTypePayload.put("fusion_lux_index_threshold", luxIndexThreshold);
                }
                // A sensor object is kept only when it has both a type and a parsed payload.
                if (!(sensorType == null || sensorTypePayload == null)) {
                    result.put(sensorType, sensorTypePayload);
                }
            }
        } catch (Exception e) {
            Log2.error(this.logger, "Exception in parseCameraIdPayload: " + e);
            e.printStackTrace();
            // Draining the remaining elements lets the endArray in finally match the array that
            // was opened.
            while (jsonReader.hasNext()) {
                jsonReader.skipValue();
            }
            result = null;
        } finally {
            jsonReader.endArray();
        }
        return result;
    }

    /**
     * Reads an array of range objects into range value to range map. With luxTuningEnabled true,
     * only "lux_index_range" entries are kept; with it false, only "iso_range" entries are kept.
     * Example: with the flag off, {"lux_index_range":"x","payload":{}} sets rangeIgnored, skips
     * the payload, and adds nothing.
     */
    private ConcurrentHashMap<String, Object> parseSensorTypePayload(JsonReader jsonReader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        jsonReader.beginArray();
        try {
            while (jsonReader.hasNext()) {
                jsonReader.beginObject();
                String rangeKey = null;
                // Set once a range field is skipped for the current lux tuning mode; such an entry is dropped.
                boolean rangeIgnored = false;
                ConcurrentHashMap<String, Object> rangePayload = null;
                while (jsonReader.hasNext()) {
                    String nextName = jsonReader.nextName();
                    try {
                        if ("iso_range".equals(nextName)) {
                            // With lux tuning on, ISO ranges are skipped along with their payload.
                            if (this.luxTuningEnabled) {
                                rangeIgnored = true;
                                jsonReader.skipValue();
                                Log2.error(this.logger, "IQ_TUNING_BY_LUX_SUPPORTED enabled, The field: " + nextName + " will be ignored, please check.");
                            } else {
                                rangeKey = jsonReader.nextString();
                            }
                        } else if ("lux_index_range".equals(nextName)) {
                            if (this.luxTuningEnabled) {
                                rangeKey = jsonReader.nextString();
                            } else {
                                rangeIgnored = true;
                                jsonReader.skipValue();
                                Log2.error(this.logger, "IQ_TUNING_BY_LUX_SUPPORTED disabled, The field: " + nextName + " will be ignored, please check.");
                            }
                        } else if ("payload".equals(nextName)) {
                            // Skipping here only works when the range field comes before
                            // "payload"; otherwise the payload is parsed and then discarded by the
                            // check after the object ends.
                            if (!rangeIgnored) {
                                rangePayload = parseIsoRangePayload(jsonReader);
                            } else {
                                jsonReader.skipValue();
                            }
                        } else {
                            Log2.error(this.logger, "UNKNOW field: " + nextName + " when parseSensorTypePayload, please check.");
                            jsonReader.skipValue();
                        }
                    } catch (Exception e) {
                        Log2.error(this.logger, "Exception when parsing field: [" + nextName + "] in parseSensorTypePayload, error: " + e);
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                // Needs a kept range key and a parsed payload; an ignored range drops the entry
                // whatever order its fields came in.
                if (!(rangeIgnored || rangeKey == null || rangePayload == null)) {
                    result.put(rangeKey, rangePayload);
                }
            }
        } catch (Exception e) {
            Log2.error(this.logger, "Exception in parseSensorTypePayload: " + e);
            e.printStackTrace();
            while (jsonReader.hasNext()) {
                jsonReader.skipValue();
            }
            // A null result makes parseCameraIdPayload skip this sensor entry.
            result = null;
        } finally {
            jsonReader.endArray();
        }
        return result;
    }

    /**
     * Reads one object and logs and skips every field it finds, so without an exception it returns
     * an empty map; range entries therefore hold empty maps.
     */
    private ConcurrentHashMap<String, Object> parseIsoRangePayload(JsonReader jsonReader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String nextName = jsonReader.nextName();
            try {
                Log2.error(this.logger, "UNKNOW field: " + nextName + " when parseIsoRangePayload, please check.");
                jsonReader.skipValue();
            } catch (Exception e) {
                Log2.error(this.logger, "Exception when parsing field: [" + nextName + "] in parseIsoRangePayload, error: " + e);
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
        return result;
    }

    /**
     * Returns the value only when it is a ConcurrentHashMap and null for null or any other type,
     * so callers treat missing and wrongly typed nodes alike.
     */
    private ConcurrentHashMap<String, Object> castMap(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof ConcurrentHashMap) {
            return (ConcurrentHashMap) value;
        }
        return null;
    }

    /**
     * Walks payload, then camera, then sensor. A null or unknown cameraId falls back to "0" and a
     * null or unknown sensorType to "1"; if a fallback key is also missing, castMap yields null
     * and so does the method. Example: ("5","2") with only camera "0" holding sensor "1" returns
     * that sensor's array.
     */
    public Integer[] getFusionDistanceThreshold(String cameraId, String sensorType) {
        Log2.info(this.logger, "getFusionDistanceThreshold E { camera_id = " + cameraId + ", sensor_type = " + sensorType + " }");
        ConcurrentHashMap<String, Object> cameraIdMap = castMap(this.tuningData.get("payload"));
        // No payload is present when parsing failed on that field or after close() emptied the
        // tree.
        if (cameraIdMap == null) {
            Log2.error(this.logger, "getFusionDistanceThreshold error, cast_map is null.");
            return null;
        }
        if (cameraId == null || !cameraIdMap.containsKey(cameraId)) {
            Log2.error(this.logger, "getFusionDistanceThreshold fail, camera_id not found, camera_id = " + cameraId + ", use default: " + "0");
            cameraId = "0";
        }
        ConcurrentHashMap<String, Object> sensorTypeMap = castMap(cameraIdMap.get(cameraId));
        if (sensorTypeMap == null) {
            return null;
        }
        if (sensorType == null || !sensorTypeMap.containsKey(sensorType)) {
            Log2.error(this.logger, "getFusionDistanceThreshold fail, sensor_type not found, sensor_type = " + sensorType + ", use default: " + "1");
            sensorType = "1";
        }
        ConcurrentHashMap<String, Object> sensorPayload = castMap(sensorTypeMap.get(sensorType));
        // Null when the sensor map is missing or no distance array was attached to it during
        // parsing.
        return sensorPayload == null ? null : (Integer[]) sensorPayload.get("fusion_distance_threshold");
    }

    /**
     * Same lookup and fallbacks as getFusionDistanceThreshold, but for the lux index array; the
     * lookup runs whatever the lux tuning flag says.
     */
    public Float[] getFusionLuxIndexThreshold(String cameraId, String sensorType) {
        Log2.info(this.logger, "getFusionLuxIndexThreshold E { camera_id = " + cameraId + ", sensor_type = " + sensorType + " }");
        ConcurrentHashMap<String, Object> cameraIdMap = castMap(this.tuningData.get("payload"));
        if (cameraIdMap == null) {
            Log2.error(this.logger, "getFusionLuxIndexThreshold error, cast_map is null.");
            return null;
        }
        if (cameraId == null || !cameraIdMap.containsKey(cameraId)) {
            Log2.error(this.logger, "getFusionLuxIndexThreshold fail, camera_id not found, camera_id = " + cameraId + ", use default: " + "0");
            cameraId = "0";
        }
        ConcurrentHashMap<String, Object> sensorTypeMap = castMap(cameraIdMap.get(cameraId));
        if (sensorTypeMap == null) {
            return null;
        }
        if (sensorType == null || !sensorTypeMap.containsKey(sensorType)) {
            Log2.error(this.logger, "getFusionLuxIndexThreshold fail, sensor_type not found, sensor_type = " + sensorType + ", use default: " + "1");
            sensorType = "1";
        }
        ConcurrentHashMap<String, Object> sensorPayload = castMap(sensorTypeMap.get(sensorType));
        return sensorPayload == null ? null : (Float[]) sensorPayload.get("fusion_lux_index_threshold");
    }

    /**
     * Clears nested maps depth-first before clearing the parent, so every level of the tree is
     * emptied; threshold arrays are not maps and are only dropped with their parent.
     */
    private void clearMap(ConcurrentHashMap<?, ?> concurrentHashMap) {
        if (concurrentHashMap != null) {
            for (Object next : concurrentHashMap.values()) {
                if (next instanceof ConcurrentHashMap) {
                    clearMap((ConcurrentHashMap) next);
                }
            }
            concurrentHashMap.clear();
        }
    }

    /**
     * After close the top-level map is empty, so both getters log that the payload map is null and
     * return null.
     */
    @Override
    public void close() {
        ConcurrentHashMap<String, Object> concurrentHashMap = this.tuningData;
        if (concurrentHashMap != null) {
            try {
                clearMap(concurrentHashMap);
            } catch (Exception e) {
                // Failures during clearing are logged and not rethrown, so close never throws.
                Log2.error(this.logger, "error when close: " + e);
            }
        }
    }
}
