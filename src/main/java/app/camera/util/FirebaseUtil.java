/*
 * Reports camera usage to Firebase Analytics: photo captures, video recordings, watermark setting
 * changes, long presses of the shutter, AI portrait toggles and entry into flash shot. The public
 * report methods run on the caller's thread. Each one checks the system opt-in property and that
 * init has run, then posts a message to a handler on its own background thread. The message
 * carries a Bundle of capture extras and a HashMap of enum values, and the method returns 0, -1,
 * -2 or -3. The handler sends each message code to a log method, which picks an event name from
 * the mode, lens and front flag, fills a parameter Bundle through the put helpers, and calls
 * logEvent. init must run first because it sets all four shared static fields; watermark state is
 * kept in shared preferences so that a watermark event is sent only when the settings differ from
 * the last one reported.
 */
package app.camera.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import app.camera2.CameraControl;
import app.camera3.AppHolder;
import app.watermark.WatermarkUtil;
import com.arcsoft.common.SceneType;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hmdglobal.app.camera.R;
import exif.ExifReader;
import android.util.Rational;
import logging.Log2;

import java.util.HashMap;

public class FirebaseUtil {
    /**
     * Null until init runs; each report method checks it and returns -1 while it is null.
     */
    private static EventHandler handler;

    /**
     * Taken from the app settings store in init; holds the last reported watermark state under the
     * firebase_* keys.
     */
    private static SharedPreferences preferences;

    private static Context context;

    private static FirebaseAnalytics analytics;

    private static final Log2.LogTag logTag = new Log2.LogTag("FireBaseUtil");

    /**
     * Ascending limits in milliseconds, from 10 seconds to 2 hours, used by getDurationLabel;
     * durationLabels must stay exactly one entry longer than this array.
     */
    private static final long[] durationThresholds = {10000, 30000, 60000, 120000, 300000, 600000, 1800000, 3600000,
        7200000};

    /**
     * Entry i names durations below threshold i; the extra last entry covers durations at or above
     * the final threshold.
     */
    private static final String[] durationLabels = {"under_10_secs", "under_30_secs", "under_1_min", "under_2_mins",
        "under_5_mins", "under_10_mins", "under_30_mins", "under_1_hr", "under_2_hrs", "over_2_hrs"};

    /**
     * Chosen from the recording frame rate by getVideoRecordType, then carried to logVideoRecord
     * in the message map.
     */
    public enum VideoRecordType {
        NORMAL,
        SLOW_MOTION,
        TIME_LAPSE,
        CINEMA
    }

    /**
     * Runs on the background looper created in init, so every logEvent call and preference write
     * happens off the caller's thread. Code 1 is a photo, 2 a watermark check, 3 a video, 4 a long
     * press, 5 an AI portrait change and 6 an entry into flash shot. Unknown codes are ignored,
     * and the int results of the photo and video loggers are dropped.
     */
    private static class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int what = msg.what;
            // data is the Bundle the report method attached with setData; msg.obj is the HashMap
            // it built. Codes 2, 4, 5 and 6 attach no Bundle.
            Bundle data = msg.getData();
            switch (what) {
                case 1:
                    FirebaseUtil.logPhotoCapture(data, (HashMap) msg.obj);
                    break;

                case 2:
                    FirebaseUtil.updateWatermarkSettings();
                    break;

                case 3:
                    FirebaseUtil.logVideoRecord(data, (HashMap) msg.obj);
                    break;

                case 4:
                    FirebaseUtil.logLongPressShutter((HashMap) msg.obj);
                    break;

                case 5:
                    FirebaseUtil.logAiPortraitStateChanged((HashMap) msg.obj);
                    break;

                case 6:
                    FirebaseUtil.logEnterFlashShot((HashMap) msg.obj);
                    break;
            }
        }
    }

    /**
     * Fills the cinema_video event from the recording extras. For example, width 1080, height 1920
     * and fps 24 give resolution "1080p24fps".
     */
    private static void putCinemaParams(Bundle bundle, CameraControl.LensType lensType, Boolean front, Bundle cameraExtras) {
        String resolution = getResolutionLabel(cameraExtras.getInt("width"), cameraExtras.getInt("height"),
            cameraExtras.getInt("fps"));
        bundle.putString("resolution", resolution);

        // A colour grading is reported only when h_log is off.
        if (!cameraExtras.getBoolean("h_log")) {
            putColorGrading(bundle, cameraExtras.getInt("color_grading"));
        }

        bundle.putString("h_log", cameraExtras.getBoolean("h_log") ? "on" : "off");
        bundle.putString("lens_type", getLensLabel(lensType, front));
        bundle.putString("pro", cameraExtras.getBoolean("pro") ? "manual" : "auto");
        // Reported as "off" when the key is absent.
        bundle.putString("wind_noise", cameraExtras.getString("wind_noise", "off"));
        bundle.putString("flashlight", cameraExtras.getString("flashlight").equals("TORCH") ? "torch": "off");
        bundle.putString("grid_lines", cameraExtras.getBoolean("grid_lines") ? "on" : "off");

        String savepath = context.getString(R.string.pref_camera_savepath_default);
        // Any save path other than the default path from resources is reported as sdcard.
        bundle.putString("storage", cameraExtras.getString("storage").equals(savepath) ? "phone" : "sdcard");

        long duration = cameraExtras.getLong("duration");
        bundle.putString("duration", getDurationLabel(duration));
    }

    /**
     * Builds the dual_sight event: both lenses get their own label from their own front flag, and
     * a true mode flag means PIP, false means dual.
     */
    private static void putDualSightParams(CameraControl.LensType lensType, CameraControl.LensType lensType2, Bundle bundle, Bundle cameraExtras) {
        boolean front = cameraExtras.getBoolean("front");
        boolean front2 = cameraExtras.getBoolean("front2");
        bundle.putString("lens_type", getLensLabel(lensType, front));
        bundle.putString("lens2", getLensLabel(lensType2, front2));
        bundle.putString("mode", cameraExtras.getBoolean("mode") ? "PIP" : "dual");
    }

    /**
     * Which keys are added depends on the event name chosen in logPhotoCapture. Flash shot and
     * flash burst events get the common keys only, with no zoom or face keys.
     */
    private static void putPhotoParams(Bundle bundle, String eventType, Bundle cameraExtras) {
        bundle.putString("hdr_algorithm", cameraExtras.getBoolean("hdr_algorithm") ? "on" : "off");

        float timer = cameraExtras.getFloat("timer");
        // A zero timer is reported as off; any other value keeps its float text, so 3 seconds
        // becomes "3.0".
        bundle.putString("timer", timer != 0 ? timer + "" : "off");

        String ratio = cameraExtras.getString("aspect_ratio");
        if (ratio != null) {
            // The ratios 99:1 and 200:1 are reported by name; every other ratio is passed through
            // unchanged.
            ratio = ratio.equals("99:1") ? "Full" : ratio;
            ratio = ratio.equals("200:1") ? "Super Resolution" : ratio;
            bundle.putString("aspect_ratio", ratio);
        }

        // Macro captures leave out the flashlight key.
        if (!eventType.equals("rear_macro_photo_captured")) {
            bundle.putString("flashlight", cameraExtras.getString("flashlight"));
        }

        if (eventType.equals("rear_main_photo_captured")) {
            bundle.putString("zoom", cameraExtras.getFloat("zoom") + "");
        }

        if (eventType.equals("rear_main_photo_captured") || eventType.equals("rear_uw_photo_captured")) {
            bundle.putString("face_detection", cameraExtras.getInt("face_detection") + "");
            bundle.putString("face_beauty", cameraExtras.getInt("face_beauty") + "");
        } else if (eventType.equals("front_photo_captured")) {
            bundle.putString("face_beauty", cameraExtras.getInt("face_beauty") + "");
        }

        // Read as an int because reportPhotoCapture stores the EXIF ISO as an int for non-pro
        // captures; a missing value reads as 0.
        bundle.putString("iso", cameraExtras.getInt("iso") + "");
        bundle.putString("shutter_speed", cameraExtras.getString("shutter_speed"));
    }

    /**
     * Fills the front_portrait and rear_portrait events. A missing super_portrait value falls back
     * to -1 and is reported as none.
     */
    private static void putPortraitParams(Bundle bundle, Bundle cameraExtras) {
        float timer = cameraExtras.getFloat("timer");
        bundle.putString("timer", timer == 0 ? "off" : timer + "");

        bundle.putString("flashlight", cameraExtras.getString("flashlight"));

        int face_beauty = cameraExtras.getInt("face_beauty");
        bundle.putString("face_beauty", face_beauty + "");

        bundle.putString("effect", cameraExtras.getString("effect"));
        bundle.putString("strength", cameraExtras.getInt("strength") + "");

        int superPortrait = cameraExtras.getInt("super_portrait", -1);
        // Only the HDR and night scene values are named; any other value, including the -1
        // default, becomes none.
        if (superPortrait == SceneType.SCENE_HDR.getValue()) {
            bundle.putString("super_portrait", "dro");
        } else if (superPortrait == SceneType.SCENE_NIGHT.getValue()) {
            bundle.putString("super_portrait", "denoise");
        } else {
            bundle.putString("super_portrait", "none");
        }
    }

    /**
     * Pro mode reads ISO as a string, which matches the way reportPhotoCapture stores the EXIF ISO
     * when white_balance is present.
     */
    private static void putProParams(Bundle bundle, Bundle cameraExtras) {
        bundle.putString("white_balance", cameraExtras.getString("white_balance"));
        bundle.putString("shutter_speed", cameraExtras.getString("shutter_speed"));
        bundle.putString("iso", cameraExtras.getString("iso"));
        bundle.putString("ev", cameraExtras.getString("ev"));
        String focus = cameraExtras.getString("focus");
        // Any focus value that is not equal to this AUTO value, null included, is reported as
        // manual.
        if (!CameraControl.PhotoRequest.StabilizationMode.AUTO.getValue().equals(focus)) {
            focus = "manual";
        }
        bundle.putString("focus", focus);
    }

    /**
     * The lens is always labelled as a rear lens because front is passed as false.
     */
    private static void putNightParams(Bundle bundle, Bundle cameraExtras, CameraControl.LensType lensType) {
        bundle.putString("lens_type", getLensLabel(lensType, false));
        bundle.putString("iso", cameraExtras.getInt("iso") + "");
        String settings = cameraExtras.getString("night_mode_setting");
        // Any setting that is not the AUTO value, null included, is reported as manual.
        if (!CameraControl.PhotoRequest.NightScene.AUTO.getValue().equals(settings)) {
            settings = "manual";
        }
        String state = null;
        int night_mode_state = cameraExtras.getInt("night_mode_state");
        // Only states 1 to 3 are named; any other state leaves state null, and then no mode key is
        // written.
        switch (night_mode_state) {
            case 1:
                state = CameraControl.PhotoRequest.NightScene.SUPER_NIGHT.getValue();
                break;
            case 2:
                state = CameraControl.PhotoRequest.NightScene.TRIPOD.getValue();
                break;
            case 3:
                state = CameraControl.PhotoRequest.NightScene.DARK_VISION.getValue();
                break;
        }
        if (settings != null && state != null) {
            // The mode is the settings label and the state label joined by an underscore.
            bundle.putString("mode", settings + "_" + state);
        }
    }

    private static void putUwFusionParams(Bundle bundle, Bundle cameraExtras) {}

    /**
     * Runs on the handler thread after reportWatermarkCheck. The template id stays 0 unless the
     * personal message or device information is enabled. The current values are then compared with
     * the snapshot kept in preferences.
     */
    private static void updateWatermarkSettings() {
        boolean watermarkEnabled = AppHolder.getInstance().getWatermarkSettings().isWatermarkEnabled();
        boolean personalMsgEnabled = AppHolder.getInstance().getWatermarkSettings().isPersonalMessageEnabled();
        boolean deviceInfoEnabled = AppHolder.getInstance().getWatermarkSettings().isDeviceInformationEnabled();
        boolean imageImportEnabled = AppHolder.getInstance().getWatermarkSettings().isHardwritingImageEnabled();
        int templateId = 0;
        if (personalMsgEnabled || deviceInfoEnabled) {
            templateId = WatermarkUtil.getWatermarkType(AppHolder.getInstance().getWatermarkSettings(),
                personalMsgEnabled, deviceInfoEnabled, AppHolder.getInstance().getWatermarkSettings().getInformationType());
        }

        int firebase_template = preferences.getInt("firebase_template", -1);
        // A stored template of -1, the default when the key is absent, means no snapshot has been
        // saved yet, so nothing is logged on this pass.
        if (firebase_template == -1) {
            // No state recorded yet: store the current settings as the baseline.
            saveWatermarkSettings(watermarkEnabled, personalMsgEnabled, deviceInfoEnabled, imageImportEnabled, templateId);
            Log2.debug(logTag, "First time to check watermark settings state.");
        } else {
            boolean firebase_watermark = preferences.getBoolean("firebase_watermark", false);
            boolean firebase_personal_msg = preferences.getBoolean("firebase_personal_msg", false);
            boolean firebase_device_info = preferences.getBoolean("firebase_device_info", false);
            boolean firebase_image_import = preferences.getBoolean("firebase_image_import", false);

            // If the watermark was off and stays off, nothing is logged and the snapshot is not
            // updated, even when the sub-options changed. Combined with the inner check, an event
            // is sent when the watermark is on and any field differs, or when it has just been
            // turned off.
            if (watermarkEnabled || watermarkEnabled != firebase_watermark) {
                if (personalMsgEnabled != firebase_personal_msg
                    || deviceInfoEnabled != firebase_device_info
                    || imageImportEnabled != firebase_image_import
                    || templateId != firebase_template
                    || watermarkEnabled != firebase_watermark) {

                    Bundle bundle = new Bundle();
                    bundle.putString("watermark_enable", watermarkEnabled ? "on" : "off");
                    // When the watermark has just been turned off, only watermark_enable=off is
                    // sent.
                    if (watermarkEnabled) {
                        bundle.putString("personal_msg", personalMsgEnabled ? "on" : "off");
                        bundle.putString("device_info", deviceInfoEnabled ? "on" : "off");
                        bundle.putString("image_import", imageImportEnabled ? "on" : "off");
                        bundle.putString("template", templateId + "");
                    }
                    analytics.logEvent("setting_shutter_watermark", bundle);

                    // The new values become the baseline, so the same state is not reported twice.
                    saveWatermarkSettings(watermarkEnabled, personalMsgEnabled, deviceInfoEnabled, imageImportEnabled, templateId);
                    Log2.debug(logTag, "Record that watermark settings changed.");
                } else {
                    Log2.debug(logTag, "Watermark settings has no change.");
                }
            } else {
                Log2.debug(logTag, "Watermark keep disable.");
            }
        }
    }

    private static void saveWatermarkSettings(boolean watermarkEnabled, boolean personalMsgEnabled, boolean deviceInfoEnabled, boolean imageImportEnabled, int templateId) {
        // commit writes synchronously; that is acceptable here because callers run on the
        // background handler thread.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("firebase_watermark", watermarkEnabled);
        editor.putBoolean("firebase_personal_msg", personalMsgEnabled);
        editor.putBoolean("firebase_device_info", deviceInfoEnabled);
        editor.putBoolean("firebase_image_import", imageImportEnabled);
        editor.putInt("firebase_template", templateId);
        editor.commit();
    }

    /**
     * Maps the grading codes 0 to 6 to names; any other code leaves the color_grading key out.
     */
    private static void putColorGrading(Bundle bundle, int colorGrading) {
        String rst = null;
        switch (colorGrading) {
            case 0:
                rst = "default";
                break;
            case 1:
                rst = "nordic";
                break;
            case 2:
                rst = "retro";
                break;
            case 3:
                rst = "whimsical";
                break;
            case 4:
                rst = "nature";
                break;
            case 5:
                rst = "monochrome";
                break;
            case 6:
                rst = "matera";
                break;
        }

        if (rst != null) {
            bundle.putString("color_grading", rst);
        }
    }

    /**
     * Used only when the caller gave no shutter_speed. A tag value of 7/1 gives 2^-7 = 0.0078125
     * s, which is below one second, so it is inverted and rounded up to "1/128"; a tag value of
     * -1/1 gives 2 s and is reported as "2".
     */
    private static void putShutterSpeed(Bundle params, ExifReader exifReader) {
        Rational sv = exifReader.getTagRational(ExifReader.TAG_SHUTTER_SPEED);
        if (sv != null) {
            // The tag holds an APEX value: exposure time = 2^(-value).
            double exposureTime = Math.pow(2.0, sv.getNumerator() * 1f / (sv.getDenominator()) * -1);

            String shutterSpeed = exposureTime < 1.0 ? "1/" : "";
            // Exposures of one second or more are cut to whole seconds, so 2^0.5 ≈ 1.41 s becomes
            // "1".
            exposureTime = exposureTime < 1.0 ? Math.ceil(1.0 / exposureTime) : exposureTime;
            shutterSpeed += (int) exposureTime;
            params.putString("shutter_speed", shutterSpeed);
        }
    }

    /**
     * Applies the current opt-in property to collection; it does nothing before init.
     */
    public static void updateUserExperienceOptIn() {
        if (analytics != null) {
            analytics.setAnalyticsCollectionEnabled(isUserExperienceEnabled());
        }
    }

    private static boolean isUserExperienceEnabled() {
        // Only the exact string "true" counts as opted in; a missing property reads as "false".
        String isUserExperiencEnabled = SystemProperties.get("persist.sys.setupwizard.join_user_experience_program", "false");
        return isUserExperiencEnabled.equals("true") ? true : false;
    }

    private static void logAiPortraitStateChanged(HashMap map) {
        Bundle bundle = new Bundle();
        String mode = (String) map.get("mode");
        bundle.putString("mode", mode);

        String eventName = "ai_portrait_state_changed";

        analytics.logEvent(eventName, bundle);
        Log2.info(logTag, "logEvent \"" + eventName + "\" done");

        Log2.debug(logTag, eventName + "." + bundle);
    }

    /**
     * The event is chosen in order: the panorama flag, then a non-null white_balance string
     * meaning pro mode, then the capture mode. Returns -3 and sends nothing when no event applies,
     * and 0 after logging.
     */
    private static int logPhotoCapture(Bundle data, HashMap map) {
        CameraControl.PhotoRequest.CaptureMode processMode = (CameraControl.PhotoRequest.CaptureMode) map.get("process_mode");
        CameraControl.LensType lensType = (CameraControl.LensType) map.get("lens_type");
        boolean front = data.getBoolean("front");

        String eventType;
        Bundle bundle = new Bundle();
        if (data.getBoolean("panorama", false)) {
            // Panorama is logged with an empty parameter Bundle.
            eventType = "panorama";
        } else if (data.getString("white_balance") != null) {
            putProParams(bundle, data);
            eventType = "pro_mode";
        } else {
            switch (processMode) {
                case HDR:
                    // Falls through on purpose: it marks the extras so that putPhotoParams reports
                    // hdr_algorithm as on, then takes the normal photo path.
                    data.putBoolean("hdr_algorithm", true);
                case NORMAL:
                case MFNR:
                case SINGLE_ALGO:
                    if (lensType != null) {
                        if (front) {
                            eventType = "front_photo_captured";
                        } else {
                            if (lensType == CameraControl.LensType.WIDE) {
                                eventType = "rear_uw_photo_captured";
                            } else if (lensType == CameraControl.LensType.DEFAULT) {
                                eventType = "rear_main_photo_captured";
                            } else if (lensType == CameraControl.LensType.MACRO) {
                                eventType = "rear_macro_photo_captured";
                            } else {
                                eventType = "not_implement";
                                // Leaves the switch at once with not_implement, which the check
                                // after the switch turns into -3.
                                break;
                            }
                        }

                        if (!eventType.equals("not_implement")) {
                            putPhotoParams(bundle, eventType, data);
                            if (data.getBoolean("motion", false)) {
                                // A motion photo sends its own motion_photo_captured event before
                                // the capture event itself is logged.
                                logMotionPhoto(lensType, front);
                            }
                            Log2.debug(logTag, "Record that photo capture event.");
                        }
                    } else {
                        eventType = "not_implement";
                    }
                    break;
                case MULTI_CAM_MF_BOKEH_IN_APP:
                case MULTI_CAM_BOKEH_IN_APP:
                case MULTI_CAM_BOKEH_IN_HAL:
                case SINGLE_CAM_BOKEH:
                case SINGLE_CAM_MF_BOKEH:
                    if (front) {
                        eventType = "front_portrait";
                    } else {
                        eventType = "rear_portrait";
                    }
                    putPortraitParams(bundle, data);
                    Log2.debug(logTag, "Record that portrait capture event.");
                    break;
                case MULTI_CAM_NORMAL_UW_FUSION_IN_APP:
                case MULTI_CAM_HDR_UW_FUSION_IN_APP:
                case MULTI_CAM_MFNR_UW_FUSION_IN_APP:
                case MULTI_CAM_NIGHT_MORPHO_UW_FUSION_IN_APP:
                    // Fusion captures are logged as rear_uw_fusion; putUwFusionParams adds no
                    // keys.
                    putUwFusionParams(bundle, data);
                    eventType = "rear_uw_fusion";
                    break;
                case NIGHT_IN_HAL:
                case NIGHT_IN_APP_ARCSOFT:
                case NIGHT_IN_APP_MORPHO:
                case NIGHT_IN_APP_SYRONIX_HDR:
                    putNightParams(bundle, data, lensType);
                    Log2.debug(logTag, "Record that night capture event.");
                    eventType = "super_night";
                    break;
                case RAW_HDR_IN_HAL:
                    // Raw HDR uses the same parameters as night captures.
                    putNightParams(bundle, data, lensType);
                    Log2.debug(logTag, "Record that raw hdr capture event.");
                    eventType = "raw_hdr";
                    break;
                case FLASH_SHOT:
                    eventType = "flash_shot";
                    putPhotoParams(bundle, eventType, data);
                    break;
                case FLASH_BURST:
                    eventType = "flash_burst";
                    putPhotoParams(bundle, eventType, data);
                    break;
                default:
                    eventType = "not_implement";
            }
        }

        // Unsupported modes or lenses are only logged as a warning; no analytics event is sent.
        if (eventType.equals("not_implement")) {
            Log2.warn(logTag, "FireBaseUtil type " + processMode + " not implement yet.");
            return -3;
        }

        analytics.logEvent(eventType, bundle);
        Log2.info(logTag, "logEvent \"" + eventType + "\" done");

        Log2.debug(logTag, eventType + "." + bundle);

        return 0;
    }

    /**
     * Sends enter_flash_shot with the type given to reportEntryPoint.
     */
    private static void logEnterFlashShot(HashMap map) {
        Bundle bundle = new Bundle();
        String type = (String) map.get("type");
        bundle.putString("type", type);

        String eventName = "enter_flash_shot";

        analytics.logEvent(eventName, bundle);
        Log2.info(logTag, "logEvent \"" + eventName + "\" done");

        Log2.debug(logTag, eventName + "." + bundle);
    }

    /**
     * Sends long_press_shutter with the mode given to reportLongPressShutter.
     */
    private static void logLongPressShutter(HashMap map) {
        Bundle bundle = new Bundle();
        String mode = (String) map.get("mode");
        bundle.putString("mode", mode);

        String eventName = "long_press_shutter";

        analytics.logEvent(eventName, bundle);
        Log2.info(logTag, "logEvent \"" + eventName + "\" done");

        Log2.debug(logTag, eventName + "." + bundle);
    }

    /**
     * A non-null second lens makes the event dual_sight whatever the record type is; otherwise the
     * type from getVideoRecordType picks the event and its parameters. Returns -3 without logging
     * when no event applies.
     */
    private static int logVideoRecord(Bundle data, HashMap map) {
        VideoRecordType videoRecordType = (VideoRecordType) map.get("video_record_type");
        CameraControl.LensType lensType = (CameraControl.LensType) map.get("lens_type");
        CameraControl.LensType lensType2 = (CameraControl.LensType) map.get("lens2");
        boolean front = data.getBoolean("front");
        String eventType;

        Bundle bundle = new Bundle();
        if (lensType2 != null) {
            putDualSightParams(lensType, lensType2, bundle, data);
            eventType = "dual_sight";
            Log2.debug(logTag, "Record that dualsight record event.");
        } else {
            switch (videoRecordType) {
                case NORMAL:
                    if (front) {
                        eventType = "front_video_recorded";
                    } else {
                        if (lensType == CameraControl.LensType.WIDE) {
                            eventType = "rear_uw_video_recorded";
                        } else if (lensType == CameraControl.LensType.DEFAULT) {
                            eventType = "rear_main_video_recorded";
                        } else if (lensType == CameraControl.LensType.MACRO) {
                            eventType = "rear_macro_video_recorded";
                        } else {
                            eventType = "not_implement";
                        }
                    }
                    // This also runs when the rear lens is unknown; the Bundle is then thrown away
                    // by the not_implement check below.
                    putVideoParams(bundle, eventType, data);
                    Log2.debug(logTag, "Record that video record event.");
                    break;
                case SLOW_MOTION:
                    eventType = "slow_motion";
                    putBasicVideoParams(bundle, lensType, front, data);
                    Log2.debug(logTag, "Record that slow motion record event.");
                    break;
                case TIME_LAPSE:
                    eventType = "time_lapse";
                    putBasicVideoParams(bundle, lensType, front, data);
                    Log2.debug(logTag, "Record that time lapse record event.");
                    break;
                case CINEMA:
                    eventType = "cinema_video";
                    putCinemaParams(bundle, lensType, front, data);
                    Log2.debug(logTag, "Record that cinema record event.");
                    break;
                default:
                    eventType = "not_implement";
            }
        }

        if (eventType.equals("not_implement")) {
            Log2.warn(logTag, "FireBaseUtil type " + videoRecordType + " not implement yet.");
            return -3;
        }

        analytics.logEvent(eventType, bundle);
        Log2.info(logTag, "logEvent \"" + eventType + "\" done");

        Log2.debug(logTag, eventType + "." + bundle);

        return 0;
    }

    /**
     * Macro videos leave out resolution, and only main and ultra-wide rear videos report the
     * flashlight. Front and macro videos therefore report duration and wind noise, and front
     * videos also report resolution.
     */
    private static void putVideoParams(Bundle bundle, String eventType, Bundle cameraExtras) {
        int width = cameraExtras.getInt("width");
        int height = cameraExtras.getInt("height");
        int fps = cameraExtras.getInt("fps");
        if (!eventType.equals("rear_macro_video_recorded")) {
            bundle.putString("resolution", getResolutionLabel(width, height, fps));
        }

        if (eventType.equals("rear_main_video_recorded") || eventType.equals("rear_uw_video_recorded")) {
            bundle.putString("flashlight", cameraExtras.getString("flashlight").equals("TORCH") ?
                    "torch" : "off");
        }

        bundle.putString("duration", getDurationLabel(cameraExtras.getLong("duration")));
        bundle.putString("wind_noise", cameraExtras.getString("wind_noise", "off"));
    }

    /**
     * Used for slow motion and time lapse, which report only the lens and the duration bucket.
     */
    private static void putBasicVideoParams(Bundle bundle, CameraControl.LensType lensType, Boolean front, Bundle cameraExtras) {
        bundle.putString("lens_type", getLensLabel(lensType, front));
        bundle.putString("duration", getDurationLabel(cameraExtras.getLong("duration")));
    }

    /**
     * Moves past every threshold the duration reaches. For example, 45000 ms passes 10000 and
     * 30000 and stops at 60000, so i is 2 and the label is "under_1_min". Exactly 60000 gives
     * "under_2_mins", and 7200000 or more uses the last label, "over_2_hrs".
     */
    private static String getDurationLabel(long duration) {
        int i = 0;
        while (i < durationThresholds.length && duration >= durationThresholds[i]) {
            i++;
        }
        return durationLabels[i];
    }

    /**
     * The front flag overrides the lens type. A rear lens that is not wide, default or macro gives
     * null, and that null is then stored as the Bundle value.
     */
    private static String getLensLabel(CameraControl.LensType lensType, boolean front) {
        String lens = null;
        if (front) {
            lens = "Front";
        } else {
            if (lensType == CameraControl.LensType.WIDE) {
                lens = "UW";
            } else if (lensType == CameraControl.LensType.DEFAULT) {
                lens = "Main";
            } else if (lensType == CameraControl.LensType.MACRO) {
                lens = "Macro";
            }
        }

        return lens;
    }

    /**
     * Called from logPhotoCapture when the extras carry motion=true.
     */
    private static void logMotionPhoto(CameraControl.LensType lensType, boolean front) {
        Bundle bundle = new Bundle();
        bundle.putString("lens_type", getLensLabel(lensType, front));

        String eventType = "motion_photo_captured";
        analytics.logEvent(eventType, bundle);

        Log2.debug(logTag, "Record that motion photo capture event.");
    }

    /**
     * The checks run in order and the first match wins, so a frame rate of 60 or 0 is always
     * normal, even if it equals the time-lapse capture rate. Any other rate, such as 30, yields
     * null, and reportVideoRecord then returns -3 without posting anything.
     */
    private static VideoRecordType getVideoRecordType(Bundle bundle) {
        VideoRecordType videoRecordType;

        int fps = bundle.getInt("fps");
        if (fps == 60 || fps == 0) {
            videoRecordType = VideoRecordType.NORMAL;
        } else if (fps == context.getResources().getInteger(R.integer.timelapse_capture_rate)) {
            videoRecordType = VideoRecordType.TIME_LAPSE;
        } else if (fps == 120) {
            videoRecordType = VideoRecordType.SLOW_MOTION;
        } else if (fps == 24) {
            videoRecordType = VideoRecordType.CINEMA;
        } else {
            videoRecordType = null;
        }

        return videoRecordType;
    }

    /**
     * Puts the long side first so that portrait and landscape give the same label, and treats an
     * fps of 0 as 30. For example, 720x1280 at fps 0 gives "720p30fps", and 3840x2160 at 60 gives
     * "3840x2160/60fps".
     */
    private static String getResolutionLabel(int width, int height, int fps) {
        int longSide = Math.max(width, height);
        height = Math.min(width, height);
        width = longSide;

        fps = fps == 0 ? 30 : fps;

        String resolution;
        if (width == 1280 && height == 720) {
            resolution = "720p";
        } else if (width == 1920 && height == 1080) {
            resolution = "1080p";
        } else {
            return width + "x" + height + "/" + fps + "fps";
        }

        resolution += fps + "fps";
        return resolution;
    }

    /**
     * Must run before any report method; until then analytics and handler are null and every
     * report returns -1. The context is kept for reading resources in the loggers and in
     * getVideoRecordType.
     */
    public static void init(Context appContext) {
        context = appContext;

        analytics = FirebaseAnalytics.getInstance(context);

        HandlerThread thread = new HandlerThread("FireBase");
        try {
            // A failure to start the thread is logged and rethrown, so init stops before the
            // handler or the preferences are set.
            thread.start();
        } catch (Throwable e) {
            Log2.error(logTag, "Exception when start fireBaseHandlerThread: " + Log.getStackTraceString(e));
            throw e;
        }

        handler = new EventHandler(thread.getLooper());

        preferences = AppHolder.getInstance().getSettingsStore().getSharedPreferences();
    }

    /**
     * Every report method follows the same pattern: it returns -2 when the user has not opted in,
     * -1 before init, and otherwise posts the work to the handler and returns 0. The event is
     * logged later on the background thread.
     */
    public static int reportAiPortraitState(boolean onProcess) {
        int res = 0;

        boolean optIn = isUserExperienceEnabled();
        if (!optIn) {
            res = -2;
            Log2.warn(logTag, "Data collection is not allow by user.");
        } else if (analytics == null || handler == null) {
            res = -1;
            Log2.error(logTag, "FireBase is invalid.");
        } else {
            HashMap map = new HashMap();
            map.put("mode", onProcess ? "on" : "off");

            Log2.info(logTag, "FireBase event init start with ai portrait state changed to " + (onProcess ? "on" : "off") + ".");

            Message msg = handler.obtainMessage(5);
            msg.obj = map;
            msg.sendToTarget();
        }

        return res;
    }

    /**
     * Posts code 6, which the handler turns into enter_flash_shot.
     */
    public static int reportEntryPoint(String type) {
        int res = 0;

        boolean optIn = isUserExperienceEnabled();
        if (!optIn) {
            res = -2;
            Log2.warn(logTag, "Data collection is not allow by user.");
        } else if (analytics == null || handler == null) {
            res = -1;
            Log2.error(logTag, "FireBase is invalid.");
        } else {
            HashMap map = new HashMap();
            map.put("type", type);

            Log2.info(logTag, "FireBase event init entryPoint " + type + ".");

            Message msg = handler.obtainMessage(6);
            msg.obj = map;
            msg.sendToTarget();
        }

        return  res;
    }

    /**
     * Posts code 4, which the handler turns into long_press_shutter.
     */
    public static int reportLongPressShutter(String mode) {
        int res = 0;

        boolean optIn = isUserExperienceEnabled();
        if (!optIn) {
            res = -2;
            Log2.warn(logTag, "Data collection is not allow by user.");
        } else if (analytics == null || handler == null) {
            res = -1;
            Log2.error(logTag, "FireBase is invalid.");
        } else {
            HashMap map = new HashMap();
            map.put("mode", mode);

            Log2.info(logTag, "FireBase event init start with mode " + mode + ".");

            Message msg = handler.obtainMessage(4);
            msg.obj = map;
            msg.sendToTarget();
        }

        return res;
    }

    /**
     * Fills missing ISO and shutter speed from EXIF on the caller's thread, changing the given
     * params Bundle itself, before posting it as the message data for logPhotoCapture.
     */
    public static int reportPhotoCapture(CameraControl.PhotoRequest.CaptureMode captureMode, CameraControl.LensType lensType, Bundle params, ExifReader exifReader) {
        int res = 0;

        boolean optIn = isUserExperienceEnabled();
        if (!optIn) {
            res = -2;
            Log2.warn(logTag, "Data collection is not allow by user.");
        } else if (analytics == null || handler == null) {
            res = -1;
            Log2.error(logTag, "FireBase is invalid.");
        } else {
            if (params.get("iso") == null && exifReader.getTagIntValue(ExifReader.TAG_ISO) != null) {
                // A present white_balance marks pro mode, which reads ISO as a string; the other
                // photo paths read it as an int, so the type stored here must match.
                if (params.getString("white_balance") != null) {
                    params.putString("iso", exifReader.getTagIntValue(ExifReader.TAG_ISO) + "");
                } else {
                    params.putInt("iso", exifReader.getTagIntValue(ExifReader.TAG_ISO));
                }
            }
            if (params.getString("shutter_speed") == null) {
                putShutterSpeed(params, exifReader);
            }

            HashMap map = new HashMap();
            map.put("process_mode", captureMode);
            map.put("lens_type", lensType);

            Log2.info(logTag, "FireBase event init start with type " + captureMode + ".");

            Message msg = handler.obtainMessage(1);
            msg.setData(params);
            msg.obj = map;
            msg.sendToTarget();
        }

        return res;
    }

    /**
     * The frame rate in the bundle is classified before anything is posted. An unknown rate
     * returns -3 and nothing is sent; a non-null lensType2 later makes the event dual_sight.
     */
    public static int reportVideoRecord(CameraControl.LensType lensType, CameraControl.LensType lensType2, Bundle bundle) {
        int res = 0;

        boolean optIn = isUserExperienceEnabled();
        if (!optIn) {
            res = -2;
            Log2.warn(logTag, "Data collection is not allow by user.");
        } else if (analytics == null || handler == null) {
            res = -1;
            Log2.error(logTag, "FireBase is invalid.");
        } else {
            VideoRecordType videoRecordType = getVideoRecordType(bundle);

            if (videoRecordType == null) {
                res = -3;
            } else {
                HashMap map = new HashMap();
                map.put("video_record_type", videoRecordType);
                map.put("lens_type", lensType);
                map.put("lens2", lensType2);

                Log2.info(logTag, "FireBase event init start with type " + videoRecordType + ".");

                Message msg = handler.obtainMessage(3);
                msg.setData(bundle);
                msg.obj = map;
                msg.sendToTarget();
            }
        }

        return res;
    }

    /**
     * Posts code 2 with no payload; the comparison with the saved watermark state happens in
     * updateWatermarkSettings on the handler thread.
     */
    public static int reportWatermarkCheck() {
        int res = 0;

        boolean optIn = isUserExperienceEnabled();
        if (!optIn) {
            res = -2;
            Log2.warn(logTag, "Data collection is not allow by user.");
        } else if (analytics == null || handler == null) {
            res = -1;
            Log2.error(logTag, "FireBase is invalid.");
        } else {
            Message msg = handler.obtainMessage(2);
            msg.sendToTarget();
        }

        return res;
    }
}
