/*
 * Parses a JSON tuning document from an android.util.JsonReader into a tree of nested
 * ConcurrentHashMaps, then answers capture and processing lookups from that tree. The constructor
 * walks the document top-down with one private parser per level: camera id, sensor type, range
 * entry, then capture and processing parameters. Unknown or malformed fields are logged and
 * skipped so one bad value does not abort the load. A feature flag read once at construction
 * decides whether range entries come from iso_range or lux_index_range fields. The public getters
 * fall back to camera id "0" and sensor type "1", pick the range key holding the given value, and
 * read one leaf; close clears the whole tree.
 */
package app.tuning;

import android.util.JsonReader;
import android.util.Pair;
import android.util.Range;

import com.google.common.base.Optional;
import app.camera3.FeatureFlags;
import common.Releasable;
import logging.Log2;
import app.camera.panorama.PanoramaTuningParams;
import app.camera2.CameraControl.PhotoRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Releasable is met by close, which empties the parsed tree; the getters read the tree only after
 * the constructor has filled it.
 */
public class TuningDataParser4 implements Releasable {

    /**
     * Root of the parsed tree. It holds target_device, version and release_date as Strings, plus
     * payload: camera id, then sensor type, then a map of "start,end" range keys. Each range key
     * maps to capture_params, tuning_params and DR-checker threshold entries, and sensor-level
     * extras sit beside the range keys.
     */
    private final ConcurrentHashMap<String, Object> tuningData;

    private final Log2.LogTag log = new Log2.LogTag("MorphoTuningData");

    /**
     * Chooses between ISO-keyed and lux-keyed range entries and DR-checker arrays during parsing;
     * the field is final, so the choice holds for this instance's whole life.
     */
    private final boolean iqTuningByLuxSupported;

    /**
     * Reads one top-level JSON object from the reader and throws IOException if the outer
     * structure cannot be read. The reader is left positioned after that object, and the caller
     * keeps ownership of the reader.
     */
    public TuningDataParser4(JsonReader reader) throws IOException {

        Log2.info(log, "init E");

        // Read before any parsing starts, because parseSensorTypePayload and
        // parseRangeBasedPayload consult this field while the payload is read.
        this.iqTuningByLuxSupported = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");

        Log2.info(log,"IQ_TUNING_BY_LUX_SUPPORTED = " + iqTuningByLuxSupported);

        // Created empty before parsing, so the fields read successfully stay in the map even if a
        // later field fails.
        this.tuningData = new ConcurrentHashMap<>();
        try {

            // The document must start with an object; an array or scalar here throws into the
            // outer catch, which logs the error and rethrows it.
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // A per-field try keeps one failed field from dropping the rest. For example, a
                // numeric version makes nextString throw, and only that value is skipped.
                try {
                    if ("target_device".equals(name)) {
                        tuningData.put("target_device", reader.nextString());
                    } else if ("version".equals(name)) {
                        tuningData.put("version", reader.nextString());
                    } else if ("release_date".equals(name)) {
                        tuningData.put("release_date", reader.nextString());
                    } else if ("payload".equals(name)) {
                        // The whole payload tree is built before it is stored, so a payload that
                        // fails part-way is never put into the map.
                        ConcurrentHashMap<String, Object> tmp = parseTunningPayload(reader);
                        tuningData.put("payload", tmp);
                    } else {
                        // Unknown top-level names are tolerated; skipValue consumes the whole
                        // value, nested arrays and objects included, so the next nextName stays in
                        // step.
                        Log2.error(log, "UNKNOW field: " + name + ", please check.");
                        reader.skipValue();
                    }
                } catch (Exception e) {
                    Log2.error(log, "Exception when parsing field: [" + name + "], error: " + e);
                    // Skips whatever remains of the failed value so the loop can read the next
                    // name.
                    reader.skipValue();
                }
            }

            Log2.info(log, "mTunningParams = { TARGET_DEVICE = " + tuningData.get("target_device") + ", VERSION = " + tuningData.get("version") + ", RELEASE_DATE = " + tuningData.get("release_date") + " }");

        } catch (Exception e) {
            Log2.error(log, "Exception when parsing data: " + e);
            e.printStackTrace();
            // Rethrows after logging, so a structural failure at this level reaches the caller as
            // an exception.
            throw e;

        } finally {
            // Closes the top-level object on every exit path, the rethrow included, before control
            // leaves the constructor.
            reader.endObject();
            Log2.info(log, "init X");
        }
    }

    /**
     * Reads the payload array of camera entries into a map keyed by camera_id. Each element must
     * be an object holding camera_id and payload, in either order; entries missing either one are
     * dropped.
     */
    private ConcurrentHashMap<String, Object> parseTunningPayload(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                // Reset for each array element so one camera entry's id or payload never leaks
                // into the next.
                String cameraId = null;
                ConcurrentHashMap<String, Object> payload = null;
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    try {
                        if ("camera_id".equals(name)) {
                            cameraId = reader.nextString();
                        } else if ("payload".equals(name)) {
                            // Parsed in place while the object is read, so the camera_id value may
                            // come before or after it.
                            payload = parseCameraIdPayload(reader);
                        } else {
                            Log2.error(log, "UNKNOW field: " + name + " when parseTunningPayload, please check.");
                            reader.skipValue();
                        }
                    } catch (Exception e) {
                        Log2.error(log, "Exception when parsing field: [" + name + "] in parseTunningPayload, error: " + e);
                        reader.skipValue();
                    }
                }
                reader.endObject();
                // Both parts are required. A later entry with the same camera_id replaces the
                // earlier one, because put overwrites.
                if (cameraId != null && payload != null) {
                    map.put(cameraId, payload);
                }
            }
        } catch (Exception e) {
            Log2.error(log, "Exception in parseTunningPayload: " + e);
            e.printStackTrace();
            // Rethrown so the constructor's per-field catch logs it and skips the rest of the
            // payload value.
            throw e;
        } finally {
            // Closes the array even when an exception is being propagated.
            reader.endArray();
        }
        return map;
    }

    /**
     * Reads one camera's array of sensor entries into a map keyed by sensor_type. Sensor-level
     * fields are merged into each entry's range map after the entry's object closes, so field
     * order inside an entry does not matter.
     */
    private ConcurrentHashMap<String, Object> parseCameraIdPayload(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();
        try {
            reader.beginArray();
            // These values carry over to the following sensor entries of the array
            int force_mfnr_iso = Integer.MAX_VALUE;
            // -1 is the stored value, and also the value getMaxPostRawSensitivityBoost returns,
            // when no entry so far set this field.
            int max_post_raw_sensitivity_boost = -1;
            Integer[] drCheckerThresholdValue = null;
            ConcurrentHashMap<String, Object> sr_high_tuning_params = null;
            ConcurrentHashMap<String, Object> sr_zoom_tuning_params = null;
            PanoramaTuningParams panoramaTuningParams = null;
            while (reader.hasNext()) {
                reader.beginObject();
                // Only these two are reset for each entry; the sensor-level values above persist
                // across entries.
                ConcurrentHashMap<String, Object> payloadValue = null;
                String sensorTypeValue = null;

                while (reader.hasNext()) {
                    String name = reader.nextName();
                    try {
                        if ("sensor_type".equals(name)) {
                            sensorTypeValue = reader.nextString();
                        } else if ("drchecker_threshold".equals(name)) {
                            // Replaces, rather than merges with, any array set by an earlier
                            // entry.
                            drCheckerThresholdValue = TuningUtils.parseIntArray(reader);
                        } else if ("force_mfnr_iso".equals(name)) {
                            force_mfnr_iso = reader.nextInt();
                        } else if ("max_post_raw_sensitivity_boost".equals(name)) {
                            max_post_raw_sensitivity_boost = reader.nextInt();
                        } else if ("sr_high_tuning_params".equals(name)) {
                            // sr_high_tuning_params and sr_zoom_tuning_params share one parser and
                            // are kept apart only by the key they are stored under.
                            sr_high_tuning_params = parseSRTuningParams(reader);
                        } else if ("sr_zoom_tuning_params".equals(name)) {
                            sr_zoom_tuning_params = parseSRTuningParams(reader);
                        } else if ("panorama_tuning_params".equals(name)) {
                            panoramaTuningParams = parsePanoramaTuningParams(reader);
                        } else if ("payload".equals(name)) {
                            // The returned map is keyed by range strings, and the sensor-level
                            // fields below are then added to that same map.
                            payloadValue = parseSensorTypePayload(reader);
                        } else {
                            Log2.error(log, "UNKNOW field: " + name + " when parseCameraIdPayload, please check.");
                            reader.skipValue();
                        }
                    } catch (Exception e) {
                        Log2.error(log, "Exception when parsing field: [" + name + "] in parseCameraIdPayload, error: " + e);
                        reader.skipValue();
                    }
                }

                // The fields are applied only after the object is closed, so an entry gets values
                // from its own object or carried over from earlier ones. For example, entries
                // [{sensor_type "1", force_mfnr_iso 800, payload}, {sensor_type "2", payload}]
                // store 800 for both sensor types.
                reader.endObject();

                /* add fields in array node to sensorType map */
                if (payloadValue != null && drCheckerThresholdValue != null) {
                    payloadValue.put("drchecker_threshold", drCheckerThresholdValue);
                }

                // force_mfnr_iso and max_post_raw_sensitivity_boost are written for every kept
                // payload, defaults included. That is why their getters can read them without the
                // null checks used for the optional fields.
                if (payloadValue != null ) {
                    payloadValue.put("force_mfnr_iso", force_mfnr_iso);
                    payloadValue.put("max_post_raw_sensitivity_boost", max_post_raw_sensitivity_boost);
                }

                if (payloadValue != null && sr_high_tuning_params != null) {
                    payloadValue.put("sr_high_tuning_params", sr_high_tuning_params);
                }

                if (payloadValue != null && sr_zoom_tuning_params != null) {
                    payloadValue.put("sr_zoom_tuning_params", sr_zoom_tuning_params);
                }

                if (payloadValue != null && panoramaTuningParams != null) {
                    payloadValue.put("panorama_tuning_params", panoramaTuningParams);
                }

                // An entry without sensor_type, or whose payload failed to parse, is dropped, but
                // any sensor-level values it set still carry over to later entries.
                if (sensorTypeValue != null && payloadValue != null) {
                    map.put(sensorTypeValue, payloadValue);
                }
            }
        } catch (Exception e) {
            Log2.error(log, "Exception in parseCameraIdPayload: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            // Closes the sensor array on every exit path, including the rethrow.
            reader.endArray();
        }
        return map;
    }

    /**
     * Fills a fresh PanoramaTuningParams from one JSON object. Fields left out keep whatever
     * PanoramaTuningParams sets on construction, and a field whose value has the wrong type is
     * skipped with a log line.
     */
    private PanoramaTuningParams parsePanoramaTuningParams(JsonReader reader) throws IOException {
        PanoramaTuningParams tuningParams = new PanoramaTuningParams();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            try {
                switch (name) {
                    case "dump_input_image":
                        // The four boolean flags use nextBoolean, so a quoted "true" fails and
                        // leaves the field unchanged.
                        tuningParams.dumpInputImage = reader.nextBoolean();
                        break;
                    case "use_gravity_sensor":
                        tuningParams.useGravitySensor = reader.nextBoolean();
                        break;
                    case "use_deform":
                        tuningParams.useDeform = reader.nextBoolean();
                        break;
                    case "use_lc":
                        tuningParams.useLc = reader.nextBoolean();
                        break;
                    case "shrink_ratio":
                        tuningParams.shrinkRatio = reader.nextDouble();
                        break;
                    case "seamsearch_ratio":
                        tuningParams.seamSearchRatio = reader.nextDouble();
                        break;
                    case "zrotation_coeff":
                        tuningParams.zRotationCoeff = reader.nextDouble();
                        break;
                    case "draw_threshold":
                        tuningParams.drawThreshold = reader.nextDouble();
                        break;
                    case "aovx":
                        // The angle values are read as doubles and narrowed to float, so precision
                        // beyond float is lost.
                        tuningParams.aovX = (float) reader.nextDouble();
                        break;
                    case "aovy":
                        tuningParams.aovY = (float) reader.nextDouble();
                        break;
                    case "calcseam_pixnum":
                        // nextInt rejects values that do not fit an int exactly; for example 2.5
                        // throws, is logged and is skipped.
                        tuningParams.calcSeamPixNum = reader.nextInt();
                        break;
                    case "motion_detection_mode":
                        tuningParams.motionDetectionMode = reader.nextInt();
                        break;
                    case "unsharp_strength":
                        tuningParams.unsharpStrength = reader.nextInt();
                        break;
                    case "nr_strength":
                        tuningParams.nrStrength = reader.nextInt();
                        break;
                    default:
                        // Unknown names are skipped and logged instead of failing the object.
                        Log2.error(log, "UNKNOW field: " + name + " when parsePanoramaTuningParams, please check.");
                        reader.skipValue();
                        break;
                }
            } catch (Exception e) {
                Log2.error(log, "Exception when parsing field: [" + name + "] in parsePanoramaTuningParams, error: " + e);
                reader.skipValue();
            }
        }
        reader.endObject();
        return tuningParams;
    }

    /**
     * Reads one sensor type's array of range entries into a map keyed by the range string, such as
     * "100,400". The flag decides which range field is accepted. An entry that carries the other
     * range field is dropped in full, even when a valid range is also present.
     */
    private ConcurrentHashMap<String, Object> parseSensorTypePayload(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                String isoRange = null;
                String luxIndexRange = null;
                // Set once a range field is ignored; the whole entry is then dropped
                boolean rangeIgnored = false;
                ConcurrentHashMap<String, Object> payload = null;

                while (reader.hasNext()) {
                    String name = reader.nextName();
                    try {
                        // When lux mode is off only iso_range is kept, and when it is on only
                        // lux_index_range, so at most one of isoRange and luxIndexRange is ever
                        // set.
                        if ("iso_range".equals(name)) {
                            if (!this.iqTuningByLuxSupported) {
                                isoRange = reader.nextString();
                            } else {
                                // Marks the entry so its payload is skipped if it comes later and
                                // discarded at the end if it came earlier.
                                rangeIgnored = true;
                                reader.skipValue();
                                Log2.error(log, "IQ_TUNING_BY_LUX_SUPPORTED enabled, The field: " + name + " will be ignored, please check.");
                            }
                        } else if ("lux_index_range".equals(name)) {
                            if (this.iqTuningByLuxSupported) {
                                luxIndexRange = reader.nextString();
                            } else {
                                rangeIgnored = true;
                                reader.skipValue();
                                Log2.error(log, "IQ_TUNING_BY_LUX_SUPPORTED disabled, The field: " + name + " will be ignored, please check.");
                            }
                        } else if ("payload".equals(name)) {
                            // The flag only prevents parsing when the ignored range field came
                            // before payload. If payload came first, it is parsed and then thrown
                            // away by the check after endObject.
                            if (!rangeIgnored) {
                                payload = parseRangeBasedPayload(reader);
                            } else {
                                reader.skipValue();
                            }
                        } else {
                            Log2.error(log, "UNKNOW field: " + name + " when parseSensorTypePayload, please check.");
                            reader.skipValue();
                        }
                    } catch (Exception e) {
                        Log2.error(log, "Exception when parsing field: [" + name + "] in parseSensorTypePayload, error: " + e);
                        reader.skipValue();
                    }
                }
                reader.endObject();

                // Picks whichever of the two range fields the flag allowed; it is null when the
                // entry had none.
                String range = isoRange != null ? isoRange : luxIndexRange;
                // The range string is stored exactly as written. The getters split it on a comma
                // and parse two integers, so a key such as "100-400" is kept here but never
                // matched by them.
                if (!rangeIgnored && range != null && payload != null) {
                    map.put(range, payload);
                }
            }
        } catch (Exception e) {
            Log2.error(log, "Exception in parseSensorTypePayload: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            reader.endArray();
        }
        return map;
    }

    /**
     * Parses one range entry's object into capture_params, tuning_params and, depending on the
     * flag, one DR-checker threshold array. Unknown fields are skipped, and each stored value
     * keeps its own parsed type.
     */
    private ConcurrentHashMap<String, Object> parseRangeBasedPayload(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            try {
                if ("capture_params".equals(name)) {
                    map.put("capture_params", parseFaceParams(reader));
                } else if ("tuning_params".equals(name)) {
                    map.put("tuning_params", parseTuningParamTypePayload(reader));
                } else if ("drchecker_threshold_by_iso".equals(name)) {
                    // Only the family that matches the flag is stored, so
                    // getDRCheckerThresholdByIso finds arrays only when lux mode is off, and
                    // getDRCheckerThresholdByLux only when it is on.
                    if (!this.iqTuningByLuxSupported) {
                        map.put("drchecker_threshold_by_iso", TuningUtils.parseIntArray(reader));
                    } else {
                        reader.skipValue();
                        Log2.error(log, "IQ_TUNING_BY_LUX_SUPPORTED enabled, The field: " + name + " will be ignored, please check.");
                    }
                } else if ("drchecker_threshold_by_lux".equals(name)) {
                    if (this.iqTuningByLuxSupported) {
                        map.put("drchecker_threshold_by_lux", TuningUtils.parseIntArray(reader));
                    } else {
                        reader.skipValue();
                        Log2.error(log, "IQ_TUNING_BY_LUX_SUPPORTED disabled, The field: " + name + " will be ignored, please check.");
                    }
                } else {
                    Log2.error(log, "UNKNOW field: " + name + " when parseRangeBasedPayload, please check.");
                    reader.skipValue();
                }
            } catch (Exception e) {
                Log2.error(log, "Exception when parsing field: [" + name + "] in parseRangeBasedPayload, error: " + e);
                reader.skipValue();
            }
        }
        reader.endObject();
        return map;
    }

    /**
     * Splits capture parameters into the with_face and no_face variants. Each variant is a flat
     * map; a variant that is absent here makes the face-based getters find no values for it.
     */
    private ConcurrentHashMap<String, Object> parseFaceParams(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            try {
                if ("with_face".equals(name)) {
                    map.put("with_face", parseMorphoCaptureParams(reader));
                } else if ("no_face".equals(name)) {
                    map.put("no_face", parseMorphoCaptureParams(reader));
                } else {
                    Log2.error(log, "UNKNOW field: " + name + " when parseFaceParams, please check.");
                    reader.skipValue();
                }
            } catch (Exception e) {
                Log2.error(log, "Exception when parsing field: [" + name + "] in parseFaceParams, error: " + e);
                reader.skipValue();
            }
        }
        reader.endObject();
        return map;
    }

    /**
     * Assigns each value a Java type from its key name alone, because the getters cast these
     * values directly. A name ending in "_num" becomes Integer, the two EV tables become String[],
     * max_exposure_time_limit becomes Long, and every other name becomes Float.
     */
    private ConcurrentHashMap<String, Object> parseMorphoCaptureParams(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            try {
                // The suffix test comes first, so any "_num" name is read as an int even if it
                // also matches a later case.
                if (name.endsWith("_num")) {
                    map.put(name, reader.nextInt());
                } else if (name.equals("mfnr_ev_table") || name.equals("night_ev_table")) {
                    map.put(name, TuningUtils.parseStringArray(reader));
                } else if (name.equals("max_exposure_time_limit")) {
                    map.put(name, reader.nextLong());
                } else {
                    // The catch-all Float is what getCaptureEVListByIso and getCaptureEVListByLux
                    // cast the per-EV values back to. A non-numeric value lands in the catch below
                    // and is skipped.
                    map.put(name, (float)reader.nextDouble());
                }
            } catch (Exception e) {
                Log2.error(log, "Exception when parsing field: [" + name + "] in parseMorphoCaptureParams, error: " + e);
                reader.skipValue();
            }
        }
        reader.endObject();
        return map;
    }

    /**
     * Parses one processing parameter set into a flat map. Doubles, ints and arrays are stored
     * under their own names, and the two boolean flags are added only when present.
     */
    private ConcurrentHashMap<String, Object> parseMorphoTuningParams(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();
        // Optional.absent lets a flag that never appeared stay out of the map entirely, so
        // consumers can tell a missing flag from false with containsKey.
        Optional<Boolean> brighterHdrEnabled = Optional.absent();
        Optional<Boolean> evFilteringEnabled = Optional.absent();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            try {
                if ("camera_motion_threshold".equals(name) || "ghost_removal_strength".equals(name) || "ghost_rate_threshold".equals(name)) {
                    map.put(name, reader.nextDouble());
                } else if ("color_enhancement".equals(name)) {
                    map.put(name, TuningUtils.parseDoubleArray(reader));
                } else if ("mfnr_ghost_removal_strength".equals(name)) {
                    map.put(name, reader.nextDouble());
                } else if ("mfnr_texture_preservation_level".equals(name) || "mfnr_saturation_compensation_level".equals(name) || "mfnr_contrast_strength".equals(name)) {
                    // These three names are ints, while the other mfnr_ values are doubles; a
                    // decimal in the JSON for them is logged and skipped.
                    map.put(name, reader.nextInt());
                } else if ("mfnr_luminance_gain".equals(name) || "mfnr_color_gamma".equals(name)) {
                    map.put(name, reader.nextDouble());
                } else if ("ynr_table".equals(name)) {
                    map.put(name, TuningUtils.parseFloatArray(reader));
                } else if ("cnr_table".equals(name)) {
                    map.put(name, TuningUtils.parseIntArray(reader));
                } else if ("sharpness_enhancement_level".equals(name)) {
                    map.put(name, reader.nextInt());
                } else if ("exposure_fusion_parameters".equals(name)) {
                    map.put(name, TuningUtils.parseDoubleArray(reader));
                } else if ("face_scale".equals(name)) {
                    map.put(name, reader.nextDouble());
                } else if ("brighter_hdr_enabled".equals(name)) {
                    brighterHdrEnabled = Optional.of(reader.nextBoolean());
                } else if ("ev_filtering_enabled".equals(name)) {
                    evFilteringEnabled = Optional.of(reader.nextBoolean());
                } else {
                    Log2.error(log, "UNKNOW field: " + name + " when parseMorphoTuningParams, please check.");
                    reader.skipValue();
                }
            } catch (Exception e) {
                Log2.error(log, "Exception when parsing field: [" + name + "] in parseMorphoTuningParams, error: " + e);
                reader.skipValue();
            }
        }
        reader.endObject();
        // Added only after the object is fully read, so a duplicate flag name keeps its last
        // value.
        if (brighterHdrEnabled.isPresent()) {
            map.put("brighter_hdr_enabled", brighterHdrEnabled.get());
        }
        if (evFilteringEnabled.isPresent()) {
            map.put("ev_filtering_enabled", evFilteringEnabled.get());
        }
        return map;
    }

    /**
     * Reads the tuning_params array into a map keyed by param_type. Entries lacking either
     * param_type or payload are dropped, and a repeated param_type keeps the last one.
     */
    private ConcurrentHashMap<String, Object> parseTuningParamTypePayload(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                String paramType = null;
                ConcurrentHashMap<String, Object> paramPayload = null;
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    try {
                        if ("param_type".equals(name)) {
                            paramType = reader.nextString();
                        } else if ("payload".equals(name)) {
                            paramPayload = parseMorphoTuningParams(reader);
                        } else {
                            Log2.error(log, "UNKNOW field: " + name + " when parseTuningParamTypePayload, please check.");
                            reader.skipValue();
                        }
                    } catch (Exception e) {
                        Log2.error(log, "Exception when parsing field: [" + name + "] in parseTuningParamTypePayload, error: " + e);
                        reader.skipValue();
                    }
                }
                reader.endObject();
                // These keys are what getTunningParamsForProcessingByIso and
                // getTunningParamsForProcessingByLux look up, falling back to "param_0".
                if (paramType != null && paramPayload != null) {
                    map.put(paramType, paramPayload);
                }
            }
        } catch (Exception e) {
            Log2.error(log, "Exception in parseTuningParamTypePayload: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            // Closes the array on every exit path, including the rethrow.
            reader.endArray();
        }
        return map;
    }

    /**
     * Parses one SR parameter object into a flat map whose value types are fixed by name: each
     * name listed in the int groups is stored as Integer and each name in the double groups as
     * Double. Names in no group are logged and skipped.
     */
    private ConcurrentHashMap<String, Object> parseSRTuningParams(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            try {
                // Names are matched exactly and case-sensitively, spelling included, so the JSON
                // must use these forms to be stored.
                if ("dark_light_nr_enable".equals(name)
                    || "fast_merge_mode".equals(name)
                    || "IsEnabledCrossNoise".equals(name)
                    || "hfe_level".equals(name)
                    || "high_freq_uvnr_enable".equals(name)
                    || "hdsr_mode".equals(name)
                    || "removebrightnessdiff_image_enable".equals(name)
                    || "deghost_face_weight".equals(name)
                    || "gf_eps2_mode".equals(name)
                    || "num_nr_times_y".equals(name)
                    || "stucture_strength".equals(name)
                    || "dither_thr".equals(name)
                    || "select_base".equals(name)
                    || "incremental_blend_enabled".equals(name)
                    || "base_id".equals(name)
                    || "c_nr_clip_sigma".equals(name)) {
                    map.put(name, reader.nextInt());
                } else if ("deghost_deg".equals(name)
                        || "deghost_gauss_sigma0".equals(name)
                        || "noise_level_4ghost_ratio_scale".equals(name)
                        || "deghost_noise_level".equals(name)
                        || "deghost_ofs".equals(name)
                        || "dirnr".equals(name)
                        || "dark_area_nr_level".equals(name)
                        || "dither_noise_level".equals(name)) {
                    map.put(name, reader.nextDouble());
                } else if ("ghost_nr_level".equals(name)
                        || "input_blur".equals(name)
                        || "stucture_eps_low".equals(name)
                        || "stucture_eps_high".equals(name)) {
                    map.put(name, reader.nextDouble());
                } else if ("white_edge_level".equals(name)
                        || "black_edge_level".equals(name)
                        || "dither_pepper_noise_level".equals(name)
                        || "dither_uv_noise_level".equals(name)) {
                    map.put(name, reader.nextDouble());
                } else if ("hwnr_sigma".equals(name)
                        || "noise_level_uv".equals(name)
                        || "ynr_high_eps".equals(name)
                        || "ynr_low_eps".equals(name)) {
                    map.put(name, reader.nextDouble());
                } else if ("do_unsharp_rate_for_skin".equals(name)
                        || "sharpness_skip_ratio".equals(name)
                        || "deblur_psf".equals(name)
                        || "deblur_scale".equals(name)){
                    map.put(name, reader.nextDouble());
                } else if ("unsharp_sigma".equals(name)
                        || "unsharp_sigma2".equals(name)
                        || "unsharp_noise_level".equals(name)) {
                    map.put(name, reader.nextDouble());
                } else if ("contrast_enhance_blur_sigma".equals(name)) {
                    map.put(name, reader.nextDouble());
                } else if ("noise_level".equals(name)
                        || "gf_eps2".equals(name)
                        || "noise_level_4ghost_ratio".equals(name)) {
                    map.put(name, reader.nextDouble());
                } else if ("contrast_enhance_extra_arg".equals(name)
                        || "num_nr_times_uv".equals(name)
                        || "uv_nr_mode".equals(name)
                        || "do_unsharp".equals(name)
                        || "unsharp_method".equals(name)
                        ) {
                    map.put(name, reader.nextInt());
                } else {
                    // A value of the wrong type for a known name goes to the catch below, not
                    // here.
                    Log2.error(log, "UNKNOW field: " + name + " when parseSRTuningParams, please check.");
                    reader.skipValue();
                }
            } catch (Exception e) {
                Log2.error(log, "Exception when parsing field: [" + name + "] in parseSRTuningParams, error: " + e);
                reader.skipValue();
            }
        }
        reader.endObject();
        return map;
    }

    /**
     * Clears the map and every nested ConcurrentHashMap in it.
     */
    private void clearRecursively(ConcurrentHashMap<?, ?> map) {
        if (map == null) {
            return;
        }
        // Clears children before the parent, so every nested map is emptied even if a caller still
        // holds a reference to it. Non-map values such as arrays and PanoramaTuningParams are only
        // dropped from their maps.
        for (Object value : map.values()) {
            if (value instanceof ConcurrentHashMap<?, ?>) {
                clearRecursively((ConcurrentHashMap<?, ?>) value);
            }
        }
        map.clear();
    }

    /**
     * Returns the MFNR EV sequence for the ISO range holding currentISO, for the face or no-face
     * variant. An unknown camera id or sensor type falls back to "0" and "1", a missing range
     * falls back to the lowest-start range, and no usable range gives an empty list.
     */
    public List<PhotoRequest.ExposureCompensation> getMFNREVTableByIso(String cameraId, String sensorType, int currentISO, boolean hasFace) {

        Log2.info(log, "getMFNREVTableByIso E { camera_id = " + cameraId + ", sensor_type = " + sensorType + ", current_iso = " + currentISO + ", hasFace = " + hasFace + " }");

        ConcurrentHashMap<String, Object> mPayload = asHashMap(this.tuningData.get("payload"));

        // The fallback ids are used without checking that they exist; the lookups below rely on
        // camera "0" and sensor type "1" being in the parsed payload.
        if (cameraId == null || !mPayload.containsKey(cameraId)) {
            Log2.error(log,"getMFNREVTableByIso fail, camera_id not found, camera_id = " + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> mCameraIdPayload = asHashMap(mPayload.get(cameraId));
        if (sensorType == null || !mCameraIdPayload.containsKey(sensorType)) {
            Log2.error(log, "getMFNREVTableByIso fail, sensor_type not found, sensor_type = " + sensorType + ", use default: 1");
            sensorType = "1";
        }

        // Besides the range keys, this map holds the sensor-level extras such as force_mfnr_iso,
        // which is why the loop below filters keys.
        ConcurrentHashMap<String, Object> mSensorTypePayload = asHashMap(mCameraIdPayload.get(sensorType));

        int min = Integer.MAX_VALUE;
        String minKey = null;

        String convertISORange = null;
        // ConcurrentHashMap gives no key order, so when ranges overlap, which matching range wins
        // is not fixed.
        for (String key : mSensorTypePayload.keySet()) {
            // Skips the sensor-level extras such as force_mfnr_iso and sr_high_tuning_params,
            // whose keys have no comma.
            if (!key.contains(",")) {
                continue;
            }
            String[] list = key.split(",");
            try {
                int start = Integer.parseInt(list[0]);
                int end = Integer.parseInt(list[1]);
                // Tracks the key with the smallest start. The fallback below is used only when the
                // loop ran to its end without a match, so by then minKey covers every parseable
                // key.
                if (min > start) {
                    min = start;
                    minKey = key;
                }
                // Ranges are half-open. With keys "100,400" and "400,800", ISO 400 selects
                // "400,800" and ISO 399 selects "100,400".
                if (currentISO >= start && currentISO < end) {
                    convertISORange = key;
                    break;
                }
            } catch (NumberFormatException e) {
                Log2.error(log, "getMFNREVTableByIso fail, iso_string: " + key + ", NumberFormatException: " + e);
            }
        }

        // No range held the value. For example, ISO 50 with keys "100,400" and "400,800" falls
        // back to "100,400", the smallest start, and the same happens for ISO 5000.
        if (convertISORange == null) {
            Log2.error(log, "getMFNREVTableByIso fail, iso_range not found, iso_range = " + convertISORange + ", use default: " + minKey);
            convertISORange = minKey;
        }

        // Still null only when no key parsed as a range, for instance a sensor type with no range
        // entries.
        if (convertISORange == null) {
            Log2.error(log, "getMFNREVTableByIso fail, iso_range is invalid, return empty.");
            return new ArrayList<>();
        }

        ConcurrentHashMap<String, Object> mIsoPayload = asHashMap(mSensorTypePayload.get(convertISORange));
        ConcurrentHashMap<String, Object> mCaptureParams = asHashMap(mIsoPayload.get("capture_params"));
        // hasFace picks the with_face or no_face variant written by parseFaceParams.
        ConcurrentHashMap<String, Object> mFaceParams = asHashMap(mCaptureParams.get(hasFace ? "with_face" : "no_face"));
        // parseMorphoCaptureParams stored mfnr_ev_table as String[], so this cast matches. A
        // variant without the table yields an empty list instead of failing.
        String[] evTable = (String[]) mFaceParams.get("mfnr_ev_table");
        List<PhotoRequest.ExposureCompensation> evList = new ArrayList<>();
        if (evTable != null) {
            for (String value : evTable) {
                // Each table string is converted in order, so the list keeps the JSON order.
                evList.add(PhotoRequest.ExposureCompensation.parse(value));
            }
        }

        Log2.info(log, "getMFNREVTableByIso X: evTable = " + evList.toString());
        return evList;
    }

    /**
     * Same lookup as getMFNREVTableByIso over lux-index ranges. The float value is compared with
     * the int bounds, so 150.5 falls in "100,200" and 200.0 does not.
     */
    public List<PhotoRequest.ExposureCompensation> getMFNREVTableByLux(String cameraId, String sensorType, float currentLuxIndex, boolean hasFace) {

        Log2.info(log, "getMFNREVTableByLux E { camera_id = " + cameraId + ", sensor_type = " + sensorType + ", current_lux_index = " + currentLuxIndex + ", hasFace = " + hasFace + " }");

        ConcurrentHashMap<String, Object> mPayload = asHashMap(this.tuningData.get("payload"));

        if (cameraId == null || !mPayload.containsKey(cameraId)) {
            Log2.error(log,"getMFNREVTableByLux fail, camera_id not found, camera_id = " + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> mCameraIdPayload = asHashMap(mPayload.get(cameraId));
        if (sensorType == null || !mCameraIdPayload.containsKey(sensorType)) {
            Log2.error(log, "getMFNREVTableByLux fail, sensor_type not found, sensor_type = " + sensorType + ", use default: 1");
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> mSensorTypePayload = asHashMap(mCameraIdPayload.get(sensorType));

        int min = Integer.MAX_VALUE;
        String minKey = null;

        String convertLuxIndexRange = null;
        for (String key : mSensorTypePayload.keySet()) {
            if (!key.contains(",")) {
                continue;
            }
            String[] list = key.split(",");
            try {
                int start = Integer.parseInt(list[0]);
                int end = Integer.parseInt(list[1]);
                if (min > start) {
                    min = start;
                    minKey = key;
                }
                // start and end are widened to float for the comparison, and the upper bound stays
                // exclusive.
                if (currentLuxIndex >= start && currentLuxIndex < end) {
                    convertLuxIndexRange = key;
                    break;
                }
            } catch (NumberFormatException e) {
                Log2.error(log, "getMFNREVTableByLux fail, lux_index_string: " + key + ", NumberFormatException: " + e);
            }
        }

        if (convertLuxIndexRange == null) {
            Log2.error(log, "getMFNREVTableByLux fail, lux_index_range not found, lux_index_range = " + convertLuxIndexRange + ", use default: " + minKey);
            convertLuxIndexRange = minKey;
        }

        if (convertLuxIndexRange == null) {
            Log2.error(log, "getMFNREVTableByLux fail, lux_index_range is invalid, return empty.");
            return new ArrayList<>();
        }

        ConcurrentHashMap<String, Object> mLuxIndexPayload = asHashMap(mSensorTypePayload.get(convertLuxIndexRange));
        ConcurrentHashMap<String, Object> mCaptureParams = asHashMap(mLuxIndexPayload.get("capture_params"));
        ConcurrentHashMap<String, Object> mFaceParams = asHashMap(mCaptureParams.get(hasFace ? "with_face" : "no_face"));
        String[] evTable = (String[]) mFaceParams.get("mfnr_ev_table");
        List<PhotoRequest.ExposureCompensation> evList = new ArrayList<>();
        if (evTable != null) {
            for (String value : evTable) {
                evList.add(PhotoRequest.ExposureCompensation.parse(value));
            }
        }

        Log2.info(log, "getMFNREVTableByLux X: evTable = " + evList.toString());
        return evList;
    }

    /**
     * @return List<Float>
     */
    public List<Float> getCaptureEVListByIso(String cameraId, String sensorType, int currentISO, boolean hasFace, List<PhotoRequest.ExposureCompensation> evList, boolean use_ev_num) {

        // Builds the per-frame EV value list for a capture. Each ExposureCompensation's getValue
        // string is the key of a Float in the chosen face variant; with use_ev_num set, the
        // matching "_num" Integer says how many times that value repeats.
        Log2.info(log, "getCaptureEVListByIso E { camera_id = " + cameraId + ", sensor_type = " + sensorType + ", current_iso = " + currentISO + ", hasFace = " + hasFace + ", evList = " + evList.toString() + ", use_ev_num = " + use_ev_num + " }");

        ConcurrentHashMap<String, Object> mPayload = asHashMap(this.tuningData.get("payload"));

        if (cameraId == null || !mPayload.containsKey(cameraId)) {
            Log2.error(log,"getCaptureEVListByIso fail, camera_id not found, camera_id = " + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> mCameraIdPayload = asHashMap(mPayload.get(cameraId));
        if (sensorType == null || !mCameraIdPayload.containsKey(sensorType)) {
            Log2.error(log, "getCaptureEVListByIso fail, sensor_type not found, sensor_type = " + sensorType + ", use default: 1");
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> mSensorTypePayload = asHashMap(mCameraIdPayload.get(sensorType));

        int min = Integer.MAX_VALUE;
        String minKey = null;

        String convertISORange = null;
        for (String key : mSensorTypePayload.keySet()) {
            if (!key.contains(",")) {
                continue;
            }
            String[] list = key.split(",");
            try {
                int start = Integer.parseInt(list[0]);
                int end = Integer.parseInt(list[1]);
                if (min > start) {
                    min = start;
                    minKey = key;
                }
                if (currentISO >= start && currentISO < end) {
                    convertISORange = key;
                    break;
                }
            } catch (NumberFormatException e) {
                Log2.error(log, "getCaptureEVListByIso fail, iso_string: " + key + ", NumberFormatException: " + e);
            }
        }

        if (convertISORange == null) {
            Log2.error(log, "getCaptureEVListByIso fail, iso_range not found, iso_range = " + convertISORange + ", use default: " + minKey);
            convertISORange = minKey;
        }

        if (convertISORange == null) {
            Log2.error(log, "getCaptureEVListByIso fail, iso_range is invalid, return empty.");
            return new ArrayList<>();
        }

        ConcurrentHashMap<String, Object> mIsoPayload = asHashMap(mSensorTypePayload.get(convertISORange));
        ConcurrentHashMap<String, Object> mCaptureParams = asHashMap(mIsoPayload.get("capture_params"));
        ConcurrentHashMap<String, Object> mFaceParams = asHashMap(mCaptureParams.get(hasFace ? "with_face" : "no_face"));
        List<Float> convertEVList = new ArrayList<>();

        // Output order follows evList, with the repeats for one entry kept together.
        for (int i = 0; i < evList.size(); i++) {
            String evKey = evList.get(i).getValue();
            String evNumKey = evKey + "_num";
            // A key missing from the variant gives null, and that null is added to the list like
            // any other value.
            Float aFloat = (Float) mFaceParams.get(evKey);

            //check if need to multiply number
            Integer aInt = 1;
            if (use_ev_num) {
                // Requires an Integer under key + "_num" whenever use_ev_num is set. For example,
                // key→-2.0f with key_num→3 adds -2.0 three times, and key_num→0 adds nothing.
                aInt = ((Integer) mFaceParams.get(evNumKey)).intValue();
            }

            // Without use_ev_num each value is added exactly once, so the result has the same
            // length as evList.
            for (int j = 0; j < aInt; j++) {
                convertEVList.add(aFloat);
            }
        }

        Log2.info(log, "getCaptureEVListByIso X: convertEVList = " + convertEVList.toString());
        return convertEVList;
    }

    /**
     * @return List<Float>
     */
    public List<Float> getCaptureEVListByLux(String cameraId, String sensorType, float currentLuxIndex, boolean hasFace, List<PhotoRequest.ExposureCompensation> evList, boolean use_ev_num) {

        // Lux-index counterpart of getCaptureEVListByIso; only the range match differs, and it
        // compares the float lux index against the integer bounds.
        Log2.info(log, "getCaptureEVListByLux E { camera_id = " + cameraId + ", sensor_type = " + sensorType + ", current_lux_index = " + currentLuxIndex + ", hasFace = " + hasFace + ", evList = " + evList.toString() + ", use_ev_num = " + use_ev_num + " }");

        ConcurrentHashMap<String, Object> mPayload = asHashMap(this.tuningData.get("payload"));

        if (cameraId == null || !mPayload.containsKey(cameraId)) {
            Log2.error(log,"getCaptureEVListByLux fail, camera_id not found, camera_id = " + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> mCameraIdPayload = asHashMap(mPayload.get(cameraId));
        if (sensorType == null || !mCameraIdPayload.containsKey(sensorType)) {
            Log2.error(log, "getCaptureEVListByLux fail, sensor_type not found, sensor_type = " + sensorType + ", use default: 1");
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> mSensorTypePayload = asHashMap(mCameraIdPayload.get(sensorType));

        int min = Integer.MAX_VALUE;
        String minKey = null;

        String convertLuxIndexRange = null;
        for (String key : mSensorTypePayload.keySet()) {
            if (!key.contains(",")) {
                continue;
            }
            String[] list = key.split(",");
            try {
                int start = Integer.parseInt(list[0]);
                int end = Integer.parseInt(list[1]);
                if (min > start) {
                    min = start;
                    minKey = key;
                }
                if (currentLuxIndex >= start && currentLuxIndex < end) {
                    convertLuxIndexRange = key;
                    break;
                }
            } catch (NumberFormatException e) {
                Log2.error(log, "getCaptureEVListByLux fail, lux_index_string: " + key + ", NumberFormatException: " + e);
            }
        }

        if (convertLuxIndexRange == null) {
            Log2.error(log, "getCaptureEVListByLux fail, lux_index_range not found, lux_index_range = " + convertLuxIndexRange + ", use default: " + minKey);
            convertLuxIndexRange = minKey;
        }

        if (convertLuxIndexRange == null) {
            // This returns an empty list, not a map.
            Log2.error(log, "getCaptureEVListByLux fail, lux_index_range is invalid, return empty map.");
            return new ArrayList<>();
        }

        ConcurrentHashMap<String, Object> mLuxIndexPayload = asHashMap(mSensorTypePayload.get(convertLuxIndexRange));
        ConcurrentHashMap<String, Object> mCaptureParams = asHashMap(mLuxIndexPayload.get("capture_params"));
        ConcurrentHashMap<String, Object> mFaceParams = asHashMap(mCaptureParams.get(hasFace ? "with_face" : "no_face"));
        List<Float> convertEVList = new ArrayList<>();

        // Same expansion as the ISO variant: each evList entry is repeated by its "_num" count
        // when use_ev_num is set.
        for (int i = 0; i < evList.size(); i++) {
            String evKey = evList.get(i).getValue();
            String evNumKey = evKey + "_num";
            Float aFloat = (Float) mFaceParams.get(evKey);

            //check if need to multiply number
            Integer aInt = 1;
            if (use_ev_num) {
                aInt = ((Integer) mFaceParams.get(evNumKey)).intValue();
            }

            for (int j = 0; j < aInt; j++) {
                convertEVList.add(aFloat);
            }
        }

        Log2.info(log, "getCaptureEVListByLux X: convertEVList = " + convertEVList.toString());
        return convertEVList;
    }

    /**
     * Mirrors getMFNREVTableByIso but reads night_ev_table, which parseMorphoCaptureParams also
     * stores as String[].
     */
    public List<PhotoRequest.ExposureCompensation> getNightEVTableByIso(String cameraId, String sensorType, int currentISO, boolean hasFace) {

        Log2.info(log, "getNightEVTableByIso E { camera_id = " + cameraId + ", sensor_type = " + sensorType + ", current_iso = " + currentISO + ", hasFace = " + hasFace + " }");

        ConcurrentHashMap<String, Object> mPayload = asHashMap(this.tuningData.get("payload"));

        if (cameraId == null || !mPayload.containsKey(cameraId)) {
            Log2.error(log,"getNightEVTableByIso fail, camera_id not found, camera_id = " + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> mCameraIdPayload = asHashMap(mPayload.get(cameraId));
        if (sensorType == null || !mCameraIdPayload.containsKey(sensorType)) {
            Log2.error(log, "getNightEVTableByIso fail, sensor_type not found, sensor_type = " + sensorType + ", use default: 1");
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> mSensorTypePayload = asHashMap(mCameraIdPayload.get(sensorType));

        int min = Integer.MAX_VALUE;
        String minKey = null;

        String convertISORange = null;
        for (String key : mSensorTypePayload.keySet()) {
            if (!key.contains(",")) {
                continue;
            }
            String[] list = key.split(",");
            try {
                int start = Integer.parseInt(list[0]);
                int end = Integer.parseInt(list[1]);
                if (min > start) {
                    min = start;
                    minKey = key;
                }
                if (currentISO >= start && currentISO < end) {
                    convertISORange = key;
                    break;
                }
            } catch (NumberFormatException e) {
                Log2.error(log, "getNightEVTableByIso fail, iso_string: " + key + ", NumberFormatException: " + e);
            }
        }

        if (convertISORange == null) {
            Log2.error(log, "getNightEVTableByIso fail, iso_range not found, iso_range = " + convertISORange + ", use default: " + minKey);
            convertISORange = minKey;
        }

        if (convertISORange == null) {
            Log2.error(log, "getNightEVTableByIso fail, iso_range is invalid, return empty.");
            return new ArrayList<>();
        }

        ConcurrentHashMap<String, Object> mIsoPayload = asHashMap(mSensorTypePayload.get(convertISORange));
        ConcurrentHashMap<String, Object> mCaptureParams = asHashMap(mIsoPayload.get("capture_params"));
        ConcurrentHashMap<String, Object> mFaceParams = asHashMap(mCaptureParams.get(hasFace ? "with_face" : "no_face"));
        // A missing night table yields an empty list, the same as a range with no entries.
        String[] evTable = (String[]) mFaceParams.get("night_ev_table");
        List<PhotoRequest.ExposureCompensation> evList = new ArrayList<>();
        if (evTable != null) {
            for (String value : evTable) {
                evList.add(PhotoRequest.ExposureCompensation.parse(value));
            }
        }

        Log2.info(log, "getNightEVTableByIso X: evTable = " + evList.toString());
        return evList;
    }

    /**
     * Lux-index counterpart of getNightEVTableByIso, with the same camera, sensor and lowest-start
     * fallbacks.
     */
    public List<PhotoRequest.ExposureCompensation> getNightEVTableByLux(String cameraId, String sensorType, float currentLuxIndex, boolean hasFace) {

        Log2.info(log, "getNightEVTableByLux E { camera_id = " + cameraId + ", sensor_type = " + sensorType + ", current_lux_index = " + currentLuxIndex + ", hasFace = " + hasFace + " }");

        ConcurrentHashMap<String, Object> mPayload = asHashMap(this.tuningData.get("payload"));

        if (cameraId == null || !mPayload.containsKey(cameraId)) {
            Log2.error(log,"getNightEVTableByLux fail, camera_id not found, camera_id = " + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> mCameraIdPayload = asHashMap(mPayload.get(cameraId));
        if (sensorType == null || !mCameraIdPayload.containsKey(sensorType)) {
            Log2.error(log, "getNightEVTableByLux fail, sensor_type not found, sensor_type = " + sensorType + ", use default: 1");
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> mSensorTypePayload = asHashMap(mCameraIdPayload.get(sensorType));

        int min = Integer.MAX_VALUE;
        String minKey = null;

        String convertLuxIndexRange = null;
        for (String key : mSensorTypePayload.keySet()) {
            if (!key.contains(",")) {
                continue;
            }
            String[] list = key.split(",");
            try {
                int start = Integer.parseInt(list[0]);
                int end = Integer.parseInt(list[1]);
                if (min > start) {
                    min = start;
                    minKey = key;
                }
                if (currentLuxIndex >= start && currentLuxIndex < end) {
                    convertLuxIndexRange = key;
                    break;
                }
            } catch (NumberFormatException e) {
                Log2.error(log, "getNightEVTableByLux fail, lux_index_string: " + key + ", NumberFormatException: " + e);
            }
        }

        if (convertLuxIndexRange == null) {
            Log2.error(log, "getNightEVTableByLux fail, lux_index_range not found, lux_index_range = " + convertLuxIndexRange + ", use default: " + minKey);
            convertLuxIndexRange = minKey;
        }

        if (convertLuxIndexRange == null) {
            Log2.error(log, "getNightEVTableByLux fail, lux_index_range is invalid, return empty.");
            return new ArrayList<>();
        }

        ConcurrentHashMap<String, Object> mLuxIndexPayload = asHashMap(mSensorTypePayload.get(convertLuxIndexRange));
        ConcurrentHashMap<String, Object> mCaptureParams = asHashMap(mLuxIndexPayload.get("capture_params"));
        ConcurrentHashMap<String, Object> mFaceParams = asHashMap(mCaptureParams.get(hasFace ? "with_face" : "no_face"));
        String[] evTable = (String[]) mFaceParams.get("night_ev_table");
        List<PhotoRequest.ExposureCompensation> evList = new ArrayList<>();
        if (evTable != null) {
            for (String value : evTable) {
                evList.add(PhotoRequest.ExposureCompensation.parse(value));
            }
        }

        Log2.info(log, "getNightEVTableByLux X: evTable = " + evList.toString());
        return evList;
    }

    /**
     * @return HashMap<String, Object>
     */
    public HashMap<String, Object> getTunningParamsForProcessingByIso(String cameraId, String sensorType, String paramType, int currentISO) {

        // Returns one named processing parameter set for the ISO range holding currentISO. The
        // result is a new map, so a caller's edits do not reach the parsed tree; arrays inside it
        // are shared.
        Log2.info(log, "getTunningParamsForProcessingByIso E { camera_id = " + cameraId + ", sensor_type = " + sensorType + ", param_type = " + paramType + ", current_iso = " + currentISO +" }");

        ConcurrentHashMap<String, Object> mPayload = asHashMap(this.tuningData.get("payload"));

        if (cameraId == null || !mPayload.containsKey(cameraId)) {
            Log2.error(log,"getTunningParamsForProcessingByIso fail, camera_id not found, camera_id = " + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> mCameraIdPayload = asHashMap(mPayload.get(cameraId));
        if (sensorType == null || !mCameraIdPayload.containsKey(sensorType)) {
            Log2.error(log, "getTunningParamsForProcessingByIso fail, sensor_type not found, sensor_type = " + sensorType + ", use default: 1");
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> mSensorTypePayload = asHashMap(mCameraIdPayload.get(sensorType));

        int min = Integer.MAX_VALUE;
        String minKey = null;

        String convertISORange = null;
        for (String key : mSensorTypePayload.keySet()) {
            if (!key.contains(",")) {
                continue;
            }
            String[] list = key.split(",");
            try {
                int start = Integer.parseInt(list[0]);
                int end = Integer.parseInt(list[1]);
                if (min > start) {
                    min = start;
                    minKey = key;
                }
                if (currentISO >= start && currentISO < end) {
                    convertISORange = key;
                    break;
                }
            } catch (NumberFormatException e) {
                Log2.error(log, "getTunningParamsForProcessingByIso fail, iso_string: " + key + ", NumberFormatException: " + e);
            }
        }

        if (convertISORange == null) {
            Log2.error(log, "getTunningParamsForProcessingByIso fail, iso_range not found, iso_range = " + convertISORange + ", use default: " + minKey);
            convertISORange = minKey;
        }

        if (convertISORange == null) {
            Log2.error(log, "getTunningParamsForProcessingByIso fail, iso_range is invalid, return empty map.");
            return new HashMap<>();
        }

        ConcurrentHashMap<String, Object> mIsoPayload = asHashMap(mSensorTypePayload.get(convertISORange));
        // tuning_params maps param_type to the flat maps built by parseMorphoTuningParams.
        ConcurrentHashMap<String, Object> mTuningParams = asHashMap(mIsoPayload.get("tuning_params"));

        // An unknown or null paramType falls back to "param_0".
        if (paramType == null || !mTuningParams.containsKey(paramType)) {
            Log2.error(log, "getTunningParamsForProcessingByIso fail, param_type not found, param_type = " + paramType + ", use default: param_0");
            paramType = "param_0";
        }

        // Runs after the fallback, so it catches the case where "param_0" is absent too, and
        // returns an empty map.
        if (!mTuningParams.containsKey(paramType)) {
            Log2.error(log, "getTunningParamsForProcessingByIso fail, param_type is invalid, return empty map.");
            return new HashMap<>();
        }

        ConcurrentHashMap<String, Object> mParamTypePayload = asHashMap(mTuningParams.get(paramType));
        // A shallow copy into a plain HashMap, so callers can add or remove keys freely.
        HashMap<String, Object> tuningParameterMap = new HashMap<>();
        for (String key : mParamTypePayload.keySet()) {
            tuningParameterMap.put(key, mParamTypePayload.get(key));
        }

        Log2.info(log, "getTunningParamsForProcessingByIso X");
        return tuningParameterMap;
    }

    /**
     * @return HashMap<String, Object>
     */
    public HashMap<String, Object> getTunningParamsForProcessingByLux(String cameraId, String sensorType, String paramType, float currentLuxIndex) {

        // Same as getTunningParamsForProcessingByIso over lux-index ranges. Both return an
        // empty map instead of looking up a missing range or param type.
        Log2.info(log, "getTunningParamsForProcessingByLux E { camera_id = " + cameraId + ", sensor_type = " + sensorType + ", param_type = " + paramType + ", current_lux_index = " + currentLuxIndex + " }");

        // The lux-index range is matched against integer bounds, as in the other ByLux getters.
        ConcurrentHashMap<String, Object> mPayload = asHashMap(this.tuningData.get("payload"));

        if (cameraId == null || !mPayload.containsKey(cameraId)) {
            Log2.error(log, "getTunningParamsForProcessingByLux fail, camera_id not found, camera_id = " + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> mCameraIdPayload = asHashMap(mPayload.get(cameraId));
        if (sensorType == null || !mCameraIdPayload.containsKey(sensorType)) {
            Log2.error(log, "getTunningParamsForProcessingByLux fail, sensor_type not found, sensor_type = " + sensorType + ", use default: 1");
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> mSensorTypePayload = asHashMap(mCameraIdPayload.get(sensorType));

        int min = Integer.MAX_VALUE;
        String minKey = null;

        String convertLuxIndexRange = null;
        for (String key : mSensorTypePayload.keySet()) {
            if (!key.contains(",")) {
                continue;
            }
            String[] list = key.split(",");
            try {
                int start = Integer.parseInt(list[0]);
                int end = Integer.parseInt(list[1]);
                if (min > start) {
                    min = start;
                    minKey = key;
                }
                if (currentLuxIndex >= start && currentLuxIndex < end) {
                    convertLuxIndexRange = key;
                    break;
                }
            } catch (NumberFormatException e) {
                Log2.error(log, "getTunningParamsForProcessingByLux fail, lux_index_string: " + key + ", NumberFormatException: " + e);
            }
        }

        if (convertLuxIndexRange == null) {
            Log2.error(log, "getTunningParamsForProcessingByLux fail, lux_index_range not found, lux_index_range = " + convertLuxIndexRange + ", use default: " + minKey);
            convertLuxIndexRange = minKey;
        }

        if (convertLuxIndexRange == null) {
            Log2.error(log, "getTunningParamsForProcessingByLux fail, lux_index_range is invalid, return empty map.");
            return new HashMap<>();
        }

        ConcurrentHashMap<String, Object> mLuxIndexPayload = asHashMap(mSensorTypePayload.get(convertLuxIndexRange));
        // Holds whichever param_type maps this lux range's entry provided.
        ConcurrentHashMap<String, Object> mTuningParams = asHashMap(mLuxIndexPayload.get("tuning_params"));

        if (paramType == null || !mTuningParams.containsKey(paramType)) {
            Log2.error(log, "getTunningParamsForProcessingByLux fail, param_type not found, param_type = " + paramType + ", use default: param_0");
            paramType = "param_0";
        }

        if (!mTuningParams.containsKey(paramType)) {
            Log2.error(log, "getTunningParamsForProcessingByLux fail, param_type is invalid, return empty map.");
            return new HashMap<>();
        }

        ConcurrentHashMap<String, Object> mParamTypePayload = asHashMap(mTuningParams.get(paramType));
        HashMap<String, Object> tuningParameterMap = new HashMap<>();
        for (String key : mParamTypePayload.keySet()) {
            tuningParameterMap.put(key, mParamTypePayload.get(key));
        }

        Log2.info(log, "getTunningParamsForProcessingByLux X");
        return tuningParameterMap;
    }

    /**
     * @return long
     */
    public long getMaxExposureTimeLimitByIso(String cameraId, String sensorType, int currentISO, boolean hasFace) {

        // Returns the max_exposure_time_limit for the chosen range and face variant, or -1 when no
        // range is usable or the variant lacks the field.
        Log2.info(log, "getMaxExposureTimeLimitByIso E { camera_id = " + cameraId + ", sensor_type = " + sensorType + ", current_iso = " + currentISO + ", hasFace = " + hasFace + " }");

        ConcurrentHashMap<String, Object> mPayload = asHashMap(this.tuningData.get("payload"));

        if (cameraId == null || !mPayload.containsKey(cameraId)) {
            Log2.error(log,"getMaxExposureTimeLimitByIso fail, camera_id not found, camera_id = " + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> mCameraIdPayload = asHashMap(mPayload.get(cameraId));
        if (sensorType == null || !mCameraIdPayload.containsKey(sensorType)) {
            Log2.error(log, "getMaxExposureTimeLimitByIso fail, sensor_type not found, sensor_type = " + sensorType + ", use default: 1");
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> mSensorTypePayload = asHashMap(mCameraIdPayload.get(sensorType));

        int min = Integer.MAX_VALUE;
        String minKey = null;

        String convertISORange = null;
        for (String key : mSensorTypePayload.keySet()) {
            if (!key.contains(",")) {
                continue;
            }
            String[] list = key.split(",");
            try {
                int start = Integer.parseInt(list[0]);
                int end = Integer.parseInt(list[1]);
                if (min > start) {
                    min = start;
                    minKey = key;
                }
                if (currentISO >= start && currentISO < end) {
                    convertISORange = key;
                    break;
                }
            } catch (NumberFormatException e) {
                Log2.error(log, "getMaxExposureTimeLimitByIso fail, iso_string: " + key + ", NumberFormatException: " + e);
            }
        }

        if (convertISORange == null) {
            Log2.error(log, "getMaxExposureTimeLimitByIso fail, iso_range not found, iso_range = " + convertISORange + ", use default: " + minKey);
            convertISORange = minKey;
        }

        if (convertISORange == null) {
            Log2.error(log, "getMaxExposureTimeLimitByIso fail, iso_range is invalid, return -1.");
            return -1;
        }

        ConcurrentHashMap<String, Object> mIsoPayload = asHashMap(mSensorTypePayload.get(convertISORange));
        ConcurrentHashMap<String, Object> mCaptureParams = asHashMap(mIsoPayload.get("capture_params"));
        ConcurrentHashMap<String, Object> mFaceParams = asHashMap(mCaptureParams.get(hasFace ? "with_face" : "no_face"));

        Log2.info(log, "getMaxExposureTimeLimitByIso X");
        // parseMorphoCaptureParams stored this field via nextLong, so the Object unboxes from
        // Long.
        return mFaceParams.containsKey("max_exposure_time_limit") ? (long) mFaceParams.get("max_exposure_time_limit") : -1;
    }

    /**
     * @return long
     */
    public long getMaxExposureTimeLimitByLux(String cameraId, String sensorType, float currentLuxIndex, boolean hasFace) {

        // Lux-index counterpart of getMaxExposureTimeLimitByIso with the same -1 results.
        Log2.info(log, "getMaxExposureTimeLimitByLux E { camera_id = " + cameraId + ", sensor_type = " + sensorType + ", current_lux_index = " + currentLuxIndex + ", hasFace = " + hasFace + " }");

        ConcurrentHashMap<String, Object> mPayload = asHashMap(this.tuningData.get("payload"));

        if (cameraId == null || !mPayload.containsKey(cameraId)) {
            Log2.error(log, "getMaxExposureTimeLimitByLux fail, camera_id not found, camera_id = " + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> mCameraIdPayload = asHashMap(mPayload.get(cameraId));
        if (sensorType == null || !mCameraIdPayload.containsKey(sensorType)) {
            Log2.error(log, "getMaxExposureTimeLimitByLux fail, sensor_type not found, sensor_type = " + sensorType + ", use default: 1");
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> mSensorTypePayload = asHashMap(mCameraIdPayload.get(sensorType));

        int min = Integer.MAX_VALUE;
        String minKey = null;

        String convertLuxIndexRange = null;
        for (String key : mSensorTypePayload.keySet()) {
            if (!key.contains(",")) {
                continue;
            }
            String[] list = key.split(",");
            try {
                int start = Integer.parseInt(list[0]);
                int end = Integer.parseInt(list[1]);
                if (min > start) {
                    min = start;
                    minKey = key;
                }
                if (currentLuxIndex >= start && currentLuxIndex < end) {
                    convertLuxIndexRange = key;
                    break;
                }
            } catch (NumberFormatException e) {
                Log2.error(log, "getMaxExposureTimeLimitByLux fail, lux_index_string: " + key + ", NumberFormatException: " + e);
            }
        }

        if (convertLuxIndexRange == null) {
            Log2.error(log, "getMaxExposureTimeLimitByLux fail, lux_index_range not found, lux_index_range = " + convertLuxIndexRange + ", use default: " + minKey);
            convertLuxIndexRange = minKey;
        }

        if (convertLuxIndexRange == null) {
            // This returns -1, not a map.
            Log2.error(log, "getMaxExposureTimeLimitByLux fail, lux_index_range is invalid, return empty map.");
            return -1;
        }

        ConcurrentHashMap<String, Object> mLuxIndexPayload = asHashMap(mSensorTypePayload.get(convertLuxIndexRange));
        ConcurrentHashMap<String, Object> mCaptureParams = asHashMap(mLuxIndexPayload.get("capture_params"));
        ConcurrentHashMap<String, Object> mFaceParams = asHashMap(mCaptureParams.get(hasFace ? "with_face" : "no_face"));

        Log2.info(log, "getMaxExposureTimeLimitByLux X");
        return mFaceParams.containsKey("max_exposure_time_limit") ? (long) mFaceParams.get("max_exposure_time_limit") : -1;
    }

    /**
     * @return PanoramaTuningParams
     */
    public PanoramaTuningParams getPanoramaTuningParams(String cameraId, String sensorType) {

        // Returns the PanoramaTuningParams attached to a sensor type, or null when none was parsed
        // for it or for an earlier sensor entry of the same camera.
        Log2.info(log, "getPanoramaTuningParams E");

        ConcurrentHashMap<String, Object> mPayload = asHashMap(this.tuningData.get("payload"));

        if (cameraId == null || !mPayload.containsKey(cameraId)) {
            Log2.error(log,"getPanoramaTuningParams fail, camera_id not found, camera_id = " + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> mCameraIdPayload = asHashMap(mPayload.get(cameraId));

        // Reached when the camera id, or the fallback "0", has no camera map.
        if (mCameraIdPayload == null) {
            Log2.warn(log, "getPanoramaTuningParams fail, can't find camera_id");
            return null;
        }

        if (sensorType == null || !mCameraIdPayload.containsKey(sensorType)) {
            Log2.error(log, "getPanoramaTuningParams fail, sensor_type not found, sensor_type = " + sensorType + ", use default: 1");
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> mSensorTypePayload = asHashMap(mCameraIdPayload.get(sensorType));
        if (mSensorTypePayload == null) {
            Log2.warn(log, "getPanoramaTuningParams fail, can't find sensor_type");
            return null;
        }

        // The instanceof test covers both the missing key and an unexpected value type.
        Object o = mSensorTypePayload.get("panorama_tuning_params");
        if (o instanceof PanoramaTuningParams) {
            Log2.info(log, "getPanoramaTuningParams X");
            // Returns the stored instance itself, not a copy, so changes made by the caller are
            // seen by later calls.
            return (PanoramaTuningParams) o;
        }

        Log2.warn(log, "getPanoramaTuningParams fail, can't find PanoramaTuningParams");
        return null;
    }

    /**
     * @return HashMap<String, Object>
     */
    public HashMap<String, Object> getSRTuningParams(String cameraId, String sensorType, boolean forZoom) {

        // Returns a copy of the SR parameter map for a sensor type, choosing the zoom set when
        // forZoom is set and the high set otherwise, or null when the chosen set was never parsed.
        Log2.info(log, "getSRTuningParams E { camera_id = " + cameraId + ", sensor_type = " + sensorType + ", forZoom = " + forZoom + " }");

        ConcurrentHashMap<String, Object> mPayload = asHashMap(this.tuningData.get("payload"));

        if (cameraId == null || !mPayload.containsKey(cameraId)) {
            Log2.error(log,"getSRTuningParams fail, camera_id not found, camera_id = " + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> mCameraIdPayload = asHashMap(mPayload.get(cameraId));

        if (mCameraIdPayload == null) {
            Log2.warn(log, "getSRTuningParams fail, can't find camera_id");
            return null;
        }

        if (sensorType == null || !mCameraIdPayload.containsKey(sensorType)) {
            Log2.error(log, "getSRTuningParams fail, sensor_type not found, sensor_type = " + sensorType + ", use default: 1");
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> mSensorTypePayload = asHashMap(mCameraIdPayload.get(sensorType));

        if (mSensorTypePayload == null) {
            Log2.warn(log, "getSRTuningParams fail, can't find sensor_type");
            return null;
        }

        // Both keys were added by parseCameraIdPayload only when the JSON, or an earlier sensor
        // entry, provided them.
        String key = "sr_high_tuning_params";
        if (forZoom) {
            key = "sr_zoom_tuning_params";
        }
        ConcurrentHashMap<String, Object> srTuningParams = asHashMap(mSensorTypePayload.get(key));
        if (srTuningParams == null) {
            Log2.warn(log, "getSRTuningParams fail, can't find " + key);
            return null;
        }

        // A shallow copy, so callers may change the returned map without affecting the tree.
        HashMap<String, Object> tuningParameterMap = new HashMap<>();
        for (String k : srTuningParams.keySet()) {
            tuningParameterMap.put(k, srTuningParams.get(k));
        }

        Log2.info(log, "getSRTuningParams X");
        return tuningParameterMap;
    }

    /**
     * Returns the sensor-level drchecker_threshold array, which carries over between sensor
     * entries like the other sensor-level fields. The result is null when none was parsed, and the
     * stored array itself is returned.
     */
    public Integer[] getDRCheckerThreshold(String cameraId, String sensorType) {
        ConcurrentHashMap<String, Object> mPayload = asHashMap(this.tuningData.get("payload"));

        if (cameraId == null || !mPayload.containsKey(cameraId)) {
            Log2.error(log,"getDRCheckerThreshold fail, camera_id not found, camera_id = " + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> mCameraIdPayload = asHashMap(mPayload.get(cameraId));
        if (sensorType == null || !mCameraIdPayload.containsKey(sensorType)) {
            Log2.error(log, "getDRCheckerThreshold fail, sensor_type not found, sensor_type = " + sensorType + ", use default: 1");
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> mSensorTypePayload = asHashMap(mCameraIdPayload.get(sensorType));

        // The cast matches TuningUtils.parseIntArray's Integer[] result as stored in
        // parseCameraIdPayload.
        return (Integer[]) mSensorTypePayload.get("drchecker_threshold");
    }

    /**
     * Finds the ISO range holding currentISO and returns it with that range's
     * drchecker_threshold_by_iso array. Unlike the other getters it has no lowest-range fallback
     * and writes no log lines for missing ids.
     */
    public Pair<Range<Integer>, Integer[]> getDRCheckerThresholdByIso(String cameraId, String sensorType, int currentISO) {
        ConcurrentHashMap<String, Object> mPayload = asHashMap(this.tuningData.get("payload"));

        if (cameraId == null || !mPayload.containsKey(cameraId)) {
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> mCameraIdPayload = asHashMap(mPayload.get(cameraId));
        if (sensorType == null || !mCameraIdPayload.containsKey(sensorType)) {
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> mSensorTypePayload = asHashMap(mCameraIdPayload.get(sensorType));

        // The key string and the parsed Range are set together, so both are null or both are set
        // after the loop.
        String convertISORange = null;
        Range<Integer> convertISORangeInt = null;
        for (String key : mSensorTypePayload.keySet()) {
            if (!key.contains(",")) {
                continue;
            }
            String[] list = key.split(",");
            try {
                int start = Integer.parseInt(list[0]);
                int end = Integer.parseInt(list[1]);

                // Matching uses the same half-open test, while the Range built below spans start
                // to end as written. For example, key "100,400" gives Range [100, 400] for any ISO
                // from 100 to 399.
                if (currentISO >= start && currentISO < end) {
                    convertISORange = key;
                    convertISORangeInt = new Range<>(start, end);
                    break;
                }
            } catch (NumberFormatException e) {
                Log2.error(log, "getDRCheckerThresholdByIso fail, iso_string: " + key + ", NumberFormatException: " + e);
            }
        }

        // Null means no range held the value, which is different from a Pair with a null array.
        if (convertISORange == null) {
            return null;
        }

        ConcurrentHashMap<String, Object> mLuxIndexPayloadInner = asHashMap(mSensorTypePayload.get(convertISORange));

        // Only the ISO array is checked. In lux mode it is never stored, so every matched range
        // returns a Pair with a null array.
        if (!mLuxIndexPayloadInner.containsKey("drchecker_threshold_by_iso")) {
            return new Pair<>(convertISORangeInt, null);
        }

        Log2.info(log, "getDRCheckerThresholdByIso OK { camera_id = " + cameraId + ", sensor_type = " + sensorType + ", current_iso = " + currentISO +
                ", convert_iso_range = " + convertISORangeInt  + ", DRCHECKER_THRESHOLD_BY_ISO = " +
                Arrays.toString((Integer[]) mLuxIndexPayloadInner.get("drchecker_threshold_by_iso")) + " }");

        // The array is the stored instance, shared with the parsed tree.
        return new Pair<>(convertISORangeInt, (Integer[]) mLuxIndexPayloadInner.get("drchecker_threshold_by_iso"));
    }

    /**
     * Lux-index counterpart of getDRCheckerThresholdByIso. It returns null when no lux range holds
     * the value and a Pair with a null array when the range lacks drchecker_threshold_by_lux.
     */
    public Pair<Range<Integer>, Integer[]> getDRCheckerThresholdByLux(String cameraId, String sensorType, float currentLuxIndex) {
        ConcurrentHashMap<String, Object> mPayload = asHashMap(this.tuningData.get("payload"));

        if (cameraId == null || !mPayload.containsKey(cameraId)) {
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> mCameraIdPayload = asHashMap(mPayload.get(cameraId));
        if (sensorType == null || !mCameraIdPayload.containsKey(sensorType)) {
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> mSensorTypePayload = asHashMap(mCameraIdPayload.get(sensorType));

        String convertLuxIndexRange = null;
        Range<Integer> convertLuxIndexRangeInt = null;
        for (String key : mSensorTypePayload.keySet()) {
            if (!key.contains(",")) {
                continue;
            }
            String[] list = key.split(",");
            try {
                int start = Integer.parseInt(list[0]);
                int end = Integer.parseInt(list[1]);

                // The float lux index is tested against int bounds, with the end exclusive; the
                // returned Range keeps the integer bounds.
                if (currentLuxIndex >= start && currentLuxIndex < end) {
                    convertLuxIndexRange = key;
                    convertLuxIndexRangeInt = new Range<>(start, end);
                    break;
                }
            } catch (NumberFormatException e) {
                Log2.error(log, "getDRCheckerThresholdByLux fail, lux_index_string: " + key + ", NumberFormatException: " + e);
            }
        }

        if (convertLuxIndexRange == null) {
            return null;
        }

        // Holds the range entry's map built by parseRangeBasedPayload.
        ConcurrentHashMap<String, Object> mLuxIndexPayloadInner = asHashMap(mSensorTypePayload.get(convertLuxIndexRange));

        if (!mLuxIndexPayloadInner.containsKey("drchecker_threshold_by_lux")) {
            return new Pair<>(convertLuxIndexRangeInt, null);
        }

        Log2.info(log, "getDRCheckerThresholdByLux OK { camera_id = " + cameraId + ", sensor_type = " + sensorType + ", current_lux_index = " + currentLuxIndex +
                ", convert_lux_index_range = " + convertLuxIndexRangeInt  + ", DRCHECKER_THRESHOLD_BY_LUX = " +
                Arrays.toString((Integer[]) mLuxIndexPayloadInner.get("drchecker_threshold_by_lux")) + " }");

        return new Pair<>(convertLuxIndexRangeInt, (Integer[]) mLuxIndexPayloadInner.get("drchecker_threshold_by_lux"));
    }

    /**
     * @return int
     */
    public int getForceMfnrIso(String cameraId, String sensorType) {
        // Returns the force_mfnr_iso stored for the sensor type, Integer.MAX_VALUE when the JSON
        // never set it, or a value carried over from an earlier sensor entry of the same camera.
        ConcurrentHashMap<String, Object> mPayload = asHashMap(this.tuningData.get("payload"));

        if (cameraId == null || !mPayload.containsKey(cameraId)) {
            Log2.error(log,"getForceMfnrIso fail, camera_id not found, camera_id = " + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> mCameraIdPayload = asHashMap(mPayload.get(cameraId));
        if (sensorType == null || !mCameraIdPayload.containsKey(sensorType)) {
            Log2.error(log, "getForceMfnrIso fail, sensor_type not found, sensor_type = " + sensorType + ", use default: 1");
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> mSensorTypePayload = asHashMap(mCameraIdPayload.get(sensorType));

        // Every sensor map kept by parseCameraIdPayload has this key, so the unboxing finds a
        // value for any parsed sensor type.
        return (int) mSensorTypePayload.get("force_mfnr_iso");
    }

    /**
     * @return int
     */
    public int getMaxPostRawSensitivityBoost(String cameraId, String sensorType) {
        // Returns max_post_raw_sensitivity_boost for the sensor type, which parsing sets to -1
        // when the JSON and earlier entries never gave it.
        ConcurrentHashMap<String, Object> mPayload = asHashMap(this.tuningData.get("payload"));

        if (cameraId == null || !mPayload.containsKey(cameraId)) {
            Log2.error(log,"getMaxPostRawSensitivityBoost fail, camera_id not found, camera_id = " + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> mCameraIdPayload = asHashMap(mPayload.get(cameraId));
        if (sensorType == null || !mCameraIdPayload.containsKey(sensorType)) {
            Log2.error(log, "getMaxPostRawSensitivityBoost fail, sensor_type not found, sensor_type = " + sensorType + ", use default: 1");
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> mSensorTypePayload = asHashMap(mCameraIdPayload.get(sensorType));

        // The containsKey guard adds a second -1 default on top of the one already written during
        // parsing.
        return mSensorTypePayload.containsKey("max_post_raw_sensitivity_boost") ? (int) mSensorTypePayload.get("max_post_raw_sensitivity_boost") : -1;
    }

    /**
     * Empties the tree in place. The root map stays allocated but empty, so later lookups find no
     * camera entries.
     */
    @Override
    public void close() {
        if (this.tuningData == null) {
            return;
        }
        try {
            // Any exception from clearing is logged and not thrown, so close does not fail.
            clearRecursively(this.tuningData);
        } catch (Exception e) {
            Log2.error(log, "error when close: " + e);
        }
    }

    /**
     * Narrows an Object from the tree to a map, returning null both for a missing value and for a
     * value of another type.
     */
    private ConcurrentHashMap<String, Object> asHashMap(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof ConcurrentHashMap) {
            // The cast is unchecked, but every map in the tree is created by the parsers here with
            // String keys.
            return (ConcurrentHashMap<String, Object>) value;
        } else {
            return null;
        }
    }
}
