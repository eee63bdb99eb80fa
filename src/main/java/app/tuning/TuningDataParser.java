/*
 * Parses a JSON tuning document from an Android JsonReader into a tree of nested
 * ConcurrentHashMaps, all in the constructor, and then answers scene and threshold queries by
 * walking that tree. The root holds target_device, version, release_date and payload. A payload
 * may hold a global ai_scene_labels table, global flags and values, and camera_based_payload,
 * which nests per camera_id and then per sensor_type another payload of the same shape, parsed by
 * the same method. Every parser logs and skips unknown or failing fields, so one bad field does
 * not abort the document. Lookups prefer the camera and sensor specific payload and fall back to
 * the global one; close empties the tree, so queries must not follow it.
 */
package app.tuning;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import app.camera2.CameraControl;
import common.Releasable;
import logging.Log2;
import logging.Log2.LogTag;
import scene.SceneData;

/**
 * Holds the parsed tree read-only after construction; close overrides the Releasable method and
 * empties it.
 */
public class TuningDataParser implements Releasable {

    private final LogTag logger;
    /**
     * Root of the parsed tree, filled only by the constructor: String values for the three header
     * fields and a nested map for payload.
     */
    private final ConcurrentHashMap<String, Object> payloadMap;

    // Caches per "cameraId_sensorType" whether a sensor-specific ai_scene_labels table exists
    private final ConcurrentHashMap<String, Boolean> sceneCheckCache;

    {
        // The instance initializer runs before the constructor body, so logger is already set for
        // the first Log2 call.
        logger = new LogTag("ASDTuningData");
    }

    /**
     * Consumes exactly one JSON object from jr and does not close the reader. Recognized fields go
     * into payloadMap; errors from beginObject or endObject are logged and rethrown, so a
     * malformed document fails construction.
     */
    public TuningDataParser(JsonReader jr) throws IOException {
        Log2.l(logger, "init E");
        this.payloadMap = new ConcurrentHashMap<>();
        this.sceneCheckCache = new ConcurrentHashMap<>();

        try {
            jr.beginObject();
            while (jr.hasNext()) {
                String fieldName = jr.nextName();
                // A failure inside one field is logged and its value skipped so later fields still
                // load, and that field stays absent. Example: "version": {} makes nextString
                // throw, skipValue consumes the object, and version is simply missing.
                try {
                    if("target_device".equals(fieldName)) {
                        this.payloadMap.put("target_device", jr.nextString());
                    } else if("version".equals(fieldName)) {
                        this.payloadMap.put("version", jr.nextString());
                    } else if("release_date".equals(fieldName)) {
                        this.payloadMap.put("release_date", jr.nextString());
                    } else if("payload".equals(fieldName)) {
                        this.payloadMap.put("payload", parseTunningPayload(jr));
                    } else {
                        Log2.e(logger, "UNKNOW field: " + fieldName + ", please check.");
                        jr.skipValue();
                    }
                } catch (Exception e) {
                    Log2.e(logger, "Exception when parsing field: ["+fieldName+"], error: " + e);
                    jr.skipValue();
                }

            }
            jr.endObject();
            // Logged after endObject; any header field that was missing or failed prints as null.
            Log2.l(logger, "mTunningParams = { TARGET_DEVICE = " + this.payloadMap.get("target_device")
                    + ", VERSION = " + this.payloadMap.get("version")
                    + ", RELEASE_DATE = " + this.payloadMap.get("release_date")
                    + " }");
        } catch (Exception exp) {
                // Logged and rethrown, so the caller sees the original exception; the finally
                // block logs the exit on both paths.
                Log2.e(logger, "Exception when parsing data: " + exp);
                exp.printStackTrace();
            throw exp;
        } finally {
            Log2.l(logger, "init X");
        }
    }

    /**
     * Reads an array of {camera_id, payload} objects into a map keyed by camera_id, whose values
     * are per-sensor maps from parseCameraIdPayload. Non-object elements are skipped, an element
     * missing either field or whose payload failed is dropped, and a repeated camera_id replaces
     * the earlier entry. Example: [{"camera_id":"0","payload":[...]}, 5] yields {"0": {...}}.
     */
    private ConcurrentHashMap<String, Object> parseCameraBasedPayload(JsonReader jr) throws IOException {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();
        try {
            jr.beginArray();
            while (jr.hasNext()) {
                if (jr.peek() != JsonToken.BEGIN_OBJECT) {
                    jr.skipValue();
                    continue;
                }
                jr.beginObject();
                String cameraId = null;
                ConcurrentHashMap<String, Object> payload = null;
                while (jr.hasNext()) {
                    String fieldName = jr.nextName();
                    try {
                        if ("camera_id".equals(fieldName)) {
                            cameraId = jr.nextString();
                        } else if ("payload".equals(fieldName)) {
                            payload = parseCameraIdPayload(jr);
                        } else {
                                Log2.e(logger, "UNKNOW field: " + fieldName + " when parseCameraBasedPayload, please check.");
                            jr.skipValue();
                        }
                    } catch (Exception e) {
                            Log2.e(logger, "Exception when parsing field: [" + fieldName + "] in parseCameraBasedPayload, error: " + e);
                        jr.skipValue();
                    }
                }
                jr.endObject();
                // Both fields are required; an element with only camera_id leaves no entry, so
                // lookups for that camera take the not-found path.
                if(cameraId != null && payload != null) {
                    map.put(cameraId, payload);
                }
            }
        } catch (Exception exp) {
                Log2.e(logger, "Exception in parseTunningPayload: " + exp);
                exp.printStackTrace();
            throw exp;
        } finally {
            jr.endArray();
        }
        return map;
    }
    /**
     * Same array shape as the camera level but keyed by sensor_type, and each value is a full
     * payload from parseTunningPayload, so a sensor entry can carry its own ai_scene_labels and
     * its own wa_ values.
     */
    private ConcurrentHashMap<String, Object> parseCameraIdPayload(JsonReader jr) throws IOException {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();
        try {
            jr.beginArray();
            while (jr.hasNext()) {
                if (jr.peek() != JsonToken.BEGIN_OBJECT) {
                    jr.skipValue();
                    continue;
                }
                jr.beginObject();
                String sensorType = null;
                ConcurrentHashMap<String, Object> payload = null;
                while (jr.hasNext()) {
                    String fieldName = jr.nextName();
                    try {
                        if ("sensor_type".equals(fieldName)) {
                            sensorType = jr.nextString();
                        } else if ("payload".equals(fieldName)) {
                            payload = parseTunningPayload(jr);
                        } else {
                                Log2.e(logger, "UNKNOW field: " + fieldName + " when parseCameraIdPayload, please check.");
                            jr.skipValue();
                        }
                    } catch (Exception e) {
                            Log2.e(logger, "Exception when parsing field: [" + fieldName + "] in parseCameraIdPayload, error: " + e);
                        jr.skipValue();
                    }
                }
                jr.endObject();
                if(sensorType != null && payload != null) {
                    map.put(sensorType, payload);
                }
            }
        } catch (Exception exp) {
                Log2.e(logger, "Exception in parseCameraIdPayload: " + exp);
                exp.printStackTrace();
            throw exp;
        } finally {
            jr.endArray();
        }
        return map;
    }

    /**
     * Reads an object whose ignore_ev_table and extra_ev_table values are string arrays from
     * TuningUtils.parseStringArray; other keys are logged and skipped. beginObject is outside the
     * try, so a non-object value throws to the caller, whose own per-field catch skips it.
     */
    private ConcurrentHashMap<String, Object> parseMorphoCaptureParams(JsonReader jr) throws IOException {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();

        jr.beginObject();
        while (jr.hasNext()) {
            String fieldName = jr.nextName();
            try {
                if(fieldName.equals("ignore_ev_table")) {
                    //string array
                    map.put(fieldName, TuningUtils.parseStringArray(jr));
                } else if(fieldName.equals("extra_ev_table")) {
                    //string array
                    map.put(fieldName, TuningUtils.parseStringArray(jr));
                } else {
                        Log2.e(logger, "Unkonwn field when parsing: ["+fieldName+"], please check.");
                    jr.skipValue();
                }
            } catch (Exception e) {
                    Log2.e(logger, "Exception when parsing field: [" + fieldName + "] in parseMorphoCaptureParams, error: " + e);
                jr.skipValue();
            }
        }
        jr.endObject();
        return map;
    }
    /**
     * Reads the with_face and no_face sub-objects, each parsed into an EV-table map. getSceneData
     * casts the tables back to String[], so the array type returned by
     * TuningUtils.parseStringArray and that cast must match.
     */
    private ConcurrentHashMap<String, Object> parseFaceParams(JsonReader jr) throws IOException {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();

        jr.beginObject();
        while (jr.hasNext()) {
            String fieldName = jr.nextName();
            try {
                if("with_face".equals(fieldName)) {
                    map.put(fieldName, parseMorphoCaptureParams(jr));


                } else if("no_face".equals(fieldName)) {
                    map.put(fieldName, parseMorphoCaptureParams(jr));

                } else {
                        Log2.e(logger, "UNKNOW field: "+fieldName+" when parseFaceParams, please check.");
                    jr.skipValue();
                }
            } catch (Exception e) {
                    Log2.e(logger, "Exception when parsing field: [" + fieldName + "] in parseFaceParams, error: " + e);
                jr.skipValue();
            }
        }
        jr.endObject();
        return map;
    }
    /**
     * Reads one scene entry. The stored types are fixed by the reader calls here, and getSceneData
     * casts them back (threshold as Double, prefer_camera_id as Integer, sub_label_ids as
     * Integer[], the flags as boolean), so changing a reader call means changing the matching cast
     * there.
     */
    private ConcurrentHashMap<String, Object> parseResearchIdPayload(JsonReader jr) throws IOException {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();

        jr.beginObject();
        while (jr.hasNext()) {
            String fieldName = jr.nextName();
            try {
                if("label".equals(fieldName)) {
                    map.put(fieldName, jr.nextString());
                } else if("threshold".equals(fieldName)) {
                    // nextDouble boxes to Double, matching the Double cast used when the SceneData
                    // is built.
                    map.put(fieldName, jr.nextDouble());
                } else if("sub_label_ids".equals(fieldName)) {
                    map.put(fieldName, TuningUtils.parseIntArray(jr));
                } else if("scene_label_res_name".equals(fieldName)) {
                    map.put(fieldName, jr.nextString());
                } else if("scene_icon_res_name".equals(fieldName)) {
                    map.put(fieldName, jr.nextString());
                } else if("prefer_capture_mode".equals(fieldName)) {
                    map.put(fieldName, jr.nextString());
                } else if("prefer_camera_id".equals(fieldName)) {
                    // nextInt throws on a fractional value such as 1.5; the field is then logged
                    // and left out, and getSceneData passes null for it.
                    map.put(fieldName, jr.nextInt());
                } else if("prefer_setting_key".equals(fieldName)) {
                    map.put(fieldName, jr.nextString());
                } else if("prefer_setting_value".equals(fieldName)) {
                    map.put(fieldName, jr.nextString());
                } else if("prefer_tips_text_res".equals(fieldName)) {
                    map.put(fieldName, jr.nextString());
                } else if("prefer_tips_icon_res".equals(fieldName)) {
                    map.put(fieldName, jr.nextString());
                } else if("tuning_params".equals(fieldName)) {
                    map.put(fieldName, jr.nextString());
                } else if("tuning_params_reqired".equals(fieldName)) {
                    // Key spelled tuning_params_reqired in both the JSON and getSceneData; the two
                    // must stay identical.
                    map.put(fieldName, jr.nextBoolean());
                } else if("show_info".equals(fieldName)) {
                    map.put(fieldName, jr.nextBoolean());
                } else if("extra_capture_params".equals(fieldName)) {
                    map.put(fieldName, parseFaceParams(jr));

                } else {
                        Log2.e(logger, "UNKNOW field: "+fieldName+" when parseResearchIdPayload, please check.");
                    jr.skipValue();
                }
            } catch (Exception e) {
                    Log2.e(logger, "Exception when parsing field: ["+fieldName+"] in parseResearchIdPayload, error: " + e);
                jr.skipValue();
            }
        }
        jr.endObject();
        return map;
    }

    /**
     * Returns the value as a map only when it is a ConcurrentHashMap; null or any other type
     * yields null. The cast is unchecked, relying on the parsers having built only String-keyed
     * maps.
     */
    private ConcurrentHashMap<String, Object> asPayloadMap(Object raw) {
        if (raw == null) {
            return null;
        }
        if (raw instanceof ConcurrentHashMap) {
            return (ConcurrentHashMap<String, Object>) raw;
        }
        return null;
    }

    /**
     * Depth first: nested ConcurrentHashMaps are emptied before their parent, while arrays and
     * scalar values are only dropped from the map, not altered.
     */
    private void clearRecursively(ConcurrentHashMap<?, ?> map) {
        if (map == null) {
            return;
        }
        for (Object value : map.values()) {
            if (value instanceof ConcurrentHashMap) {
                clearRecursively((ConcurrentHashMap<?, ?>) value);
            }
        }
        map.clear();
    }

    /**
     * The payload shape shared by the root and by every sensor entry; because camera_based_payload
     * is handled here too, the nesting can recurse through parseCameraBasedPayload and
     * parseCameraIdPayload.
     */
    private ConcurrentHashMap<String, Object> parseTunningPayload(JsonReader jr) throws IOException {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();

        jr.beginObject();
        while (jr.hasNext()) {
            String fieldName = jr.nextName();
            try {
                if("ai_scene_labels".equals(fieldName)) {
                    map.put(fieldName, parseAIScenePayload(jr));
                } else if("camera_based_payload".equals(fieldName)) {
                    map.put(fieldName, parseCameraBasedPayload(jr));
                } else if("enable_asd_debug".equals(fieldName)) {
                    map.put(fieldName, jr.nextBoolean());
                } else if("use_wa_solution".equals(fieldName)) {
                    map.put(fieldName, jr.nextBoolean());
                } else if("wa_night_scene_iso".equals(fieldName)) {
                    // Stored as Integer; a fractional value like 800.5 makes nextInt throw, the
                    // key is left out, and getWaNightSceneIso falls back to its default.
                    map.put(fieldName, jr.nextInt());
                } else if("wa_macro_scene_focus_distance".equals(fieldName)) {
                    // nextDouble also accepts integer literals, so 30 is stored as the Double
                    // 30.0, which the double cast in getWaMacroSceneFocusDistance needs.
                    map.put(fieldName, jr.nextDouble());
                } else {
                        Log2.e(logger, "UNKNOW field: "+fieldName+" when parseTunningPayload, please check.");
                    jr.skipValue();
                }
            } catch (Exception e) {
                    Log2.e(logger, "Exception when parsing field: ["+fieldName+"] in parseTunningPayload, error: " + e);
                jr.skipValue();
            }
        }
        jr.endObject();
        return map;
    }
    /**
     * Reads an array of {research_id, payload} objects into a map keyed by the research_id string.
     * getSceneData looks scenes up by String.valueOf(sceneId), so research_id "12" matches scene
     * 12 but "012" does not; elements missing either field are dropped.
     */
    private ConcurrentHashMap<String, Object> parseAIScenePayload(JsonReader jr) throws IOException {
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();
        try {
            jr.beginArray();
            while (jr.hasNext()) {
                if (jr.peek() != JsonToken.BEGIN_OBJECT) {
                    jr.skipValue();
                    continue;
                }
                jr.beginObject();
                String researchId = null;
                ConcurrentHashMap<String, Object> payload = null;
                while (jr.hasNext()) {
                    String fieldName = jr.nextName();
                    try {
                        if ("research_id".equals(fieldName)) {
                            researchId = jr.nextString();
                        } else if ("payload".equals(fieldName)) {
                            payload = parseResearchIdPayload(jr);
                        } else {
                                Log2.e(logger, "UNKNOW field: " + fieldName + " when parseAIScenePayload, please check.");
                            jr.skipValue();
                        }
                    } catch (Exception e) {
                            Log2.e(logger, "Exception when parsing field: [" + fieldName + "] in parseAIScenePayload, error: " + e);
                        jr.skipValue();
                    }
                }
                jr.endObject();
                if(researchId != null && payload != null) {
                    map.put(researchId, payload);
                }
            }
        } catch (Exception exp) {
                Log2.e(logger, "Exception in parseAIScenePayload: " + exp);
                exp.printStackTrace();
            throw exp;
        } finally {
            jr.endArray();
        }
        return map;
    }

    /**
     * Empties every nested map; afterwards payloadMap has no payload entry and the getters have
     * nothing to walk, so call it only once the parser is no longer queried. sceneCheckCache is
     * not cleared, and errors are logged rather than thrown.
     */
    @Override
    public void close() {
        if (payloadMap != null) {
            try {
                clearRecursively(payloadMap);
            } catch (Exception e) {
                Log2.e(logger, "error when close: " + e);
            }
        }
    }

    /**
     * Returns the entry for sceneId. The sensor-specific table of cameraId and sensorType is
     * preferred when it has ai_scene_labels, then the global table is tried. Returns
     * SceneData.EMPTY when the id is in neither.
     */
    public SceneData getSceneData(String cameraId, String sensorType, int sceneId) {
        // The EMPTY sentinel's own id returns EMPTY before any map is touched.
        if (sceneId == SceneData.EMPTY.id) {
            return SceneData.EMPTY;
        }

        boolean checkSpecific = false;

        // PAYLOAD
        ConcurrentHashMap<String, Object> payload = asPayloadMap(payloadMap.get("payload"));
        // Ends up pointing at whichever ai_scene_labels table, sensor-specific or global, contains
        // sceneId.
        ConcurrentHashMap<String, Object> ai_scene_labels;

        // The sensor-specific path needs both ids; with either one null the global payload is
        // searched directly.
        if(cameraId != null && sensorType != null) {
            // Example key: cameraId "0" with sensorType "main" gives "0_main".
            String cacheKey = String.format("%s_%s", cameraId, sensorType);
            boolean cachedResult;
            // The cache records only whether the sensor payload has an ai_scene_labels table, not
            // whether it holds this sceneId, so one entry serves every scene; the tree never
            // changes after construction, so the cached answer stays valid.
            if (sceneCheckCache.containsKey(cacheKey)) {
                cachedResult = sceneCheckCache.get(cacheKey);
            } else {
                // Stays false for a missing camera_based_payload, camera_id or sensor_type;
                // because the result is cached, each missing camera or sensor is logged only on
                // the first call for its key.
                cachedResult = false;
                // CAMERA_BASED_PAYLOAD
                if (payload.containsKey("camera_based_payload")) {
                    ConcurrentHashMap<String, Object> camera_based_payload =
                        asPayloadMap(payload.get("camera_based_payload"));
                    if (camera_based_payload.containsKey(cameraId)) {
                        ConcurrentHashMap<String, Object> cameraId_payload =
                            asPayloadMap(camera_based_payload.get(cameraId));
                        if (cameraId_payload.containsKey(sensorType)) {
                            ConcurrentHashMap<String, Object> sensor_type_payload =
                                    asPayloadMap(cameraId_payload.get(sensorType));
                            if (sensor_type_payload.containsKey("ai_scene_labels")) {
                                cachedResult = true;
                            }
                        } else {
                            Log2.e(logger, "getSceneData for AI_SCENE_LABELS fail, sensor_type not found, sensor_type = " + sensorType);
                        }
                    } else {
                        Log2.e(logger, "getSceneData for AI_SCENE_LABELS fail, camera_id not found, camera_id = " + cameraId);
                    }
                }
                sceneCheckCache.put(cacheKey, cachedResult);
            }

            // A true result means every level was found before, so the walk is repeated without
            // checks and payload is switched to the sensor map.
            if (cachedResult) {
                checkSpecific = true;
                ConcurrentHashMap<String, Object> camera_based_payload =
                    asPayloadMap(payload.get("camera_based_payload"));
                ConcurrentHashMap<String, Object> cameraId_payload =
                    asPayloadMap(camera_based_payload.get(cameraId));
                ConcurrentHashMap<String, Object> sensor_type_payload =
                    asPayloadMap(cameraId_payload.get(sensorType));
                payload = sensor_type_payload;
            }
        }
        // Taken from the sensor payload when one was selected above, otherwise from the global
        // payload.
        ConcurrentHashMap<String, Object> ai_scene_payload = asPayloadMap(payload.get("ai_scene_labels"));

        if(ai_scene_payload == null || !ai_scene_payload.containsKey(String.valueOf(sceneId))) {
            // Fall back to the global table when the sensor-specific one lacks this scene
            if(checkSpecific) {
                // payload now points at the sensor map, so the global table is read again from the
                // root. Example: the sensor table has scenes 1 and 2 and the global one has 1 to
                // 10; scene 5 comes from the global table while scene 1 comes from the sensor
                // table.
                ConcurrentHashMap<String, Object> ai_scene_payload_tmp =
                    asPayloadMap(payloadMap.get("payload"));
                ai_scene_labels = asPayloadMap(ai_scene_payload_tmp.get("ai_scene_labels"));
                if(ai_scene_labels == null || !ai_scene_labels.containsKey(String.valueOf(sceneId))) {
                    return SceneData.EMPTY;
                }
            } else {
                // No sensor table was used, so payload was already global and a miss has nowhere
                // else to look.
                return SceneData.EMPTY;
            }
        } else {
            ai_scene_labels = ai_scene_payload;
        }

        // The entry built by parseResearchIdPayload for this scene.
        ConcurrentHashMap<String, Object> scene_name_payload = asPayloadMap(ai_scene_labels.get(String.valueOf(sceneId)));

        // Get extra capture params
        String[] with_face_ignore_ev;
        String[] no_face_ignore_ev;
        String[] with_face_extra_ev;
        String[] no_face_extra_ev;
        // Each branch assigns all four arrays, so they are definitely assigned before the
        // constructor call; any absent level or table leaves its arrays null.
        if (scene_name_payload.containsKey("extra_capture_params")) {
            ConcurrentHashMap<String, Object> extra_capture_params =
                    asPayloadMap(scene_name_payload.get("extra_capture_params"));
            if (extra_capture_params.containsKey("with_face")) {
                ConcurrentHashMap<String, Object> with_face_param =
                    asPayloadMap(extra_capture_params.get("with_face"));
                if (with_face_param.containsKey("ignore_ev_table")) {
                    with_face_ignore_ev = (String[]) with_face_param.get("ignore_ev_table");
                } else {
                    with_face_ignore_ev = null;
                }
                if (with_face_param.containsKey("extra_ev_table")) {
                    with_face_extra_ev = (String[]) with_face_param.get("extra_ev_table");
                } else {
                    with_face_extra_ev = null;
                }
            } else {
                with_face_ignore_ev = null;
                with_face_extra_ev = null;
            }

            if (extra_capture_params.containsKey("no_face")) {
                ConcurrentHashMap<String, Object> no_face_param =
                    asPayloadMap(extra_capture_params.get("no_face"));
                if (no_face_param.containsKey("ignore_ev_table")) {
                    no_face_ignore_ev = (String[]) no_face_param.get("ignore_ev_table");
                } else {
                    no_face_ignore_ev = null;
                }
                if (no_face_param.containsKey("extra_ev_table")) {
                    no_face_extra_ev = (String[]) no_face_param.get("extra_ev_table");
                } else {
                    no_face_extra_ev = null;
                }
            } else {
                no_face_ignore_ev = null;
                no_face_extra_ev = null;
            }
        } else {
            with_face_ignore_ev = null;
            no_face_ignore_ev = null;
            with_face_extra_ev = null;
            no_face_extra_ev = null;
        }

        // Optional keys get fixed defaults: prefer_setting_key and prefer_setting_value become
        // "-1", sub_label_ids null, and both flags false. Every other missing key is passed as
        // null, and tuning_params goes through CustomParam.parse.
        SceneData sceneData = new SceneData(
                (String)scene_name_payload.get("label"),
                sceneId,
                (String)scene_name_payload.get("scene_label_res_name"),
                (String)scene_name_payload.get("scene_icon_res_name"),
                (String)scene_name_payload.get("prefer_capture_mode"),
                (Integer) scene_name_payload.get("prefer_camera_id"),
                scene_name_payload.containsKey("prefer_setting_key") ? (String)scene_name_payload.get("prefer_setting_key") : "-1",
                scene_name_payload.containsKey("prefer_setting_value") ? (String)scene_name_payload.get("prefer_setting_value") : "-1",
                (String)scene_name_payload.get("prefer_tips_text_res"),
                (String)scene_name_payload.get("prefer_tips_icon_res"),
                (Double)scene_name_payload.get("threshold"),
                scene_name_payload.containsKey("sub_label_ids") ? (Integer[])scene_name_payload.get("sub_label_ids") : null,
                CameraControl.PhotoRequest.CustomParam.parse(
                        (String)scene_name_payload.get("tuning_params")),
                scene_name_payload.containsKey("tuning_params_reqired") ? (boolean)scene_name_payload.get("tuning_params_reqired") : false,
                scene_name_payload.containsKey("show_info") ? (boolean)scene_name_payload.get("show_info") : false,
                with_face_ignore_ev,
                no_face_ignore_ev,
                with_face_extra_ev,
                no_face_extra_ev
        );

        return sceneData;
    }

    /**
     * A sensor-specific value overrides the global one only when camera_based_payload, the camera
     * and the sensor all exist and the sensor payload has the key; each missing level logs and
     * returns the global value. Example: global 30.0 with sensor 25.0 gives 25.0, a sensor without
     * the key gives 30.0, and no value anywhere gives Double.MAX_VALUE.
     */
    public double getWaMacroSceneFocusDistance(String cameraId, String sensorType) {
        Log2.l(logger, "getWaMacroSceneFocusDistance E { camera_id = " + cameraId + ", sensor_type = " + sensorType + " }");
        double globalValue = Double.MAX_VALUE;
        ConcurrentHashMap<String, Object> payload = asPayloadMap(payloadMap.get("payload"));
        if (payload.containsKey("wa_macro_scene_focus_distance")) {
            globalValue = (double)payload.get("wa_macro_scene_focus_distance");
        }
        if (!payload.containsKey("camera_based_payload")) {
            Log2.e(logger, "getWaMacroSceneFocusDistance fail, CAMERA_BASED_PAYLOAD not found, ret: " + globalValue);
            return globalValue;
        }
        ConcurrentHashMap<String, Object> camera_based_payload =
            asPayloadMap(payload.get("camera_based_payload"));
        if (cameraId == null || !camera_based_payload.containsKey(cameraId)) {
            Log2.e(logger, "getWaMacroSceneFocusDistance fail, camera_id not found, camera_id = "
                + cameraId + ", ret: " + globalValue);
            return globalValue;
        }
        ConcurrentHashMap<String, Object> cameraId_payload =
            asPayloadMap(camera_based_payload.get(cameraId));
        if (sensorType == null || !cameraId_payload.containsKey(sensorType)) {
            Log2.e(logger, "getWaMacroSceneFocusDistance fail, sensor_type not found, sensor_type = "
                + sensorType + ", ret: " + globalValue);
            return globalValue;
        }
        ConcurrentHashMap<String, Object> sensor_type_payload =
            asPayloadMap(cameraId_payload.get(sensorType));
        // Starts from the global value so a sensor payload without the key inherits it.
        double result = globalValue;
        if (sensor_type_payload.containsKey("wa_macro_scene_focus_distance")) {
            result = (double)sensor_type_payload.get("wa_macro_scene_focus_distance");
        }
        Log2.l(logger, "getWaMacroSceneFocusDistance X, ret: " + result);
        return result;
    }

    /**
     * Same lookup order as getWaMacroSceneFocusDistance with Integer.MAX_VALUE as the default when
     * no global value exists; the int casts unbox the Integer stored by nextInt. Example: global
     * 1600 and sensor 3200 give 3200.
     */
    public int getWaNightSceneIso(String cameraId, String sensorType) {
        Log2.l(logger, "getWaNightSceneIso E { camera_id = " + cameraId + ", sensor_type = " + sensorType + " }");
        int globalValue = Integer.MAX_VALUE;
        ConcurrentHashMap<String, Object> payload = asPayloadMap(payloadMap.get("payload"));
        if (payload.containsKey("wa_night_scene_iso")) {
            globalValue = (int)payload.get("wa_night_scene_iso");
        }
        if (!payload.containsKey("camera_based_payload")) {
            Log2.e(logger, "getWaNightSceneIso fail, CAMERA_BASED_PAYLOAD not found, ret: " + globalValue);
            return globalValue;
        }
        ConcurrentHashMap<String, Object> camera_based_payload =
            asPayloadMap(payload.get("camera_based_payload"));
        if (cameraId == null || !camera_based_payload.containsKey(cameraId)) {
            Log2.e(logger, "getWaNightSceneIso fail, camera_id not found, camera_id = "
                + cameraId + ", ret: " + globalValue);
            return globalValue;
        }
        ConcurrentHashMap<String, Object> cameraId_payload =
            asPayloadMap(camera_based_payload.get(cameraId));
        if (sensorType == null || !cameraId_payload.containsKey(sensorType)) {
            Log2.e(logger, "getWaNightSceneIso fail, sensor_type not found, sensor_type = "
                + sensorType + ", ret: " + globalValue);
            return globalValue;
        }
        ConcurrentHashMap<String, Object> sensor_type_payload =
            asPayloadMap(cameraId_payload.get(sensorType));
        // Starts from the global value so a sensor payload without the key inherits it.
        int result = globalValue;
        if (sensor_type_payload.containsKey("wa_night_scene_iso")) {
            result = (int)sensor_type_payload.get("wa_night_scene_iso");
        }
        Log2.l(logger, "getWaNightSceneIso X, ret: " + result);
        return result;
    }

    /**
     * Reads only the global payload, so a per-sensor enable_asd_debug is never consulted; false
     * when the key is absent or failed to parse.
     */
    public boolean isEnableAsdDebug() {
        ConcurrentHashMap<String, Object> payload = asPayloadMap(payloadMap.get("payload"));
        if (payload.containsKey("enable_asd_debug")) {
            return (boolean)payload.get("enable_asd_debug");
        }
        return false;
    }

    /**
     * Also global only, ignoring per-sensor values; false when use_wa_solution is absent or failed
     * to parse.
     */
    public boolean isUseWaSolution() {
        ConcurrentHashMap<String, Object> payload = asPayloadMap(payloadMap.get("payload"));
        if (payload.containsKey("use_wa_solution")) {
            return (boolean)payload.get("use_wa_solution");
        }
        return false;
    }
}
