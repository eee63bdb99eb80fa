/*
 * Parses a camera image-tuning JSON document once, in the constructor, into a tree of
 * ConcurrentHashMap nodes, then answers lookups for each camera and sensor from that tree. The
 * tree runs payload → camera id → sensor type → sensor map. A sensor map mixes scalar settings
 * with entries keyed by "min,max" range strings, and each range entry holds sf, mf, sn,
 * night-capture and mcmf-capture groups. Every getter walks the same path, falls back to camera
 * "0" and sensor "1" when a key is absent, and many then pick a range entry by ISO or lux index. A
 * feature flag read before parsing decides whether range keys come from iso_range or
 * lux_index_range fields, and close empties the tree.
 */
package app.tuning;

import android.util.JsonReader;
import android.util.Range;

import com.arcsoft.common.AiPortraitParam;
import com.arcsoft.common.BeautyParam;
import com.arcsoft.common.MFParam;
import com.arcsoft.common.NightDarkVisionParam;
import com.arcsoft.common.SFParam;
import com.arcsoft.common.SceneType;
import com.arcsoft.supernight.SNParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.camera2.CameraControl.PhotoRequest.ExposureCompensation;
import app.camera3.FeatureFlags;
import coef.DistortionCoef;
import logging.Log2;
import common.Releasable;

/**
 * The parsed tree lives in params for the life of the object. Once the constructor returns, the
 * getters only read it, and close is the one method that changes it. Every getter applies the same
 * fallback order, camera "0" and then sensor "1", before reading anything specific to that getter.
 */
public class TuningDataParser2 implements Releasable {
    /**
     * Fallback range that getForceAutoNightLuxIndex returns when the sensor has no
     * force_auto_night_lux_index entry or that array has fewer than two elements. Being static,
     * this one instance is shared by every parser object.
     */
    public static final Range<Integer> defaultRange = new Range<>(400,420);
    /**
     * Root of the parsed tree. target_device, version and release_date hold strings, and payload
     * holds the camera-id map built by parseTunningPayload. Only fields the constructor parsed
     * without throwing are present, so payload is missing if its value failed to parse.
     */
    private final ConcurrentHashMap<String,Object> params;
    private final Log2.LogTag logTag = new Log2.LogTag("ArcsoftTuningData");
    /**
     * Assigned once in the constructor before any field is parsed. parseSensorTypePayload consults
     * it for every range entry, so the same document yields ISO-keyed or lux-keyed ranges
     * depending on this flag. The range keys then hold lux-index bounds or ISO bounds, and the
     * ByLux or ByIso getters compare against whichever was kept.
     */
    private final boolean luxTuningSupported;

    /**
     * Parses the top-level tuning object: target_device, version, release_date and payload.
     */
    public TuningDataParser2(JsonReader reader) throws IOException {
        // Reads the top-level object one field at a time, in any order. A field that throws while
        // parsing is logged and skipped so the other fields still load. An exception outside a
        // single field, such as the stream not starting with an object, is logged and rethrown, so
        // no object is constructed. The lux flag must be assigned before the payload field is
        // reached, because parseSensorTypePayload reads it while that field is being parsed.
        Log2.info(logTag,"init E");
        luxTuningSupported = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");
        Log2.info(logTag,"IQ_TUNING_BY_LUX_SUPPORTED = " + luxTuningSupported);

        params = new ConcurrentHashMap<>();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                try {
                    if("target_device".equals(name)) {
                        params.put("target_device",reader.nextString());
                    } else if ("version".equals(name)) {
                        params.put("version" ,reader.nextString());
                    } else if ("release_date".equals(name)) {
                        params.put("release_date", reader.nextString());
                    } else if ("payload".equals(name)) {
                        // If parseTunningPayload throws, the put below is never reached and the
                        // field catch logs the error and calls skipValue. In that case params ends
                        // up with no payload key rather than a partly filled one.
                        ConcurrentHashMap<String, Object> data = parseTunningPayload(reader);
                        params.put("payload", data);
                    } else {
                        // Unknown top-level names are logged and their whole value is skipped, so
                        // extra fields do not stop the other fields from loading.
                        Log2.error(logTag,"UNKNOW field: " + name + ", please check.");
                        reader.skipValue();
                    }
                } catch (Exception e){
                    // Per-field catch shared by every parse method in this class: log the field
                    // name and call skipValue before reading the next name, so one bad value costs
                    // only that field.
                    Log2.error(logTag,"Exception when parsing field: [" + name + "], error: " + e);
                    reader.skipValue();
                }
            }
            Log2.info(logTag,"mTunningParams = { TARGET_DEVICE = " + params.get("target_device") + ", VERSION = " + params.get("version") + ", RELEASE_DATE = " + params.get("release_date") + " }");
        } catch (Exception e) {
            Log2.error(logTag,"Exception when parsing data: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            // endObject sits in finally, so it is attempted on the rethrow path as well. On the
            // normal path it consumes the closing brace of the top-level object.
            reader.endObject();
            Log2.info(logTag,"init X");
        }
    }

    /**
     * Reads an array of {beauty_level, payload} objects into a map from the beauty_level string to
     * that level's beauty settings. An element missing either field, or whose field threw, is
     * dropped, and a repeated beauty_level overwrites the earlier entry. getBeautyParams looks
     * entries up by String.valueOf of an int level, so a key written as "03" is never matched by
     * level 3.
     */
    private ConcurrentHashMap<String, Object> parseBeautyLevelParams(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        try {
            // beginArray is inside the try, so a value that is not an array is logged and rethrown
            // here. The caller's field catch in parseCameraIdPayload then skips it, leaving that
            // sensor without beauty_params.
            reader.beginArray();
            while (reader.hasNext()) {
                // Each array element must be an object. A non-object element throws out of the
                // whole loop, so the error loses the entire array, not just that element.
                reader.beginObject();
                String beautyLevel = null;
                ConcurrentHashMap<String, Object> beautyParams = null;
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    try {
                        if ("beauty_level".equals(name)) {
                            beautyLevel = reader.nextString();
                        } else if ("payload".equals(name)) {
                            beautyParams = parseBeautyParams(reader);
                        } else {
                            Log2.error(logTag,"UNKNOW field: " + name + " when parseBeautyLevelParams, please check.");
                            reader.skipValue();
                        }
                    } catch (Exception e) {
                        Log2.error(logTag,"Exception when parsing field: [" + name + "] in parseBeautyLevelParams, error: " + e);
                        reader.skipValue();
                    }
                }
                // endObject runs before the put, so the reader is past this element whether or not
                // the element is kept.
                reader.endObject();
                // Both fields are needed. Their order inside the object does not matter, because
                // both values wait in locals until the object is closed.
                if (beautyLevel != null && beautyParams != null) {
                    result.put(beautyLevel,beautyParams);
                }
            }
        } catch (Exception e) {
            Log2.error(logTag,"Exception in parseSensorTypePayload: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            reader.endArray();
        }
        return result;
    }

    /**
     * Copies only the seven known integer fields, each under its own JSON name, and
     * getBeautyParams reads them back with Integer casts. A field whose value is not an int is
     * logged, skipped and left absent; no default is stored in its place.
     */
    private ConcurrentHashMap<String, Object> parseBeautyParams(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            try {
                if ("i32AutoSkinToneBright".equals(name)) {
                    result.put("i32AutoSkinToneBright", reader.nextInt());
                } else if ("i32SkinSoften".equals(name)) {
                    result.put("i32SkinSoften", reader.nextInt());
                } else if ("i32EyeBright".equals(name)) {
                    result.put("i32EyeBright", reader.nextInt());
                } else if ("i32Deblemish".equals(name)) {
                    result.put("i32Deblemish", reader.nextInt());
                } else if ("i32Contrast".equals(name)) {
                    result.put("i32Contrast", reader.nextInt());
                } else if ("i32Saturation".equals(name)) {
                    result.put("i32Saturation", reader.nextInt());
                } else if ("i32Sharpness".equals(name)) {
                    result.put("i32Sharpness", reader.nextInt());
                } else {
                    Log2.error(logTag,"UNKNOW field: " + name + " when parseBeautyParams, please check.");
                    reader.skipValue();
                }
            } catch (Exception e) {
                Log2.error(logTag,"Exception when parsing field: [" + name + "] in parseBeautyParams, error: " + e);
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Maps each spot_type string to its payload map, which holds blur_strength. Elements lacking
     * either field are dropped, and a repeated spot_type overwrites the earlier one. Like the
     * other array readers, a non-object element ends the whole array with a rethrown exception.
     */
    private ConcurrentHashMap<String, Object> parseBlurParams(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();

        try {
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                String spotType = null;
                ConcurrentHashMap<String, Object> blurParam = null;
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    try {
                        if ("spot_type".equals(name)) {
                            spotType = reader.nextString();
                        } else if ("payload".equals(name)) {
                            blurParam = parseBlurParamsPayload(reader);
                        } else {
                            Log2.error(logTag,"UNKNOW field: " + name + " when parseBlurParams, please check.");
                            reader.skipValue();
                        }
                    } catch (Exception e) {
                        Log2.error(logTag,"Exception when parsing field: [" + name + "] in parseBlurParams, error: " + e);
                        reader.skipValue();
                    }
                }
                reader.endObject();
                if (spotType != null && blurParam != null) {
                    result.put(spotType,blurParam);
                }
            }
        } catch (Exception e) {
            Log2.error(logTag,"Exception in parseBlurParams: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            reader.endArray();
        }
        return result;
    }

    /**
     * Keeps only blur_strength, as the Integer array from TuningUtils.parseIntArray.
     * getBlurLevelValue indexes this array directly by blur level, so position 0 serves level 0,
     * position 1 serves level 1, and so on.
     */
    private ConcurrentHashMap<String, Object> parseBlurParamsPayload(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            try {
                if ("blur_strength".equals(name)) {
                    Integer[] blurValue = TuningUtils.parseIntArray(reader);
                    result.put("blur_strength", blurValue);
                } else {
                    Log2.error(logTag,"UNKNOW field: " + name + " when parseBlurParamsPayload, please check.");
                    reader.skipValue();
                }
            } catch (Exception e) {
                Log2.error(logTag,"Exception when parsing field: [" + name + "] in parseBlurParamsPayload, error: " + e);
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Reads the array of sensor entries for one camera and returns a map from sensor_type to
     * sensor map. The sensor map is the range map from the entry's payload field, and the scalar
     * and grouped settings are then written into it. One map therefore mixes "min,max" range keys
     * with names like force_night_mode_iso, and the range getters tell them apart by the comma in
     * range keys. An entry without payload or sensor_type is dropped together with all its other
     * settings.
     */
    private ConcurrentHashMap<String, Object> parseCameraIdPayload(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                String sensorType = null;
                ConcurrentHashMap<String, Object> blurParams = null;
                ConcurrentHashMap<String, Object> coefParams = null;
                ConcurrentHashMap<String, Object> beautyParams = null;
                ConcurrentHashMap<String, Object> cameraIdPayload = null;
                Integer[] forceAutoNightLuxIndex = null;
                Integer[] nightDarkVisionThreshold = null;
                Integer[] aiPortraitThreshold = null;
                // Defaults for fields the entry omits: MAX_VALUE for the forced night ISO, false
                // for library face detection, and -1 for the raw boost and the night camera type.
                // These defaults are stored as if the file had given them.
                int i32ForceNightModeIso = Integer.MAX_VALUE;
                boolean useLibFaceDetection = false;
                int maxPostRawSensitivityBoost = -1;
                int nightCameraType = -1;
                // Every field is held in a local until the object ends, because payload may come
                // before or after the settings that get attached to it.
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    try {
                        if ("sensor_type".equals(name)) {
                            sensorType = reader.nextString();
                        } else if ("beauty_params".equals(name)) {
                            beautyParams = parseBeautyLevelParams(reader);
                        } else if ("blur_params".equals(name)) {
                            blurParams = parseBlurParams(reader);
                        } else if ("coef_params".equals(name)) {
                            coefParams = parseCoefParams(reader);
                        } else if ("force_night_mode_iso".equals(name)) {
                            i32ForceNightModeIso = reader.nextInt();
                        } else if ("force_auto_night_lux_index".equals(name)) {
                            forceAutoNightLuxIndex = TuningUtils.parseIntArray(reader);
                        }else if ("max_post_raw_sensitivity_boost".equals(name)) {
                            maxPostRawSensitivityBoost = reader.nextInt();
                        } else if ("use_lib_face_detection".equals(name)) {
                            useLibFaceDetection = reader.nextBoolean();
                        } else if ("night_camera_type".equals(name)) {
                            nightCameraType = reader.nextInt();
                        } else if ("night_dark_vision_threshold".equals(name)) {
                            nightDarkVisionThreshold = TuningUtils.parseIntArray(reader);
                        } else if ("ai_portrait_threshold".equals(name)) {
                            aiPortraitThreshold = TuningUtils.parseIntArray(reader);
                        } else if ("payload".equals(name)) {
                            cameraIdPayload = parseSensorTypePayload(reader);
                        } else {
                            Log2.error(logTag,"UNKNOW field: " + name + " when parseCameraIdPayload, please check.");
                            reader.skipValue();
                        }
                    } catch (Exception e) {
                        Log2.error(logTag,"Exception when parsing field: [" + name + "] in parseCameraIdPayload, error: " + e);
                        reader.skipValue();
                    }
                }
                reader.endObject();
                // The grouped settings are attached only after the whole object has been read, so
                // their position relative to payload in the JSON does not matter. Without a
                // payload they are discarded.
                if (cameraIdPayload != null && beautyParams != null) {
                    cameraIdPayload.put("beauty_params",beautyParams);
                }
                if (cameraIdPayload != null && blurParams != null) {
                    cameraIdPayload.put("blur_params",blurParams);
                }
                if (cameraIdPayload != null && coefParams != null) {
                    cameraIdPayload.put("coef_params",coefParams);
                }

                // These four keys are written for every kept entry whether or not the file had
                // them. A getter reading them from a kept sensor therefore gets the defaults
                // above, and those defaults match the getters' own containsKey fallbacks for three
                // of the keys.
                if (cameraIdPayload != null) {
                    cameraIdPayload.put("force_night_mode_iso", i32ForceNightModeIso);
                    // Threshold arrays are stored only when present. getForceAutoNightLuxIndex,
                    // getNightDarkVisionParams and getAIPortraitParams then find the key missing
                    // and use their own defaults.
                    if (forceAutoNightLuxIndex != null) {
                        cameraIdPayload.put("force_auto_night_lux_index",forceAutoNightLuxIndex);
                    }
                    cameraIdPayload.put("max_post_raw_sensitivity_boost", maxPostRawSensitivityBoost);
                    cameraIdPayload.put("use_lib_face_detection", useLibFaceDetection);
                    cameraIdPayload.put("night_camera_type", nightCameraType);
                }

                if (cameraIdPayload != null && nightDarkVisionThreshold != null) {
                    cameraIdPayload.put("night_dark_vision_threshold",nightDarkVisionThreshold);
                }

                if (cameraIdPayload != null && aiPortraitThreshold != null) {
                    cameraIdPayload.put("ai_portrait_threshold",aiPortraitThreshold);
                }

                // A repeated sensor_type replaces the earlier entry as a whole, including its
                // ranges and attached settings.
                if (sensorType != null && cameraIdPayload != null) {
                    result.put(sensorType,cameraIdPayload);
                }
            }
        } catch (Exception e) {
            Log2.error(logTag,"Exception in parseCameraIdPayload: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            // endArray runs in finally, so it is attempted whether the loop ended normally or by a
            // rethrown exception. The same pattern closes every array reader in this class.
            reader.endArray();
        }
        return result;
    }

    /**
     * Keeps main_coef and aux_coef as Float arrays under their own names. If
     * TuningUtils.parseFloatArray returns null, nothing is stored, and getCoefParams passes null
     * for that side.
     */
    private ConcurrentHashMap<String, Object> parseCoefParams(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            try {
                if ("main_coef".equals(name) || "aux_coef".equals(name)) {
                    Float[] value = TuningUtils.parseFloatArray(reader);
                    if (value != null) {
                        result.put(name,value);
                    }
                } else {
                    Log2.error(logTag,"UNKNOW field: " + name + " when parseCoefParams, please check.");
                    reader.skipValue();
                }
            } catch (Exception e) {
                Log2.error(logTag,"Exception when parsing field: [" + name + "] in parseCoefParams, error: " + e);
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Builds the group map for one range, which the range-based getters read. sf_params serves
     * getSFParams*, mf_params serves getMFParams* and sn_params serves getSNParams*.
     * night_capture_params serves the night EV, capture EV list and max-exposure getters, and
     * mcmf_capture_params serves the MF EV and mcmf exposure getters. A group that threw while
     * parsing is left absent.
     */
    private ConcurrentHashMap<String, Object> parseIsoRangePayload(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            try {
                if ("sf_params".equals(name)) {
                    result.put("sf_params", parseSFParams(reader));
                } else if ("mf_params".equals(name)) {
                    result.put("mf_params", parseMFParams(reader));
                } else if ("night_capture_params".equals(name)) {
                    result.put("night_capture_params", parseNightCaptureParams(reader));
                } else if ("mcmf_capture_params".equals(name)) {
                    result.put("mcmf_capture_params", parseMcMfCaptureParams(reader));
                } else if ("sn_params".equals(name)) {
                    result.put("sn_params", parseSNParams(reader));
                } else {
                    Log2.error(logTag,"UNKNOW field: " + name + " when parseIsoRangePayload, please check.");
                    reader.skipValue();
                }
            } catch (Exception e) {
                Log2.error(logTag,"Exception when parsing field: [" + name + "] in parseIsoRangePayload, error: " + e);
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Stores the twelve known integer MF fields. getMFParams* reads i32SaturationHdr,
     * i32SceneContrast and i32IsoThres only after checking they exist, and casts the rest
     * directly.
     */
    private ConcurrentHashMap<String, Object> parseMFParams(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            try {
                if ("i32ToneLength".equals(name)) {
                    result.put("i32ToneLength", reader.nextInt());
                } else if("i32Brightness".equals(name)) {
                    result.put("i32Brightness", reader.nextInt());
                } else if("i32Contrast".equals(name)) {
                    result.put("i32Contrast", reader.nextInt());
                } else if("i32Saturation".equals(name)) {
                    result.put("i32Saturation", reader.nextInt());
                } else if("i32SaturationHdr".equals(name)) {
                    result.put("i32SaturationHdr", reader.nextInt());
                } else if("i32Intensity".equals(name)) {
                    result.put("i32Intensity", reader.nextInt());
                } else if("i32LightIntensity".equals(name)) {
                    result.put("i32LightIntensity", reader.nextInt());
                } else if("i32SharpenIntensity".equals(name)) {
                    result.put("i32SharpenIntensity", reader.nextInt());
                } else if("i32YReprocIntensity".equals(name)) {
                    result.put("i32YReprocIntensity", reader.nextInt());
                } else if("i32UVReprocIntensity".equals(name)) {
                    result.put("i32UVReprocIntensity", reader.nextInt());
                } else if("i32SceneContrast".equals(name)) {
                    result.put("i32SceneContrast", reader.nextInt());
                } else if("i32IsoThres".equals(name)) {
                    result.put("i32IsoThres", reader.nextInt());
                } else {
                    Log2.error(logTag,"UNKNOW field: " + name + " when parseMFParams, please check.");
                    reader.skipValue();
                }
            } catch (Exception e) {
                Log2.error(logTag,"Exception when parsing field: [" + name + "] in parseMFParams, error: " + e);
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Accepts any field name and chooses the value type from the name. Names ending in _num become
     * Integer, hdr_ev_table and mfnr_ev_table become String arrays, max_exposure_time_limit
     * becomes Long, and everything else becomes a Float from nextDouble. The getters rely on these
     * exact boxed types: EV values are cast to Float, counts to Integer, and the limit is unboxed
     * from Long. For example, {"x": 1, "x_num": 2} stores x as 1.0f and x_num as 2.
     */
    private ConcurrentHashMap<String, Object> parseMcMfCaptureParams(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            try {
                Number value;
                // The suffix test comes first, so a name ending in _num is always read as an int
                // count, even one that would otherwise name a table.
                if (name.endsWith("_num")) {
                    value = reader.nextInt();
                } else if (name.equals("hdr_ev_table") || name.equals("mfnr_ev_table")) {
                    result.put(name,TuningUtils.parseStringArray(reader));
                    // continue skips the shared put below, because the array has already been
                    // stored under its own name.
                    continue;
                } else if (name.equals("max_exposure_time_limit")) {
                    // Kept as a long so the getters can unbox it with a (long) cast. A value that
                    // does not fit a long throws here and the field is skipped.
                    value = reader.nextLong();
                } else {
                    // A value that is not numeric, such as a nested object under an unexpected
                    // name, makes nextDouble throw. That field is then logged, skipped and left
                    // absent.
                    value = (float) reader.nextDouble();
                }
                result.put(name, value);
            } catch (Exception e) {
                Log2.error(logTag,"Exception when parsing field: [" + name + "] in parseMcMfCaptureParams, error: " + e);
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Same typing rule as parseMcMfCaptureParams, with night_ev_table as the one String-array
     * field. getNightEVTable*, getCaptureEVList* and getMaxExposureTimeLimit* read from the map
     * built here.
     */
    private ConcurrentHashMap<String, Object> parseNightCaptureParams(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            try {
                Number value;
                if (name.endsWith("_num")) {
                    value = reader.nextInt();
                } else if (name.equals("night_ev_table")) {
                    result.put(name,TuningUtils.parseStringArray(reader));
                    continue;
                } else if (name.equals("max_exposure_time_limit")) {
                    // Stored as Long so getMaxExposureTimeLimitByIso and
                    // getMaxExposureTimeLimitByLux can unbox it with their (long) cast.
                    value = reader.nextLong();
                } else {
                    value = (float) reader.nextDouble();
                }
                result.put(name, value);
            } catch (Exception e) {
                Log2.error(logTag,"Exception when parsing field: [" + name + "] in parseNightCaptureParams, error: " + e);
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Stores the eight SF fields: seven as Integer and isUseAutoEst as Boolean. getSFParamsByIso
     * and getSFParamsByLux cast each one back with the matching wrapper type.
     */
    private ConcurrentHashMap<String, Object> parseSFParams(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            try {
                if ("i32LuminDenoiseLevel".equals(name)) {
                    result.put("i32LuminDenoiseLevel", reader.nextInt());
                } else if("i32ColorDenoiseLevel".equals(name)) {
                    result.put("i32ColorDenoiseLevel", reader.nextInt());
                } else if("i32SharpLevel".equals(name)) {
                    result.put("i32SharpLevel", reader.nextInt());
                } else if("i32RingDenoiseLevel".equals(name)) {
                    result.put("i32RingDenoiseLevel", reader.nextInt());
                } else if("isUseAutoEst".equals(name)) {
                    // isUseAutoEst is the one boolean field. A number here makes nextBoolean
                    // throw, and the field is skipped.
                    result.put("isUseAutoEst", reader.nextBoolean());
                } else if("i32ToneLength".equals(name)) {
                    result.put("i32ToneLength", reader.nextInt());
                } else if("i32ToneSaturation".equals(name)) {
                    result.put("i32ToneSaturation", reader.nextInt());
                } else if("i32ToneContrast".equals(name)) {
                    result.put("i32ToneContrast", reader.nextInt());
                } else {
                    Log2.error(logTag,"UNKNOW field: " + name + " when parseSFParams, please check.");
                    reader.skipValue();
                }
            } catch (Exception e) {
                Log2.error(logTag,"Exception when parsing field: [" + name + "] in parseSFParams, error: " + e);
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Stores the three SN integer fields that getSNParamsByIso and getSNParamsByLux read back.
     */
    private ConcurrentHashMap<String, Object> parseSNParams(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            try {
                if ("i32CurveBrightness".equals(name)) {
                    result.put("i32CurveBrightness", reader.nextInt());
                } else if("i32CurveContrast".equals(name)) {
                    result.put("i32CurveContrast", reader.nextInt());
                } else if("i32Sharpness".equals(name)) {
                    result.put("i32Sharpness", reader.nextInt());
                } else {
                    Log2.error(logTag,"UNKNOW field: " + name + " when parseSNParams, please check.");
                    reader.skipValue();
                }
            } catch (Exception e) {
                Log2.error(logTag,"Exception when parsing field: [" + name + "] in parseSNParams, error: " + e);
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Reads the array of range entries for one sensor and returns a map from range string to the
     * group map from parseIsoRangePayload. The range string is kept exactly as written; the
     * getters later split it on commas into an integer lower bound and an exclusive upper bound,
     * so a value like "100,200" is expected. With the flag on, lux_index_range names the entry and
     * iso_range marks it for dropping; with the flag off, the roles are reversed.
     */
    private ConcurrentHashMap<String, Object> parseSensorTypePayload(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                // set when the entry carries a range field that is ignored; such an entry is dropped
                boolean skip = false;
                String isoRange = null;
                ConcurrentHashMap<String, Object> payload = null;
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    try {
                        // skip stays set for the rest of the object, so an entry holding both
                        // range fields is dropped under either flag value.
                        if ("iso_range".equals(name)) {
                            if (luxTuningSupported) {
                                skip = true;
                                reader.skipValue();//throw away this field, because not be used.
                                Log2.error(logTag,"IQ_TUNING_BY_LUX_SUPPORTED enabled, The field: " + name + " will be ignored, please check.");
                            } else {
                                isoRange = reader.nextString();
                            }
                        } else if ("lux_index_range".equals(name)) {
                            if (luxTuningSupported) {
                                isoRange = reader.nextString();
                            } else { // throw away this field, because not be used.
                                skip = true;
                                reader.skipValue();
                                Log2.error(logTag,"IQ_TUNING_BY_LUX_SUPPORTED disabled, The field: " + name + " will be ignored, please check.");
                            }
                        } else if ("payload".equals(name)) {
                            // payload is parsed whatever the flag says, so the groups of an entry
                            // that will be dropped are still read in full before being discarded.
                            payload = parseIsoRangePayload(reader);
                        } else {
                            Log2.error(logTag,"UNKNOW field: " + name + " when parseSensorTypePayload, please check.");
                            reader.skipValue();
                        }
                    } catch (Exception e) {
                        Log2.error(logTag,"Exception when parsing field: [" + name + "] in parseSensorTypePayload, error: " + e);
                        reader.skipValue();
                    }
                }
                reader.endObject();
                // A kept entry also needs a range string and a payload. A repeated range string
                // overwrites the earlier entry.
                if (!skip) {
                    if (isoRange != null && payload != null) {
                        result.put(isoRange,payload);
                    }
                }
            }
        } catch (Exception e) {
            Log2.error(logTag,"Exception in parseSensorTypePayload: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            reader.endArray();
        }
        return result;
    }

    /**
     * Reads the top-level payload array into a map from camera_id to that camera's sensor map.
     * Camera ids stay strings, which is why the getters fall back to the string "0". An element
     * without camera_id or payload is dropped, and a repeated camera_id replaces the earlier one.
     */
    private ConcurrentHashMap<String, Object> parseTunningPayload(JsonReader reader) throws IOException {
        ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                String cameraId = null;
                ConcurrentHashMap<String, Object> cameraIdPayload = null;
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    try {
                        if ("camera_id".equals(name)) {
                            cameraId = reader.nextString();
                        } else if ("payload".equals(name)) {
                            cameraIdPayload = parseCameraIdPayload(reader);
                        } else {
                            Log2.error(logTag,"UNKNOW field: " + name + " when parseTunningPayload, please check.");
                            reader.skipValue();
                        }
                    } catch (Exception e) {
                        Log2.error(logTag,"Exception when parsing field: [" + name + "] in parseTunningPayload, error: " + e);
                        reader.skipValue();
                    }
                }
                reader.endObject();
                if (cameraId != null && cameraIdPayload != null) {
                    result.put(cameraId,cameraIdPayload);
                }
            }
        } catch (Exception e) {
            Log2.error(logTag,"Exception in parseTunningPayload: " + e);
            e.printStackTrace();
            throw e;
        } finally {
            reader.endArray();
        }
        return result;
    }

    /**
     * 实现泛型类型安全检查函数
     */
    @SuppressWarnings("unchecked")
    private ConcurrentHashMap<String,Object> asMap(Object object) {
        // Returns the value only when it is a ConcurrentHashMap, which every map node built by the
        // parse methods is. Anything else, including null for a missing key, yields null. The
        // String and Object type arguments are not checked at run time; they hold only because of
        // how the tree was built.
        if (object instanceof ConcurrentHashMap) {
            return (ConcurrentHashMap<String, Object>) object;
        } else {
            return null;
        }
    }

    /**
     * 通过递归遍历 ConcurrentHashMap<String,Object> 容器释放对象资源
     */
    private void clearRecursively(ConcurrentHashMap<?,?> map) {
        // Walks the values depth first (the loop variable holds values, not keys), clearing each
        // nested ConcurrentHashMap before clearing this one. Arrays, strings and boxed numbers are
        // released along with their parent map. Every map node in the tree is a ConcurrentHashMap,
        // so one call on params empties the whole tree.
        if (map == null) {
            return;
        }
        for (Object key : map.values()) {
            if (key instanceof ConcurrentHashMap) {
                clearRecursively((ConcurrentHashMap<?,?>)key);
            }
        }
        map.clear();
    }

    /**
     * 获取强制切换到自动夜景模式的 LUX 索引范围
     */
    public Range<Integer> getForceAutoNightLuxIndex(String cameraId, String sensorType) {
        // Walks payload → camera → sensor with the shared fallbacks and builds a Range from the
        // first two elements of force_auto_night_lux_index, ignoring any further elements. For
        // [300, 500, 7] the result is [300, 500]. android.util.Range rejects a lower bound above
        // the upper one with IllegalArgumentException, so the stored pair must be in ascending
        // order.
        Log2.info(logTag,"getForceAutoNightLuxIndex E" +
                " { camera_id = " + cameraId +", sensor_type = "+ sensorType + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        // Camera ids are matched as exact strings, so an id in any other spelling misses and the
        // lookup lands on camera "0". The fallback is only logged; the caller is not told it
        // happened.
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getForceAutoNightLuxIndex fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        // The sensor is looked up in the camera actually chosen, which may already be the fallback
        // camera "0".
        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getForceAutoNightLuxIndex fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));

        if (sensorTypePayload.containsKey("force_auto_night_lux_index")) {
            Integer[] forceAutoNightLuxIndex = (Integer[]) sensorTypePayload.get("force_auto_night_lux_index");
            if(forceAutoNightLuxIndex.length >= 2){
                Log2.info(logTag,"getForceAutoNightLuxIndex X: force_auto_night_lux_index = "
                        + Arrays.toString(forceAutoNightLuxIndex) );
                return new Range<>(forceAutoNightLuxIndex[0],forceAutoNightLuxIndex[1]);
            }
            else{
                Log2.error(logTag,"getForceAutoNightLuxIndex fail, FORCE_AUTO_NIGHT_LUX_INDEX value error: "
                        +Arrays.toString(forceAutoNightLuxIndex));
                return defaultRange;
            }
        } else {
            Log2.error(logTag,"getForceAutoNightLuxIndex fail, FORCE_AUTO_NIGHT_LUX_INDEX key not found.");
            return defaultRange;
        }
    }

    /**
     * Picks the range for current_iso and returns max_exposure_time_limit from its
     * mcmf_capture_params group. It returns -1 when that group or key is absent. The value was
     * stored as a Long by parseMcMfCaptureParams, which the final (long) cast unboxes.
     */
    public long getMcMfMaxExposureTimeLimitByIso(String cameraId, String sensorType, int current_iso) {
        Log2.info(logTag,"getMcMfMaxExposureTimeLimitByIso E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType +
                ", current_iso = " + current_iso + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getMcMfMaxExposureTimeLimitByIso fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getMcMfMaxExposureTimeLimitByIso fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));

        // Range selection shared by the range getters. Only keys containing a comma count as
        // ranges, read as a lower bound and an exclusive upper bound. The first key that contains
        // current_iso wins and ends the loop, and ConcurrentHashMap iteration order is
        // unspecified, so overlapping ranges have no fixed winner. With keys "0,400" and
        // "400,1600", ISO 400 picks "400,1600" and ISO 2000 matches nothing.
        String iso_range = null;
        int min = Integer.MAX_VALUE;
        String default_iso_range = null;
        for(String key:sensorTypePayload.keySet()){
            if(key.contains(",")){
                String[] keys = key.split(",");
                try {
                    int min_iso = Integer.parseInt(keys[0]);
                    int max_iso = Integer.parseInt(keys[1]);

                    // Tracks the key with the smallest lower bound among those visited. When no
                    // key matches, every key has been visited, so this ends as the lowest range
                    // overall. In the ISO 2000 case above the fallback is "0,400", even though
                    // 2000 lies above every range.
                    if ( min > min_iso) {
                        min = min_iso;
                        default_iso_range = key;
                    }

                    if (current_iso >= min_iso && current_iso < max_iso) {
                        iso_range = key;
                        break;
                    }
                } catch (NumberFormatException e) {
                    // A comma key whose parts are not integers is logged and left out of both the
                    // match and the fallback.
                    Log2.error(logTag,"getSFParamsByIso fail, iso_string: " + key + ", NumberFormatException: " + e);
                }
            }
        }

        if (iso_range == null) {
            Log2.error(logTag,"getMcMfMaxExposureTimeLimitByIso fail, iso_range not found, iso_range = "
                    + iso_range +  ", use default: " + default_iso_range);
            iso_range = default_iso_range;
        }
        ConcurrentHashMap<String, Object> isoRangePayload = asMap(sensorTypePayload.get(iso_range));

        // -1 here means the chosen range has no mcmf_capture_params group, as distinct from a
        // group that lacks the limit itself.
        if (!isoRangePayload.containsKey("mcmf_capture_params")) {
            Log2.error(logTag,"getMcMfMaxExposureTimeLimitByIso fail, MF_CAPTURE_PARAMS not exist.");
            return -1;
        }
        ConcurrentHashMap<String, Object> mcmfCaptureParams = asMap(isoRangePayload.get("mcmf_capture_params"));
        Log2.info(logTag,"getMcMfMaxExposureTimeLimitByIso X");
        return mcmfCaptureParams.containsKey("max_exposure_time_limit") ? (long)mcmfCaptureParams.get("max_exposure_time_limit") : -1l;
    }

    /**
     * 通过当前 ISO 来查询 sf_params 参数
     */
    public SFParam getSFParamsByIso(String cameraId, String sensorType, int current_iso) {
        // Returns a new SFParam filled from the sf_params group of the range chosen by
        // current_iso, using the same lookup and fallbacks as the other ISO getters. Each field is
        // copied with a wrapper cast matching the type parseSFParams stored.
        Log2.info(logTag,"getSFParamsByIso E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType +
                ", current_iso = " + current_iso + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getSFParamsByIso fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";

        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getSFParamsByIso fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));

        String iso_range = null;
        int min = Integer.MAX_VALUE;
        String default_iso_range = null;
        // For keys "100,800" and "800,3200", ISO 50 lies below both and takes "100,800" as the
        // fallback. ISO 3200 is also unmatched, because upper bounds are exclusive, and takes the
        // same fallback.
        for(String key:sensorTypePayload.keySet()){
            if(key.contains(",")){
                String[] keys = key.split(",");
                try {
                    int min_iso = Integer.parseInt(keys[0]);
                    int max_iso = Integer.parseInt(keys[1]);

                    if ( min > min_iso) {
                        min = min_iso;
                        default_iso_range = key;
                    }

                    if (current_iso >= min_iso && current_iso < max_iso) {
                        iso_range = key;
                        break;
                    }
                } catch (NumberFormatException e) {
                    Log2.error(logTag,"getSFParamsByIso fail, iso_string: " + key + ", NumberFormatException: " + e);
                }
            }
        }

        if (iso_range == null) {
            Log2.error(logTag,"getSFParamsByIso fail, iso_range not found, iso_range = "
                    + iso_range +  ", use default: " + default_iso_range);
            iso_range = default_iso_range;
        }

        ConcurrentHashMap<String, Object> isoRangePayload = asMap(sensorTypePayload.get(iso_range));
        // The chosen range must hold an sf_params group, because its fields are read with no
        // presence check.
        ConcurrentHashMap<String, Object> sfParamsPayload = asMap(isoRangePayload.get("sf_params"));
        SFParam sfParams = new SFParam();
        sfParams.i32LuminDenoiseLevel = (Integer) sfParamsPayload.get("i32LuminDenoiseLevel");
        sfParams.i32ColorDenoiseLevel = (Integer) sfParamsPayload.get("i32ColorDenoiseLevel");
        sfParams.i32SharpLevel =(Integer) sfParamsPayload.get("i32SharpLevel");
        sfParams.i32RingDenoiseLevel = (Integer) sfParamsPayload.get("i32RingDenoiseLevel");
        sfParams.isUseAutoEst = (Boolean) sfParamsPayload.get("isUseAutoEst");
        sfParams.i32ToneLength = (Integer) sfParamsPayload.get("i32ToneLength");
        sfParams.i32ToneSaturation = (Integer) sfParamsPayload.get("i32ToneSaturation");
        sfParams.i32ToneContrast = (Integer) sfParamsPayload.get("i32ToneContrast");

        Log2.info(logTag,"getSFParamsByIso X");

        return sfParams;
    }

    /**
     * 获取强制切换到夜景模式的 ISO 值
     */
    public int getForceNightModeIso(String cameraId, String sensorType) {
        // Returns the sensor's force_night_mode_iso, which parseCameraIdPayload stores for every
        // kept sensor, with Integer.MAX_VALUE when the file omits it. The (int) cast unboxes the
        // stored Integer. Unlike most getters this one logs only when a fallback is taken.
        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getForceNightModeIso fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getForceNightModeIso fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }
        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));
        return (int) sensorTypePayload.get("force_night_mode_iso");
    }

    /**
     * 通过当前 LUX 来查询 sf_params 参数
     */
    public SFParam getSFParamsByLux(String cameraId, String sensorType, float current_lux_index) {
        // Lux-index version of getSFParamsByIso. The float index is compared against the integer
        // bounds of each range key, so 399.5 falls in "0,400" and 400.0 falls in "400,900". Unlike
        // the ISO version, it returns a default SFParam when the sensor map has no usable range
        // key.
        Log2.info(logTag,"getSFParamsByLux E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType +
                ", current_lux_index = " + current_lux_index + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getSFParamsByLux fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";

        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getSFParamsByLux fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));

        String iso_range = null;
        int min = Integer.MAX_VALUE;
        String default_iso_range = null;
        // default_iso_range stays null only when no key holds a comma with two integer parts. That
        // case is caught by the second null check below.
        for(String key:sensorTypePayload.keySet()){
            if(key.contains(",")){
                String[] keys = key.split(",");
                try {
                    int min_iso = Integer.parseInt(keys[0]);
                    int max_iso = Integer.parseInt(keys[1]);

                    if ( min > min_iso) {
                        min = min_iso;
                        default_iso_range = key;
                    }

                    if (current_lux_index >= min_iso && current_lux_index < max_iso) {
                        iso_range = key;
                        break;
                    }
                } catch (NumberFormatException e) {
                    Log2.error(logTag,"getSFParamsByLux fail, lux_index_string: " + key + ", NumberFormatException: " + e);
                }
            }
        }

        if (iso_range == null) {
            Log2.error(logTag,"getSFParamsByLux fail, lux_index_range not found, lux_index_range = "
                    + iso_range +  ", use default: " + default_iso_range);
            iso_range = default_iso_range;

        }

        // With no usable range key, a new SFParam carrying its class defaults is returned instead
        // of reading any group.
        if (iso_range == null) {
            Log2.error(logTag,"getSFParamsByLux fail, lux_index_range is invalid, return default.");
            return new SFParam();
        }

        ConcurrentHashMap<String, Object> isoRangePayload = asMap(sensorTypePayload.get(iso_range));
        ConcurrentHashMap<String, Object> sfParamsPayload = asMap(isoRangePayload.get("sf_params"));
        SFParam sfParams = new SFParam();
        sfParams.i32LuminDenoiseLevel = (Integer) sfParamsPayload.get("i32LuminDenoiseLevel");
        sfParams.i32ColorDenoiseLevel = (Integer) sfParamsPayload.get("i32ColorDenoiseLevel");
        sfParams.i32SharpLevel =(Integer) sfParamsPayload.get("i32SharpLevel");
        sfParams.i32RingDenoiseLevel = (Integer) sfParamsPayload.get("i32RingDenoiseLevel");
        sfParams.isUseAutoEst = (Boolean) sfParamsPayload.get("isUseAutoEst");
        sfParams.i32ToneLength = (Integer) sfParamsPayload.get("i32ToneLength");
        sfParams.i32ToneSaturation = (Integer) sfParamsPayload.get("i32ToneSaturation");
        sfParams.i32ToneContrast = (Integer) sfParamsPayload.get("i32ToneContrast");

        Log2.info(logTag,"getSFParamsByLux X");

        return sfParams;
    }

    /**
     * Copies i32CurveBrightness, i32CurveContrast and i32Sharpness from the sn_params group of the
     * ISO-selected range into a new SNParam.
     */
    public SNParam getSNParamsByIso(String cameraId, String sensorType, int current_iso) {
        Log2.info(logTag,"getSNParamsByIso E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType +
                ", current_iso = " + current_iso + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getSNParamsByIso fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";

        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getSNParamsByIso fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));

        String iso_range = null;
        int min = Integer.MAX_VALUE;
        String default_iso_range = null;
        // A range key is split on every comma and only its first two parts are used, so "0,400,9"
        // is read as 0 up to, but not including, 400.
        for(String key:sensorTypePayload.keySet()){
            if(key.contains(",")){
                String[] keys = key.split(",");
                try {
                    int min_iso = Integer.parseInt(keys[0]);
                    int max_iso = Integer.parseInt(keys[1]);

                    if ( min > min_iso) {
                        min = min_iso;
                        default_iso_range = key;
                    }

                    if (current_iso >= min_iso && current_iso < max_iso) {
                        iso_range = key;
                        break;
                    }
                } catch (NumberFormatException e) {
                    Log2.error(logTag,"getSFParamsByIso fail, iso_string: " + key + ", NumberFormatException: " + e);
                }
            }
        }

        if (iso_range == null) {
            Log2.error(logTag,"getSNParamsByIso fail, iso_range not found, iso_range = "
                    + iso_range +  ", use default: " + default_iso_range);
            iso_range = default_iso_range;
        }
        ConcurrentHashMap<String, Object> isoRangePayload = asMap(sensorTypePayload.get(iso_range));

        // The chosen range must hold an sn_params group, because its three fields are read with no
        // presence check.
        ConcurrentHashMap<String, Object> snParams  = asMap(isoRangePayload.get("sn_params"));

        SNParam snParam = new SNParam();
        snParam.i32CurveBrightness = (Integer) snParams.get("i32CurveBrightness");
        snParam.i32CurveContrast = (Integer) snParams.get("i32CurveContrast");
        snParam.i32Sharpness = (Integer) snParams.get("i32Sharpness");

        Log2.info(logTag,"getSNParamsByIso X");

        return snParam;
    }

    /**
     * Lux version of getSNParamsByIso. It returns a default SNParam when no usable range key
     * exists. A lux index of 0.0 against keys "0,250" and "250,500" picks "0,250".
     */
    public SNParam getSNParamsByLux(String cameraId, String sensorType, float current_lux_index) {
        Log2.info(logTag,"getSNParamsByLux E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType +
                ", current_lux_index = " + current_lux_index + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getSNParamsByLux fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";

        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getSNParamsByLux fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));

        String iso_range = null;
        int min = Integer.MAX_VALUE;
        String default_iso_range = null;
        for(String key:sensorTypePayload.keySet()){
            if(key.contains(",")){
                String[] keys = key.split(",");
                try {
                    int min_iso = Integer.parseInt(keys[0]);
                    int max_iso = Integer.parseInt(keys[1]);

                    if ( min > min_iso) {
                        min = min_iso;
                        default_iso_range = key;
                    }

                    if (current_lux_index >= min_iso && current_lux_index < max_iso) {
                        iso_range = key;
                        break;
                    }
                } catch (NumberFormatException e) {
                    Log2.error(logTag,"getSNParamsByLux fail, lux_index_string: " + key + ", NumberFormatException: " + e);
                }
            }
        }

        if (iso_range == null) {
            Log2.error(logTag,"getSNParamsByLux fail, lux_index_range not found, lux_index_range = "
                    + iso_range +  ", use default: " + default_iso_range);
            iso_range = default_iso_range;
        }

        if (iso_range == null) {
            Log2.error(logTag,"getSNParamsByLux fail, lux_index_range is invalid, return default.");
            return new SNParam();
        }

        ConcurrentHashMap<String, Object> isoRangePayload = asMap(sensorTypePayload.get(iso_range));

        ConcurrentHashMap<String, Object> snParams  = asMap(isoRangePayload.get("sn_params"));

        SNParam snParam = new SNParam();
        snParam.i32CurveBrightness = (Integer) snParams.get("i32CurveBrightness");
        snParam.i32CurveContrast = (Integer) snParams.get("i32CurveContrast");
        snParam.i32Sharpness = (Integer) snParams.get("i32Sharpness");

        Log2.info(logTag,"getSNParamsByLux X");

        return snParam;
    }

    /**
     * Returns max_exposure_time_limit from the mcmf_capture_params of the lux-selected range. -1
     * covers three cases: no usable range key, no mcmf group in the chosen range, or no limit in
     * that group.
     */
    public long getMcMfMaxExposureTimeLimitByLux(String cameraId, String sensorType, float current_lux_index) {
        Log2.info(logTag,"getMcMfMaxExposureTimeLimitByLux E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType +
                ", current_lux_index = " + current_lux_index + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getMcMfMaxExposureTimeLimitByLux fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";

        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getMcMfMaxExposureTimeLimitByLux fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));

        String lux_index_range = null;
        int min = Integer.MAX_VALUE;
        String default_lux_index_range = null;
        // For a lux index of 1200 with keys "0,500" and "500,1000", nothing matches. The fallback
        // is "0,500", the lowest range, not the nearest one.
        for(String key:sensorTypePayload.keySet()){
            if(key.contains(",")){
                String[] keys = key.split(",");
                try {
                    int min_lux_index = Integer.parseInt(keys[0]);
                    int max_lux_index = Integer.parseInt(keys[1]);

                    if ( min > min_lux_index) {
                        min = min_lux_index;
                        default_lux_index_range = key;
                    }

                    if (current_lux_index >= min_lux_index && current_lux_index < max_lux_index) {
                        lux_index_range = key;
                        break;
                    }
                } catch (NumberFormatException e) {
                    Log2.error(logTag,"getMcMfMaxExposureTimeLimitByLux fail, lux_index_string: " + key + ", NumberFormatException: " + e);
                }
            }
        }

        if (lux_index_range == null) {
            Log2.error(logTag,"getMcMfMaxExposureTimeLimitByLux fail, lux_index_range not found, lux_index_range = "
                    + lux_index_range +  ", use default: " + default_lux_index_range);
            lux_index_range = default_lux_index_range;
        }

        if (lux_index_range == null) {
            Log2.error(logTag,"getMcMfMaxExposureTimeLimitByLux fail, lux_index_range is invalid, return default.");
            return -1;
        }

        ConcurrentHashMap<String, Object> luxRangePayload = asMap(sensorTypePayload.get(lux_index_range));
        if (!luxRangePayload.containsKey("mcmf_capture_params")) {
            Log2.error(logTag,"getMcMfMaxExposureTimeLimitByLux fail, MF_CAPTURE_PARAMS not exist.");
            return -1;
        }

        ConcurrentHashMap<String, Object> mcmfCaptureParams  = asMap(luxRangePayload.get("mcmf_capture_params"));
        Log2.info(logTag,"getMcMfMaxExposureTimeLimitByLux X");
        return mcmfCaptureParams.containsKey("max_exposure_time_limit") ? (long)mcmfCaptureParams.get("max_exposure_time_limit") : -1l;

    }

    /**
     * Returns the sensor's use_lib_face_detection flag. parseCameraIdPayload stores false when the
     * file omits it, which matches the containsKey fallback here.
     */
    public boolean getUseLibFaceDetection(String cameraId, String sensorType) {
        Log2.info(logTag,"getUseLibFaceDetection E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getUseLibFaceDetection fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getUseLibFaceDetection fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));
        Log2.info(logTag,"getUseLibFaceDetection X");
        return sensorTypePayload.containsKey("use_lib_face_detection") ? (boolean)sensorTypePayload.get("use_lib_face_detection") : false;
    }

    /**
     * 通过指定的《场景类型》、《ISO 值》来获取 mf_params 参数
     */
    public MFParam getMFParamsByIso(String cameraId, String sensorType, SceneType sceneType,int current_iso) {
        // Fills a new MFParam from the mf_params group of the ISO-selected range. i32IsoValue is
        // set from current_iso itself, not from the file. i32SceneContrast and i32IsoThres keep
        // MFParam's own values when the group lacks them.
        Log2.info(logTag,"getMFParamsByIso E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType +
                ", sceneType = "+ sceneType+
                ", current_iso = " + current_iso + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getMFParamsByIso fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";

        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getMFParamsByIso fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));

        String iso_range = null;
        int min = Integer.MAX_VALUE;
        String default_iso_range = null;
        // With a single key "0,6400", every ISO from 0 to 6399 matches it, and any other ISO,
        // negative ones included, falls back to it as the only range.
        for(String key:sensorTypePayload.keySet()){
            if(key.contains(",")){
                String[] keys = key.split(",");
                try {
                    int min_iso = Integer.parseInt(keys[0]);
                    int max_iso = Integer.parseInt(keys[1]);

                    if ( min > min_iso) {
                        min = min_iso;
                        default_iso_range = key;
                    }

                    if (current_iso >= min_iso && current_iso < max_iso) {
                        iso_range = key;
                        break;
                    }
                } catch (NumberFormatException e) {
                    Log2.error(logTag,"getMFParamsByIso fail, iso_string: " + key + ", NumberFormatException: " + e);
                }
            }
        }

        if (iso_range == null) {
            Log2.error(logTag,"getMFParamsByIso fail, iso_range not found, iso_range = "
                    + iso_range +  ", use default: " + default_iso_range);
            iso_range = default_iso_range;
        }


        ConcurrentHashMap<String, Object> isoRangePayload = asMap(sensorTypePayload.get(iso_range));
        ConcurrentHashMap<String, Object> mfParamsPayload = asMap(isoRangePayload.get("mf_params"));

        MFParam mfParams = new MFParam();
        mfParams.i32ToneLength = (Integer) mfParamsPayload.get("i32ToneLength");
        mfParams.i32Brightness = (Integer) mfParamsPayload.get("i32Brightness");
        mfParams.i32Contrast = (Integer) mfParamsPayload.get("i32Contrast");

        // Saturation comes from i32SaturationHdr only when sceneType is SCENE_HDR and the group
        // has that key. In every other case, including a null sceneType, i32Saturation is used.
        // With i32SaturationHdr 60 and i32Saturation 50, an HDR capture gets 60 and a night
        // capture gets 50.
        boolean isSceneHdr = SceneType.SCENE_HDR.equals(sceneType);
        Log2.info(logTag,"getMFParamsByIso: isSceneHdr = " + isSceneHdr);
        boolean isI32SaturationHdrExist = mfParamsPayload.containsKey("i32SaturationHdr");
        Log2.info(logTag,"getMFParamsByIso: isI32SaturationHdrExist = " + isI32SaturationHdrExist);
        mfParams.i32Saturation = isSceneHdr && isI32SaturationHdrExist ?
                                    (Integer) mfParamsPayload.get("i32SaturationHdr") :
                                    (Integer) mfParamsPayload.get("i32Saturation");
        mfParams.i32Intensity = (Integer) mfParamsPayload.get("i32Intensity");
        mfParams.i32LightIntensity = (Integer) mfParamsPayload.get("i32LightIntensity");
        mfParams.i32SharpenIntensity = (Integer) mfParamsPayload.get("i32SharpenIntensity");
        mfParams.i32YReprocIntensity = (Integer) mfParamsPayload.get("i32YReprocIntensity");
        mfParams.i32UVReprocIntensity = (Integer) mfParamsPayload.get("i32UVReprocIntensity");
        mfParams.i32IsoValue = current_iso;

        if (mfParamsPayload.containsKey("i32SceneContrast")) {
            mfParams.i32SceneContrast = (Integer) mfParamsPayload.get("i32SceneContrast");
        }

        if (mfParamsPayload.containsKey("i32IsoThres")) {
            mfParams.i32IsoThres = (Integer) mfParamsPayload.get("i32IsoThres");
        }
        Log2.info(logTag,"getMFParamsByIso X");

        return mfParams;
    }

    /**
     * 通过 ISO 值获取 MFNR / HDR 的 Capture EV 值列表
     * @param cameraId 相机 ID
     * @param sensorType 传感器类型
     * @param current_iso 计算 ISO
     * @param evList MFNR / HDR EV 值列表
     * @param use_ev_num EV 值列表是否依据 EV 值的个数来输出 EV 列表
     * @return Capture EV 值列表
     */
    public List<Float> getMfCaptureEVListByIso(String cameraId, String sensorType,int current_iso,List<ExposureCompensation> evList,boolean use_ev_num){
        // Expands the caller's EV list into one Float per frame, using the mcmf_capture_params of
        // the ISO-selected range. For each entry, getValue() names the Float EV field, and when
        // use_ev_num is true that name plus _num gives its repeat count; otherwise each EV appears
        // once. The output keeps the order of evList. An empty list is also returned when the
        // range has no mcmf group.
        Log2.info(logTag,"getMfCaptureEVListByIso E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType +
                ", current_iso = " + current_iso +
                ", evList = " + evList.toString() +
                ", use_ev_num = " + use_ev_num + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getMfCaptureEVListByIso fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";

        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getMfCaptureEVListByIso fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));

        String iso_range = null;
        int min = Integer.MAX_VALUE;
        String default_iso_range = null;
        for(String key:sensorTypePayload.keySet()){
            if(key.contains(",")){
                String[] keys = key.split(",");
                try {
                    int min_iso = Integer.parseInt(keys[0]);
                    int max_iso = Integer.parseInt(keys[1]);

                    if ( min > min_iso) {
                        min = min_iso;
                        default_iso_range = key;
                    }

                    if (current_iso >= min_iso && current_iso < max_iso) {
                        iso_range = key;
                        break;
                    }
                } catch (NumberFormatException e) {
                    Log2.error(logTag,"getSFParamsByIso fail, iso_string: " + key + ", NumberFormatException: " + e);
                }
            }
        }
        if (iso_range == null) {
            Log2.error(logTag,"getMfCaptureEVListByIso fail, iso_range not found, iso_range = "
                    + iso_range +  ", use default: " + default_iso_range);
            iso_range = default_iso_range;
        }
        ConcurrentHashMap<String, Object> isoRangePayload = asMap(sensorTypePayload.get(iso_range));
        if (!isoRangePayload.containsKey("mcmf_capture_params")) {
            Log2.error(logTag,"getMfCaptureEVListByIso fail, MF_CAPTURE_PARAMS not exist.");
            return new ArrayList<>();
        }
        ConcurrentHashMap<String, Object> mcmfCaptureParams = asMap(isoRangePayload.get("mcmf_capture_params"));

        List<Float> convertEVList = new ArrayList<>();
        // For example, evList names A then B, and the group holds A = 0.0, A_num = 3, B = -2.0 and
        // B_num = 1. With use_ev_num true the result is [0.0, 0.0, 0.0, -2.0]; with it false the
        // result is [0.0, -2.0]. A count of 0 or less adds nothing for that entry.
        for (int i = 0; i < evList.size(); i++) {
            String hdr_ev_i = evList.get(i).getValue();
            String hdr_ev_i_num = hdr_ev_i+"_num";
            // The Float cast matches parseMcMfCaptureParams, which stores every field that is not
            // a count, a table or the limit as Float.
            Float hdr_ev_i_value = (Float)mcmfCaptureParams.get(hdr_ev_i);
            // When use_ev_num is false the count is fixed at 1 and the _num field is never read.
            Integer hdr_ev_i_num_value = use_ev_num ? (Integer)mcmfCaptureParams.get(hdr_ev_i_num) : 1;
            for (int j = 0; j < hdr_ev_i_num_value; j++) {
                convertEVList.add(hdr_ev_i_value);
            }
        }
        Log2.info(logTag,"getMfCaptureEVListByIso X: convertEVList = " + convertEVList.toString());
        return convertEVList;
    }

    /**
     * 通过 LUX 值获取 MFNR / HDR 的 Capture EV 值列表
     * @param cameraId 相机 ID
     * @param sensorType 传感器类型
     * @param current_lux_index 计算LUX值
     * @param evList MFNR / HDR EV 值列表
     * @param use_ev_num EV 值列表是否依据 EV 值的个数来输出 EV 列表
     * @return Capture EV 值列表
     */
    public List<Float> getMfCaptureEVListByLux(String cameraId, String sensorType,float current_lux_index,List<ExposureCompensation> evList,boolean use_ev_num){
        // Lux version of getMfCaptureEVListByIso, with the same expansion. It returns an empty
        // list early when there is no usable range key or when the chosen range has no mcmf group.
        Log2.info(logTag,"getMfCaptureEVListByLux E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType +
                ", current_lux_index = " + current_lux_index +
                ", evList = " + evList.toString() +
                ", use_ev_num = " + use_ev_num + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getMfCaptureEVListByLux fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));
        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getMfCaptureEVListByLux fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));
        String lux_index_range = null;
        int min = Integer.MAX_VALUE;
        String default_lux_index_range = null;
        for(String key:sensorTypePayload.keySet()){
            if(key.contains(",")){
                String[] keys = key.split(",");
                try {
                    int min_lux_index = Integer.parseInt(keys[0]);
                    int max_lux_index = Integer.parseInt(keys[1]);

                    if ( min > min_lux_index) {
                        min = min_lux_index;
                        default_lux_index_range = key;
                    }

                    if (current_lux_index >= min_lux_index && current_lux_index < max_lux_index) {
                        lux_index_range = key;
                        break;
                    }
                } catch (NumberFormatException e) {
                    Log2.error(logTag,"getMfCaptureEVListByLux fail, lux_index_string: " + key + ", NumberFormatException: " + e);
                }
            }
        }

        if (lux_index_range == null) {
            Log2.error(logTag,"getMfCaptureEVListByLux fail, lux_index_range not found, lux_index_range = "
                    + lux_index_range +  ", use default: " + default_lux_index_range);
            lux_index_range = default_lux_index_range;
        }

        if (lux_index_range == null) {
            Log2.error(logTag,"getMfCaptureEVListByLux fail, lux_index_range is invalid, return default.");
            return new ArrayList<>();
        }

        ConcurrentHashMap<String, Object> luxRangePayload = asMap(sensorTypePayload.get(lux_index_range));
        if (!luxRangePayload.containsKey("mcmf_capture_params")) {
            Log2.error(logTag,"getMfCaptureEVListByLux fail, MF_CAPTURE_PARAMS not exist.");
            return new ArrayList<>();
        }
        ConcurrentHashMap<String, Object> mcmfCaptureParams = asMap(luxRangePayload.get("mcmf_capture_params"));


        List<Float> convertEVList = new ArrayList<>();
        // Counts are read per entry, so two evList entries naming the same key each contribute
        // their own repeats.
        for (int i = 0; i < evList.size(); i++) {
            String hdr_ev_i = evList.get(i).getValue();
            String hdr_ev_i_num = hdr_ev_i+"_num";
            Float hdr_ev_i_value = (Float)mcmfCaptureParams.get(hdr_ev_i);
            Integer hdr_ev_i_num_value = use_ev_num ? (Integer)mcmfCaptureParams.get(hdr_ev_i_num) : 1;
            for (int j = 0; j < hdr_ev_i_num_value; j++) {
                convertEVList.add(hdr_ev_i_value);
            }
        }
        Log2.info(logTag,"getMfCaptureEVListByLux X: convertEVList = " + convertEVList.toString());
        return convertEVList;
    }

    /**
     * 通过指定的《sceneType》、《ISO》查询 MFNR / HDR 的《EV Table》
     */
    public List<ExposureCompensation> getMfEVTableByIso(String cameraId, String sensorType, int current_iso,SceneType sceneType) {
        // Returns the EV table for the scene from the ISO-selected range's mcmf_capture_params:
        // hdr_ev_table for SCENE_HDR, mfnr_ev_table for SCENE_NIGHT, and an empty list for any
        // other scene. Each stored string becomes an ExposureCompensation through
        // ExposureCompensation.parse, in file order. The result has the element type that
        // getMfCaptureEVListByIso takes as evList.
        Log2.info(logTag,"getMfEVTableByIso E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType +
                ", current_iso = " + current_iso +
                ", sceneType = "+ sceneType +" }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getMfEVTableByIso fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";

        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getMfEVTableByIso fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));

        String iso_range = null;
        int min = Integer.MAX_VALUE;
        String default_iso_range = null;
        for (String key : sensorTypePayload.keySet()) {
            if (key.contains(",")) {
                String[] keys = key.split(",");
                try {
                    int min_iso = Integer.parseInt(keys[0]);
                    int max_iso = Integer.parseInt(keys[1]);
                    if (min > min_iso) {
                        min = min_iso;
                        default_iso_range = key;
                    }
                    if (current_iso >= min_iso && current_iso < max_iso) {
                        iso_range = key;
                        break;
                    }
                } catch (NumberFormatException e) {
                    Log2.error(logTag,"getSFParamsByIso fail, iso_string: " + key + ", NumberFormatException: " + e);
                }
            }
        }
        if (iso_range == null) {
            Log2.error(logTag,"getMfEVTableByIso fail, iso_range not found, iso_range = "
                    + iso_range + ", use default: " + default_iso_range);
            iso_range = default_iso_range;
        }
        ConcurrentHashMap<String, Object> isoRangePayload = asMap(sensorTypePayload.get(iso_range));
        if (!isoRangePayload.containsKey("mcmf_capture_params")) {
            Log2.error(logTag,"getMfEVTableByIso fail, MF_CAPTURE_PARAMS not exist.");
            return new ArrayList<>();
        }
        ConcurrentHashMap<String, Object> mcmfCaptureParams = asMap(isoRangePayload.get("mcmf_capture_params"));
        String[] evTableArray = null;
        List<ExposureCompensation> evTable = new ArrayList<>();
        // The switch needs a non-null sceneType. SCENE_HDR and SCENE_NIGHT are the only scenes
        // with a table.
        switch (sceneType) {
            case SCENE_HDR:
                evTableArray = (String[]) mcmfCaptureParams.get("hdr_ev_table");
                break;
            case SCENE_NIGHT:
                evTableArray = (String[]) mcmfCaptureParams.get("mfnr_ev_table");
                break;
            default:
                Log2.info(logTag,"getMfEVTableByIso end, no extra ev table need.");
                return new ArrayList<>();
        }
        // A scene table missing from the group yields an empty list rather than an error.
        if (evTableArray != null) {
            for (int i = 0; i < evTableArray.length; i++) {
                evTable.add(ExposureCompensation.parse(evTableArray[i]));
            }
        }
        Log2.info(logTag,"getMfEVTableByIso X: evTable = " + evTable.toString());
        return evTable;
    }

    /**
     * 通过指定的《sceneType》《lux index》查询 MFNR / HDR 的《EV Table》
     * @param cameraId 相机 ID
     * @param sensorType 传感器类型
     * @param current_lux_index 当前计算的 Lux index
     * @param sceneType 当前拍摄类型
     */
    public List<ExposureCompensation> getMfEVTableByLux(String cameraId, String sensorType, float current_lux_index,SceneType sceneType){
        // Lux version of getMfEVTableByIso. It also returns an empty list when the sensor has no
        // usable range key.
        Log2.info(logTag,"getMfEVTableByLux E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType +
                ", current_lux_index = " + current_lux_index +
                ", sceneType = "+ sceneType +" }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getMfEVTableByLux fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));
        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getMfEVTableByLux fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));
        String lux_index_range = null;
        int min = Integer.MAX_VALUE;
        String default_lux_index_range = null;
        for(String key:sensorTypePayload.keySet()){
            if(key.contains(",")){
                String[] keys = key.split(",");
                try {
                    int min_lux_index = Integer.parseInt(keys[0]);
                    int max_lux_index = Integer.parseInt(keys[1]);

                    if ( min > min_lux_index) {
                        min = min_lux_index;
                        default_lux_index_range = key;
                    }

                    if (current_lux_index >= min_lux_index && current_lux_index < max_lux_index) {
                        lux_index_range = key;
                        break;
                    }
                } catch (NumberFormatException e) {
                    Log2.error(logTag,"getMfEVTableByLux fail, lux_index_string: " + key + ", NumberFormatException: " + e);
                }
            }
        }

        if (lux_index_range == null) {
            Log2.error(logTag,"getMfEVTableByLux fail, lux_index_range not found, lux_index_range = "
                    + lux_index_range +  ", use default: " + default_lux_index_range);
            lux_index_range = default_lux_index_range;
        }

        if (lux_index_range == null) {
            Log2.error(logTag,"getMfEVTableByLux fail, lux_index_range is invalid, return default.");
            return new ArrayList<>();
        }

        ConcurrentHashMap<String, Object> luxRangePayload = asMap(sensorTypePayload.get(lux_index_range));

        if (!luxRangePayload.containsKey("mcmf_capture_params")) {
            Log2.error(logTag,"getMfEVTableByLux fail, MF_CAPTURE_PARAMS not exist.");
            return new ArrayList<>();
        }

        ConcurrentHashMap<String, Object> mcmfCaptureParams = asMap(luxRangePayload.get("mcmf_capture_params"));
        String[] evTableArray = null;
        List<ExposureCompensation> evTable = new ArrayList<>();
        // The scene switch runs after the range and group checks. An unsupported scene therefore
        // still goes through the range lookup, and still gets an empty list if the chosen range
        // lacks an mcmf group.
        switch (sceneType) {
            case SCENE_HDR:
                evTableArray = (String[]) mcmfCaptureParams.get("hdr_ev_table");
                break;
            case SCENE_NIGHT:
                evTableArray = (String[]) mcmfCaptureParams.get("mfnr_ev_table");
                break;
            default:
                Log2.info(logTag,"getMfEVTableByLux end, no extra ev table need.");
                return new ArrayList<>();
        }

        if (evTableArray != null) {
            for (int i = 0; i < evTableArray.length; i++) {
                evTable.add(ExposureCompensation.parse(evTableArray[i]));
            }
        }
        Log2.info(logTag,"getMfEVTableByLux X: evTable = " + evTable.toString());
        return evTable;
    }

    /**
     * 通过 LUX 阈值来查询 mf_params 参数
     * @param cameraId 相机 ID
     * @param sensorType 传感器类型
     * @param sceneType 当前场景类型
     * @param current_iso 当前计算ISO
     * @param current_lux_index 当前计算 LUX 值
     * @return MF Params 参数
     */
    public MFParam getMFParamsByLux(String cameraId, String sensorType, SceneType sceneType,int current_iso, float current_lux_index) {
        // Selects the range by current_lux_index but still copies current_iso into i32IsoValue, so
        // callers pass both values. The fields and the HDR saturation choice follow
        // getMFParamsByIso. A default MFParam is returned when the sensor has no usable range key.
        Log2.info(logTag,"getMFParamsByLux E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType +
                ", sceneType = "+ sceneType+
                ", current_lux_index = " + current_lux_index + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getMFParamsByLux fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getMFParamsByLux fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));

        String lux_index_range = null;
        int min = Integer.MAX_VALUE;
        String default_lux_index_range = null;
        // The lux index is a float and the bounds are ints, so each bound is widened to float
        // before comparing. A fractional index such as 99.9 still falls below a bound of 100.
        for(String key:sensorTypePayload.keySet()){
            if(key.contains(",")){
                String[] keys = key.split(",");
                try {
                    int min_lux_index = Integer.parseInt(keys[0]);
                    int max_lux_index = Integer.parseInt(keys[1]);

                    if ( min > min_lux_index) {
                        min = min_lux_index;
                        default_lux_index_range = key;
                    }

                    if (current_lux_index >= min_lux_index && current_lux_index < max_lux_index) {
                        lux_index_range = key;
                        break;
                    }
                } catch (NumberFormatException e) {
                    Log2.error(logTag,"getMFParamsByLux fail, lux_index_string: " + key + ", NumberFormatException: " + e);
                }
            }
        }

        if (lux_index_range == null) {
            Log2.error(logTag,"getMFParamsByLux fail, lux_index_range not found, lux_index_range = "
                    + lux_index_range +  ", use default: " + default_lux_index_range);
            lux_index_range = default_lux_index_range;
        }

        if (lux_index_range == null) {
            Log2.error(logTag,"getMFParamsByLux fail, lux_index_range is invalid, return default.");
            return new MFParam();
        }

        ConcurrentHashMap<String, Object> luxRangePayload = asMap(sensorTypePayload.get(lux_index_range));
        ConcurrentHashMap<String, Object> mfParams  = asMap(luxRangePayload.get("mf_params"));
        MFParam mfParam = new MFParam();
        mfParam.i32ToneLength = (Integer) mfParams.get("i32ToneLength");
        mfParam.i32Brightness = (Integer) mfParams.get("i32Brightness");
        mfParam.i32Contrast = (Integer) mfParams.get("i32Contrast");

        boolean isSceneHdr = SceneType.SCENE_HDR.equals(sceneType);
        Log2.info(logTag,"getMFParamsByLux: isSceneHdr = " + isSceneHdr);
        boolean isI32SaturationHdrExist = mfParams.containsKey("i32SaturationHdr");
        Log2.info(logTag,"getMFParamsByLux: isI32SaturationHdrExist = " + isI32SaturationHdrExist);
        mfParam.i32Saturation = isSceneHdr && isI32SaturationHdrExist ?
                (Integer) mfParams.get("i32SaturationHdr") :
                (Integer) mfParams.get("i32Saturation");
        mfParam.i32Intensity = (Integer) mfParams.get("i32Intensity");
        mfParam.i32LightIntensity = (Integer) mfParams.get("i32LightIntensity");
        mfParam.i32SharpenIntensity = (Integer) mfParams.get("i32SharpenIntensity");
        mfParam.i32YReprocIntensity = (Integer) mfParams.get("i32YReprocIntensity");
        mfParam.i32UVReprocIntensity = (Integer) mfParams.get("i32UVReprocIntensity");
        mfParam.i32IsoValue = current_iso;

        if (mfParams.containsKey("i32SceneContrast")) {
            mfParam.i32SceneContrast = (Integer) mfParams.get("i32SceneContrast");
        }

        if (mfParams.containsKey("i32IsoThres")) {
            mfParam.i32IsoThres = (Integer) mfParams.get("i32IsoThres");
        }
        Log2.info(logTag,"getMFParamsByLux X");

        return mfParam;
    }

    /**
     * Returns night_camera_type for the sensor. It is -1 when the file omitted the field, because
     * parseCameraIdPayload stores -1 in that case.
     */
    public int getNightCameraType(String cameraId, String sensorType) {
        Log2.info(logTag,"getNightCameraType E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType + " }");
        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getNightCameraType fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getNightCameraType fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");
            sensorType = "1";
        }
        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));
        Log2.info(logTag,"getNightCameraType X");
        return sensorTypePayload.containsKey("night_camera_type") ? (int)sensorTypePayload.get("night_camera_type") : -1;
    }

    /**
     * Reads max_exposure_time_limit from the night_capture_params group, not the mcmf group used
     * by getMcMfMaxExposureTimeLimitByIso, and returns -1 when the key is absent. The chosen range
     * must hold a night_capture_params group.
     */
    public long getMaxExposureTimeLimitByIso(String cameraId, String sensorType, int current_iso) {
        Log2.info(logTag,"getMaxExposureTimeLimitByIso E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType +
                ", current_iso = " + current_iso + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getMaxExposureTimeLimitByIso fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";

        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getMaxExposureTimeLimitByIso fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));

        String iso_range = null;
        int min = Integer.MAX_VALUE;
        String default_iso_range = null;
        // The lookup needs at least one usable range key for this sensor, because this ISO variant
        // has no early return for the case where none is found.
        for(String key:sensorTypePayload.keySet()){
            if(key.contains(",")){
                String[] keys = key.split(",");
                try {
                    int min_iso = Integer.parseInt(keys[0]);
                    int max_iso = Integer.parseInt(keys[1]);

                    if ( min > min_iso) {
                        min = min_iso;
                        default_iso_range = key;
                    }

                    if (current_iso >= min_iso && current_iso < max_iso) {
                        iso_range = key;
                        break;
                    }
                } catch (NumberFormatException e) {
                    Log2.error(logTag,"getSFParamsByIso fail, iso_string: " + key + ", NumberFormatException: " + e);
                }
            }
        }

        if (iso_range == null) {
            Log2.error(logTag,"getMaxExposureTimeLimitByIso fail, iso_range not found, iso_range = "
                    + iso_range +  ", use default: " + default_iso_range);
            iso_range = default_iso_range;

        }
        ConcurrentHashMap<String, Object> isoRangePayload = asMap(sensorTypePayload.get(iso_range));
        // The cast back to long in the return relies on parseNightCaptureParams having stored the
        // limit as Long.
        ConcurrentHashMap<String, Object> nightCaptureParams = asMap(isoRangePayload.get("night_capture_params"));
        Log2.info(logTag,"getMaxExposureTimeLimitByIso X");
        return nightCaptureParams.containsKey("max_exposure_time_limit") ? (long)nightCaptureParams.get("max_exposure_time_limit") : -1l;
    }


    /**
     * 释放内部持有的 HashMap 引用
     */
    @Override
    public void close() {
        // Empties the whole tree. params stays final and non-null, so after close it is an empty
        // map and the getters find no payload key. An exception thrown while clearing is logged
        // and not rethrown.
        if (params != null) {
            try {
                clearRecursively(params);
            } catch (Exception e) {
                Log2.error(logTag,"error when close: " + e);
            }
        }
    }

    /**
     * Turns night_dark_vision_threshold into minLuxIndex (element 0) and maxLuxIndex (element 1)
     * of a new NightDarkVisionParam. When the key is absent, the object keeps its own defaults.
     * For [10, 150] the result has min 10 and max 150. A stored array needs at least two elements.
     */
    public NightDarkVisionParam getNightDarkVisionParams(String cameraId, String sensorType) {
        Log2.info(logTag,"getNightDarkVisionParams E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getNightDarkVisionParams fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";

        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getNightDarkVisionParams fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));
        // The array here is whatever parseCameraIdPayload stored from TuningUtils.parseIntArray.
        // It is absent when the field was missing or failed to parse.
        Integer[] nightDarkVisionThreshold = (Integer[])sensorTypePayload.get("night_dark_vision_threshold");

        NightDarkVisionParam nightDarkVisionParam = new NightDarkVisionParam();

        if (nightDarkVisionThreshold != null) {
            nightDarkVisionParam.minLuxIndex = nightDarkVisionThreshold[0];
            nightDarkVisionParam.maxLuxIndex = nightDarkVisionThreshold[1];
        }
        Log2.info(logTag,"getNightDarkVisionParams X " + nightDarkVisionParam);
        return nightDarkVisionParam;
    }

    /**
     * Turns ai_portrait_threshold into minLuxIndex (element 0) and maxLuxIndex (element 1) of a
     * new AiPortraitParam, leaving the class defaults when the key is absent. For [20, 300] the
     * result has min 20 and max 300. Like the night-vision threshold, a stored array needs at
     * least two elements.
     */
    public AiPortraitParam getAIPortraitParams(String cameraId, String sensorType) {
        Log2.info(logTag,"getAIPortraitParams E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType + " }");
        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getAIPortraitParams fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";

        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getAIPortraitParams fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));
        Integer[] aiPortraitThreshold = (Integer[])sensorTypePayload.get("ai_portrait_threshold");

        AiPortraitParam aiPortraitParam = new AiPortraitParam();

        if (aiPortraitThreshold != null) {
            aiPortraitParam.minLuxIndex = aiPortraitThreshold[0];
            aiPortraitParam.maxLuxIndex = aiPortraitThreshold[1];
        }
        Log2.info(logTag,"getAIPortraitParams X: ai_portrait_threshold = " + aiPortraitParam.toString());
        return aiPortraitParam;
    }

    /**
     * Lux version of getMaxExposureTimeLimitByIso. It reads night_capture_params of the
     * lux-selected range and returns -1 when no usable range key exists or the limit is absent.
     */
    public long getMaxExposureTimeLimitByLux(String cameraId, String sensorType, float current_lux_index) {
        Log2.info(logTag,"getMaxExposureTimeLimitByLux E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType +
                ", current_lux_index = " + current_lux_index + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getMaxExposureTimeLimitByLux fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";

        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getMaxExposureTimeLimitByLux fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));

        String lux_index_range = null;
        int min = Integer.MAX_VALUE;
        String default_lux_index_range = null;
        for(String key:sensorTypePayload.keySet()){
            if(key.contains(",")){
                String[] keys = key.split(",");
                try {
                    int min_lux_index = Integer.parseInt(keys[0]);
                    int max_lux_index = Integer.parseInt(keys[1]);

                    if ( min > min_lux_index) {
                        min = min_lux_index;
                        default_lux_index_range = key;
                    }

                    if (current_lux_index >= min_lux_index && current_lux_index < max_lux_index) {
                        lux_index_range = key;
                        break;
                    }
                } catch (NumberFormatException e) {
                    Log2.error(logTag,"getMaxExposureTimeLimitByLux fail, lux_index_string: " + key + ", NumberFormatException: " + e);
                }
            }
        }

        if (lux_index_range == null) {
            Log2.error(logTag,"getMaxExposureTimeLimitByLux fail, lux_index_range not found, lux_index_range = "
                    + lux_index_range +  ", use default: " + default_lux_index_range);
            lux_index_range = default_lux_index_range;

        }

        if (lux_index_range == null) {
            Log2.error(logTag,"getMaxExposureTimeLimitByLux fail, lux_index_range is invalid, return default.");
            return -1;
        }

        ConcurrentHashMap<String, Object> luxRangePayload = asMap(sensorTypePayload.get(lux_index_range));
        ConcurrentHashMap<String, Object> nightCaptureParams = asMap(luxRangePayload.get("night_capture_params"));
        Log2.info(logTag,"getMaxExposureTimeLimitByLux X");
        return nightCaptureParams.containsKey("max_exposure_time_limit") ? (long)nightCaptureParams.get("max_exposure_time_limit") : -1l;
    }

    /**
     * Parses the night_ev_table strings of the ISO-selected range's night_capture_params into
     * ExposureCompensation values, in file order. A missing table gives an empty list. The result
     * has the element type that getCaptureEVListByIso takes as evTable.
     */
    public List<ExposureCompensation> getNightEVTableByIso(String cameraId, String sensorType, int current_iso) {
        Log2.info(logTag,"getNightEVTableByIso E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType +
                ", current_iso = " + current_iso + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getNightEVTableByIso fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";

        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getNightEVTableByIso fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));

        String iso_range = null;
        int min = Integer.MAX_VALUE;
        String default_iso_range = null;
        for(String key:sensorTypePayload.keySet()){
            if(key.contains(",")){
                String[] keys = key.split(",");
                try {
                    int min_iso = Integer.parseInt(keys[0]);
                    int max_iso = Integer.parseInt(keys[1]);

                    if ( min > min_iso) {
                        min = min_iso;
                        default_iso_range = key;
                    }

                    if (current_iso >= min_iso && current_iso < max_iso) {
                        iso_range = key;
                        break;
                    }
                } catch (NumberFormatException e) {
                    Log2.error(logTag,"getNightEVTableByIso fail, iso_string: " + key + ", NumberFormatException: " + e);
                }
            }
        }

        if (iso_range == null) {
            Log2.error(logTag,"getNightEVTableByIso fail, iso_range not found, iso_range = "
                    + iso_range +  ", use default: " + default_iso_range);
            iso_range = default_iso_range;

        }
        ConcurrentHashMap<String, Object> isoRangePayload = asMap(sensorTypePayload.get(iso_range));
        ConcurrentHashMap<String, Object> nightCaptureParams = asMap(isoRangePayload.get("night_capture_params"));
        // night_ev_table is the one String-array field that parseNightCaptureParams stores, so
        // this cast matches it.
        String[] nightEVTableArray = (String[]) nightCaptureParams.get("night_ev_table");
        List<ExposureCompensation> nightEVTable = new ArrayList<>();
        if (nightEVTableArray != null) {
            for (int i = 0; i < nightEVTableArray.length; i++) {
                nightEVTable.add(ExposureCompensation.parse(nightEVTableArray[i]));
            }
        }
        Log2.info(logTag,"getNightEVTableByIso X: evTable = " + nightEVTable.toString());
        return nightEVTable;
    }

    /**
     * Looks up the sensor's beauty_params by the decimal string of beauty_level, falling back to
     * level "0" when that level is absent. beautyLevel in the result is always the requested
     * level, even after a fallback. Asking for 7 when only "0" and "3" exist returns level 0's
     * settings tagged with level 7.
     */
    public BeautyParam getBeautyParams(String cameraId, String sensorType, int beauty_level) {
        Log2.info(logTag,"getBeautyParams E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType +
                ", beauty_level = " + beauty_level + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getBeautyParams fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";

        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getBeautyParams fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));

        // The sensor must have beauty_params, because there is no presence check before its
        // containsKey call below.
        ConcurrentHashMap<String, Object> beautyLevelParams = asMap(sensorTypePayload.get("beauty_params"));

        String beauty_level_str = String.valueOf(beauty_level);

        if (beauty_level_str == null || !beautyLevelParams.containsKey(beauty_level_str)) {
            Log2.error(logTag,"getBeautyParams fail, beauty_level_str not found, beauty_level_str = "
                    + beauty_level_str +  ", use default: 0");
            beauty_level_str = "0";
        }

        // When the requested level was absent, this is level "0"'s map, so the file needs a "0"
        // entry for that fallback to find settings.
        ConcurrentHashMap<String, Object> beautyParams = asMap(beautyLevelParams.get(beauty_level_str));
        BeautyParam beautyParam = new BeautyParam();
        beautyParam.beautyLevel = beauty_level;
        beautyParam.i32AutoSkinToneBright = (Integer) beautyParams.get("i32AutoSkinToneBright");
        beautyParam.i32SkinSoften = (Integer) beautyParams.get("i32SkinSoften");
        beautyParam.i32EyeBright = (Integer) beautyParams.get("i32EyeBright");
        beautyParam.i32Deblemish = (Integer) beautyParams.get("i32Deblemish");
        beautyParam.i32Contrast = (Integer) beautyParams.get("i32Contrast");
        beautyParam.i32Saturation = (Integer) beautyParams.get("i32Saturation");
        beautyParam.i32Sharpness = (Integer) beautyParams.get("i32Sharpness");

        Log2.info(logTag,"getBeautyParams X");
        return beautyParam;
    }

    /**
     * Maps a blur level to a strength taken from blur_strength of the given spot_type, using the
     * level as an array index. Every miss returns blur_level * 10 instead: no blur_params, an
     * unknown spot_type, no array, or a level outside 0 to length-1. With blur_strength [0, 20,
     * 45, 70], level 2 returns 45 and level 4 returns 40.
     */
    public int getBlurLevelValue(String cameraId, String sensorType, String spot_type, int blur_level) {
        Log2.info(logTag,"getBlurLevelValue E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType +
                ", spot_type = "+ spot_type +
                ", blur_level = " + blur_level + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getBlurLevelValue fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";

        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getBlurLevelValue fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));

        if(!sensorTypePayload.containsKey("blur_params")){
            Log2.error(logTag,"getBlurLevelValue fail, BLUR_PARAMS not found, use default value");
            return blur_level*10;
        }

        ConcurrentHashMap<String, Object> blurParams = asMap(sensorTypePayload.get("blur_params"));

        // spot_type must be non-null: ConcurrentHashMap.containsKey throws NullPointerException on
        // a null key, and unlike cameraId and sensorType it is not null-checked first.
        if (!blurParams.containsKey(spot_type)) {
            Log2.error(logTag,"getBlurLevelValue fail, spot_type not found, spot_type = "
                    + spot_type + ", use default value");
            return blur_level*10;
        }

        ConcurrentHashMap<String, Object> spotTypePayload = asMap(blurParams.get(spot_type));

        // blur_strength is absent if it failed to parse. In that case blurStrength is null and the
        // default below applies.
        Integer[] blurStrength = (Integer[])spotTypePayload.get("blur_strength");
        Log2.info(logTag,"getBlurLevelValue blur_stength_setting: " + Arrays.toString(blurStrength));
        // One test covers a null array, negative levels and levels past the end. A level of -1
        // returns -10.
        if(blurStrength == null || blur_level < 0 || blur_level >= blurStrength.length) {
            Log2.error(logTag,"getBlurLevelValue fail, blur_level out of index, blur_level = "
                    + blur_level + ", use default value");
            return blur_level*10;
        }
        int blur_level_convert = blurStrength[blur_level];
        Log2.info(logTag,"getBlurLevelValue blur_level_convert: " + blur_level_convert);
        Log2.info(logTag,"getBlurLevelValue X");
        return blur_level_convert;

    }

    /**
     * Night-capture version of getMfCaptureEVListByIso. Each evTable entry's value names a Float
     * EV field in the ISO-selected range's night_capture_params, and with use_ev_num set its _num
     * field gives the repeat count. The result keeps evTable order.
     */
    public List<Float> getCaptureEVListByIso(String cameraId, String sensorType, int current_iso,List<ExposureCompensation> evTable,boolean use_ev_num) {
        Log2.info(logTag,"getCaptureEVListByIso E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType +
                ", current_iso = " + current_iso +
                ", evList = " + evTable.toString() +
                ", use_ev_num = " + use_ev_num + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getCaptureEVListByIso fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getCaptureEVListByIso fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));

        String iso_range = null;
        int min = Integer.MAX_VALUE;
        String default_iso_range = null;
        for(String key:sensorTypePayload.keySet()){
            if(key.contains(",")){
                String[] keys = key.split(",");
                try {
                    int min_iso = Integer.parseInt(keys[0]);
                    int max_iso = Integer.parseInt(keys[1]);

                    if ( min > min_iso) {
                        min = min_iso;
                        default_iso_range = key;
                    }

                    if (current_iso >= min_iso && current_iso < max_iso) {
                        iso_range = key;
                        break;
                    }
                } catch (NumberFormatException e) {
                    Log2.error(logTag,"getCaptureEVListByIso fail, iso_string: " + key + ", NumberFormatException: " + e);
                }
            }
        }

        if (iso_range == null) {
            Log2.error(logTag,"getCaptureEVListByIso fail, iso_range not found, iso_range = "
                    + iso_range +  ", use default: " + default_iso_range);
            iso_range = default_iso_range;
        }
        ConcurrentHashMap<String, Object> isoRangePayload = asMap(sensorTypePayload.get(iso_range));
        ConcurrentHashMap<String, Object> nightCaptureParams = asMap(isoRangePayload.get("night_capture_params"));

        List<Float> convertEVList = new ArrayList<>();
        // With use_ev_num true and a group holding X = 1.5 and X_num = 2, an evTable naming X once
        // gives [1.5, 1.5]. With use_ev_num false it gives [1.5].
        for (int i = 0; i < evTable.size(); i++) {
            String night_ev_i = evTable.get(i).getValue();
            String night_ev_i_num = night_ev_i+"_num";
            Float night_ev_i_value = (Float)nightCaptureParams.get(night_ev_i);
            Integer night_ev_i_num_value = use_ev_num ? (Integer)nightCaptureParams.get(night_ev_i_num) : 1;
            for (int j = 0; j < night_ev_i_num_value; j++) {
                convertEVList.add(night_ev_i_value);
            }
        }
        Log2.info(logTag,"getCaptureEVListByIso X: convertEVList = " + convertEVList.toString());
        return convertEVList;
    }

    /**
     * Returns max_post_raw_sensitivity_boost for the sensor, or -1 when the file omitted it. Like
     * getForceNightModeIso, it logs only when a fallback is taken.
     */
    public int getMaxPostRawSensitivityBoost(String cameraId, String sensorType) {
        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getMaxPostRawSensitivityBoost fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");
            cameraId = "0";
        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getMaxPostRawSensitivityBoost fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");
            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));
        return sensorTypePayload.containsKey("max_post_raw_sensitivity_boost") ? (int)sensorTypePayload.get("max_post_raw_sensitivity_boost") : -1;
    }

    /**
     * Lux version of getNightEVTableByIso. It also returns an empty list when no usable range key
     * exists.
     */
    public List<ExposureCompensation> getNightEVTableByLux(String cameraId, String sensorType, float current_lux_index) {
        Log2.info(logTag,"getNightEVTableByLux E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType +
                ", current_lux_index = " + current_lux_index + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getNightEVTableByLux fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";

        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getNightEVTableByLux fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));

        String lux_index_range = null;
        int min = Integer.MAX_VALUE;
        String default_lux_index_range = null;
        for(String key:sensorTypePayload.keySet()){
            if(key.contains(",")){
                String[] keys = key.split(",");
                try {
                    int min_lux_index = Integer.parseInt(keys[0]);
                    int max_lux_index = Integer.parseInt(keys[1]);

                    if ( min > min_lux_index) {
                        min = min_lux_index;
                        default_lux_index_range = key;
                    }

                    if (current_lux_index >= min_lux_index && current_lux_index < max_lux_index) {
                        lux_index_range = key;
                        break;
                    }
                } catch (NumberFormatException e) {
                    Log2.error(logTag,"getNightEVTableByLux fail, lux_index_string: " + key + ", NumberFormatException: " + e);
                }
            }
        }

        if (lux_index_range == null) {
            Log2.error(logTag,"getNightEVTableByLux fail, lux_index_range not found, lux_index_range = "
                    + lux_index_range +  ", use default: " + default_lux_index_range);
            lux_index_range = default_lux_index_range;
        }

        if (lux_index_range == null) {
            Log2.error(logTag,"getNightEVTableByLux fail, lux_index_range is invalid, return default.");
            return new ArrayList<>();
        }

        ConcurrentHashMap<String, Object> luxRangePayload = asMap(sensorTypePayload.get(lux_index_range));
        // The chosen lux range must hold a night_capture_params group, because containsKey-style
        // checks are not made before reading its table.
        ConcurrentHashMap<String, Object> nightCaptureParams = asMap(luxRangePayload.get("night_capture_params"));
        String[] nightEVTableArray = (String[]) nightCaptureParams.get("night_ev_table");
        List<ExposureCompensation> nightEVTable = new ArrayList<>();
        if (nightEVTableArray != null) {
            for (int i = 0; i < nightEVTableArray.length; i++) {
                nightEVTable.add(ExposureCompensation.parse(nightEVTableArray[i]));
            }
        }
        Log2.info(logTag,"getNightEVTableByLux X: evTable = " + nightEVTable.toString());
        return nightEVTable;
    }

    /**
     * Lux version of getCaptureEVListByIso. It returns an empty list early when the sensor has no
     * usable range key, and the chosen range must hold night_capture_params.
     */
    public List<Float> getCaptureEVListByLux(String cameraId, String sensorType, float current_lux_index,List<ExposureCompensation> evTable,boolean use_ev_num) {
        Log2.info(logTag,"getCaptureEVListByLux E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType +
                ", current_lux_index = " + current_lux_index +
                ", evList = " + evTable.toString() +
                ", use_ev_num = " + use_ev_num + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getCaptureEVListByLux fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";

        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getCaptureEVListByLux fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));

        String lux_index_range = null;
        int min = Integer.MAX_VALUE;
        String default_lux_index_range = null;
        for(String key:sensorTypePayload.keySet()){
            if(key.contains(",")){
                String[] keys = key.split(",");
                try {
                    int min_lux_index = Integer.parseInt(keys[0]);
                    int max_lux_index = Integer.parseInt(keys[1]);

                    if ( min > min_lux_index) {
                        min = min_lux_index;
                        default_lux_index_range = key;
                    }

                    if (current_lux_index >= min_lux_index && current_lux_index < max_lux_index) {
                        lux_index_range = key;
                        break;
                    }
                } catch (NumberFormatException e) {
                    Log2.error(logTag,"getCaptureEVListByLux fail, lux_index_string: " + key + ", NumberFormatException: " + e);
                }
            }
        }

        if (lux_index_range == null) {
            Log2.error(logTag,"getCaptureEVListByLux fail, lux_index_range not found, lux_index_range = "
                    + lux_index_range +  ", use default: " + default_lux_index_range);
            lux_index_range = default_lux_index_range;
        }

        if (lux_index_range == null) {
            Log2.error(logTag,"getCaptureEVListByLux fail, lux_index_range is invalid, return default.");
            return new ArrayList<>();
        }

        ConcurrentHashMap<String, Object> luxRangePayload = asMap(sensorTypePayload.get(lux_index_range));
        ConcurrentHashMap<String, Object> nightCaptureParams = asMap(luxRangePayload.get("night_capture_params"));

        List<Float> convertEVList = new ArrayList<>();
        for (int i = 0; i < evTable.size(); i++) {
            String night_ev_i = evTable.get(i).getValue();
            String night_ev_i_num = night_ev_i+"_num";
            Float night_ev_i_value = (Float)nightCaptureParams.get(night_ev_i);
            // The count is cast to Integer because parseNightCaptureParams stores every _num field
            // with nextInt.
            Integer night_ev_i_num_value = use_ev_num ? (Integer)nightCaptureParams.get(night_ev_i_num) : 1;
            for (int j = 0; j < night_ev_i_num_value; j++) {
                convertEVList.add(night_ev_i_value);
            }
        }
        Log2.info(logTag,"getCaptureEVListByLux X: convertEVList = " + convertEVList.toString());
        return convertEVList;
    }

    /**
     * Builds a DistortionCoef from the sensor's coef_params. A missing group gives
     * DistortionCoef(null, null), and a missing main_coef or aux_coef passes null for that side
     * only.
     */
    public DistortionCoef getCoefParams(String cameraId, String sensorType) {
        Log2.info(logTag,"getCoefParams E" +
                " { camera_id = " + cameraId +
                ", sensor_type = "+ sensorType + " }");

        ConcurrentHashMap<String, Object> payload = asMap(params.get("payload"));
        if (cameraId == null || !payload.containsKey(cameraId)) {
            Log2.error(logTag,"getCoefParams fail, camera_id not found, camera_id = "
                    + cameraId + ", use default: 0");

            cameraId = "0";

        }

        ConcurrentHashMap<String, Object> cameraIdPayload = asMap(payload.get(cameraId));

        if (sensorType == null || !cameraIdPayload.containsKey(sensorType)) {
            Log2.error(logTag,"getCoefParams fail, sensor_type not found, sensor_type = "
                    + sensorType + ", use default: 1");

            sensorType = "1";
        }

        ConcurrentHashMap<String, Object> sensorTypePayload = asMap(cameraIdPayload.get(sensorType));
        if (!sensorTypePayload.containsKey("coef_params")) {
            Log2.error(logTag,"getCoefParams fail, COEF_PARAMS not found.");
            return new DistortionCoef(null, null);
        }
        ConcurrentHashMap<String, Object> coefParams = asMap(sensorTypePayload.get("coef_params"));
        Float[] main_coef = null;
        Float[] aux_coef = null;
        // Each side is read independently, so a file with only aux_coef yields a DistortionCoef
        // with a null main side and the stored aux array.
        if (coefParams.containsKey("main_coef")) {
            main_coef = (Float[]) coefParams.get("main_coef");
        }
        if (coefParams.containsKey("aux_coef")) {
            aux_coef = (Float[]) coefParams.get("aux_coef");
        }
        DistortionCoef distortionCoef = new DistortionCoef(main_coef,aux_coef);
        Log2.info(logTag,"getCoefParams: coef_params = " + distortionCoef.toString());
        Log2.info(logTag,"getCoefParams X");
        return distortionCoef;
    }
}
