/*
 * Supplies camera preference key names and reads single settings from a SettingsStore, always in
 * the "default_scope" scope, with a fallback value for each boolean read. The key helpers pick a
 * back or front key from a CameraFacing, and the readers combine such keys with the store.
 * restoreDefaults gives each key a default and, where passed, an array of allowed values through
 * setStringDefaults or setIntDefaults. It then removes stored values that must start from their
 * default, keeps values that are still valid, and leaves user choices such as save path untouched.
 * Within restoreDefaults each key gets its defaults before its stored value is checked or removed.
 */
package app.camera.defaults;

import android.content.Context;
import android.content.Intent;
import android.util.Range;

import com.hmdglobal.app.camera.R;

import java.util.stream.IntStream;

import app.bokeh2.BokehTypes;
import app.camera.util.AssistantController;
import app.camera.util.ImageSize;
import app.camera.util.VideoUtils;
import app.camera2.CameraControl.CameraFacing;
import app.camera2.CameraControl.ColorEffect;
import app.camera2.CameraException;
import app.camera2.CameraProvider;
import app.camera3.FeatureFlags;
import logging.Log2;
import logging.Log2.LogTag;

/**
 * Holds only static helpers; the sole state is the log tag, so calls need no instance and share
 * nothing between them.
 */
public class CameraDefaults {
    /**
     * Used only by the secure-relaunch log message in restoreDefaults.
     */
    private static final LogTag logTag = new LogTag("Keys");

    /**
     * Reads as off when the key has no value.
     */
    public static boolean isGridLinesEnabled(SettingsStore store) {
        return store.getBoolean("default_scope", "pref_camera_grid_lines", false);
    }

    /**
     * The fallback passed here is true, so the mirror key reads as on when the key has no value.
     */
    public static boolean isMirrorKeyEnabled(SettingsStore store) {
        return store.getBoolean("default_scope", "pref_camera_mirror_key", true);
    }

    /**
     * Only BACK selects the back key; FRONT, null or any other facing gets the front key.
     */
    public static String getCountdownDurationKey(CameraFacing facing) {
        return facing == CameraFacing.BACK ? "pref_camera_countdown_duration_back_key" : "pref_camera_countdown_duration_front_key";
    }

    /**
     * Same split as the countdown key: anything but BACK, null included, maps to the front flash
     * key.
     */
    public static String getFlashModeKey(CameraFacing facing) {
        return facing == CameraFacing.BACK ? "pref_camera_flashmode_back_key" : "pref_camera_flashmode_front_key";
    }

    /**
     * Like the ratio key: only FRONT uses the front beauty level key.
     */
    public static String getBeautyLevelKey(CameraFacing facing) {
        return facing == CameraFacing.FRONT ? "pref_beauty_level_front" : "pref_beauty_level";
    }

    /**
     * Here FRONT is the only case that picks the front key; null or any other facing gets the back
     * key, the reverse of the countdown and flash helpers.
     */
    public static String getPictureRatioKey(CameraFacing facing) {
        return facing == CameraFacing.FRONT ? "pref_camera_picture_ratio_front_key" : "pref_camera_picture_ratio_back_key";
    }

    /**
     * Parses the resource string as an int on every call and compares numbers, so a non-numeric
     * resource would throw NumberFormatException here.
     */
    public static boolean isEisSuperOn(int eisSetting, Context context) {
        return eisSetting == Integer.parseInt(context.getString(R.string.pref_camera_eis_super_on));
    }

    public static boolean isSuperEisEnabled(SettingsStore store, Context context) {
        // Passes the stored integer for the super EIS key to isEisSuperOn, so the result is true
        // only when it equals the super-on resource number.
        return isEisSuperOn(store.getInteger("default_scope", "pref_action_super_eis_key"), context);
    }

    public static boolean isSuperPortraitEnabled(SettingsStore store, CameraFacing facing) {
        // FRONT reads the front portrait key and every other facing reads the back one; both read
        // as on when unset.
        return store.getBoolean("default_scope", facing == CameraFacing.FRONT ? "pref_ai_super_portrait_front" : "pref_ai_super_portrait", true);
    }

    public static boolean isImageStorageFormatEnabled(SettingsStore store) {
        return store.getBoolean("default_scope", "pref_camera_image_storage_format", false);
    }

    public static boolean isVideoNightEnabled(SettingsStore store) {
        return store.getBoolean("default_scope", "pref_video_night_key", false);
    }

    public static boolean isMotionEnabled(SettingsStore store) {
        return store.getBoolean("default_scope", "pref_camera_motion", false);
    }

    public static boolean isSpiritLevelEnabled(SettingsStore store) {
        return store.getBoolean("default_scope", "pref_camera_spirit_level", false);
    }

    /**
     * Multi-frame noise reduction reads as on when unset.
     */
    public static boolean isMfnrEnabled(SettingsStore store) {
        return store.getBoolean("default_scope", "pref_camera_mfnr_key", true);
    }

    public static boolean isWindNoiseEnabled(SettingsStore store) {
        return store.getBoolean("default_scope", "pref_video_wind_noise_key", false);
    }

    /**
     * Resets camera preferences at launch; intent may be null, which counts as not a secure
     * relaunch. Keys whose stored value is removed right after their defaults start from the
     * default every time. Other keys are cleared only when their stored value no longer fits, and
     * the rest keep whatever the user chose.
     */
    public static void restoreDefaults(SettingsStore settingsStore, Context context, Intent intent) {
        // Each of the four countdown keys gets default 0 from the same allowed array and is then
        // removed, so every countdown timer falls back to 0 after this runs.
        settingsStore.setIntDefaults("pref_camera_countdown_duration_back_key", 0, context.getResources().getIntArray(R.array.pref_countdown_duration));
        settingsStore.remove("default_scope", "pref_camera_countdown_duration_back_key");
        settingsStore.setIntDefaults("pref_camera_countdown_duration_front_key", 0, context.getResources().getIntArray(R.array.pref_countdown_duration));
        settingsStore.remove("default_scope", "pref_camera_countdown_duration_front_key");
        settingsStore.setIntDefaults("pref_camera_countdown_duration_intent_back_key", 0, context.getResources().getIntArray(R.array.pref_countdown_duration));
        settingsStore.remove("default_scope", "pref_camera_countdown_duration_intent_back_key");
        settingsStore.setIntDefaults("pref_camera_countdown_duration_intent_front_key", 0, context.getResources().getIntArray(R.array.pref_countdown_duration));
        settingsStore.remove("default_scope", "pref_camera_countdown_duration_intent_front_key");
        // The camera id default is set first, so each branch below can clear the stored id and
        // fall back to it.
        settingsStore.setStringDefaults("pref_camera_id_key", context.getString(R.string.pref_camera_id_default), context.getResources().getStringArray(R.array.camera_id_entryvalues));
        // On a voice launch the camera follows the assistant's facing: FRONT stays FRONT, and any
        // other value, null included, becomes BACK.
        if (AssistantController.getInstance().isVoiceLaunch()) {
            try {
                // Stores the id string of the first camera found for that facing, replacing any
                // earlier choice.
                settingsStore.set("default_scope", "pref_camera_id_key", CameraProvider.getInstance().findFirstCameraFacing(AssistantController.getInstance().getFacing() != CameraFacing.FRONT ? CameraFacing.BACK : CameraFacing.FRONT).getIdString());
            } catch (CameraException cameraException) {
                // If the lookup throws, the stored id is cleared so the default id applies.
                settingsStore.remove("default_scope", "pref_camera_id_key");
            }
        } else {
            int sourceCameraId;
            // Keep the camera id when relaunched from the secure lock screen with a known source camera
            if (intent != null && intent.getBooleanExtra("launch_from_secure", false) && (sourceCameraId = intent.getIntExtra("source_camera_id", -1)) != -1) {
                // Nothing is written in this branch, so the id stored before the relaunch stays in
                // place. Because of short-circuit evaluation the extra is read only when
                // launch_from_secure is true, and a missing extra yields -1 and takes the else
                // branch.
                Log2.info(logTag, "keep KEY_CAMERA_ID since the activity is relaunch from KEY_LAUNCH_FROM_SECURE: sourceCameraId = " + sourceCameraId);
            } else {
                // An ordinary launch always clears the id, so the camera opens on the default id.
                settingsStore.remove("default_scope", "pref_camera_id_key");
            }
        }
        // The intent camera id always goes back to the same default as the main id.
        settingsStore.setStringDefaults("pref_intent_camera_id_key", context.getString(R.string.pref_camera_id_default), context.getResources().getStringArray(R.array.camera_id_entryvalues));
        settingsStore.remove("default_scope", "pref_intent_camera_id_key");
        // Save path only gets its default; a stored path is kept.
        settingsStore.setStringDefaults("pref_camera_savepath_key", context.getString(R.string.pref_camera_savepath_default), context.getResources().getStringArray(R.array.pref_camera_savepath_entryvalues));
        settingsStore.setStringDefaults("pref_camera_flashmode_back_key", context.getString(R.string.pref_camera_flashmode_default), context.getResources().getStringArray(R.array.pref_camera_flashmode_entryvalues));
        // A stored back flash mode survives only when it equals the auto string. Stored auto is
        // kept, while any other stored mode is removed and falls back to the default.
        if (!context.getString(R.string.pref_camera_flashmode_auto).equals(settingsStore.getString("default_scope", "pref_camera_flashmode_back_key"))) {
            settingsStore.remove("default_scope", "pref_camera_flashmode_back_key");
        }
        // The front flash has its own default and allowed values but follows the same
        // keep-only-auto rule.
        settingsStore.setStringDefaults("pref_camera_flashmode_front_key", context.getString(R.string.pref_camera_front_flashmode_default), context.getResources().getStringArray(R.array.pref_camera_front_flashmode_entryvalues));
        if (!context.getString(R.string.pref_camera_flashmode_auto).equals(settingsStore.getString("default_scope", "pref_camera_flashmode_front_key"))) {
            settingsStore.remove("default_scope", "pref_camera_flashmode_front_key");
        }
        // Integer key whose default is the OFF effect value and whose allowed values are every
        // ColorEffect value.
        settingsStore.setIntDefaults("pref_camera_effect_key", ColorEffect.OFF.getValue(), ColorEffect.getValues());
        settingsStore.setStringDefaults("pref_camera_hdr_switch_key", context.getString(R.string.pref_camera_hdr_switch_default), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        settingsStore.setStringDefaults("pref_camera_hdr_key", context.getString(R.string.pref_camera_hdr_default), context.getResources().getStringArray(R.array.pref_camera_hdr_entryvalues));
        settingsStore.setStringDefaults("pref_camera_hdr_button_key", context.getString(R.string.pref_camera_hdr_default), context.getResources().getStringArray(R.array.pref_camera_hdr_button_entryvalues));
        settingsStore.setStringDefaults("pref_camera_exposure_metering_mode_key", context.getString(R.string.pref_camera_exposure_metering_default), context.getResources().getStringArray(R.array.pref_camera_exposure_metering_entryvalues));
        settingsStore.setStringDefaults("pref_camera_ai_scene_key", context.getString(R.string.pref_camera_ai_scene_default), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        String qrCodeDefault = context.getString(R.string.pref_camera_qrcode_default);
        FeatureFlags instance = FeatureFlags.getInstance();
        // When the QR-code feature check returns true the default is the false string; otherwise
        // the resource default is used.
        settingsStore.setStringDefaults("pref_camera_qrcode_scan_key", instance.isFeatureEnabled("com.hmdglobal.feature.camera.QRCODE_SUPPORTED", 1002) ? context.getString(R.string.pref_boolean_false) : qrCodeDefault, context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        settingsStore.setStringDefaults("pref_camera_auto_night_enable_key", context.getString(R.string.pref_boolean_false), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        settingsStore.setStringDefaults("pref_camera_manual_adj_enable_key", context.getString(R.string.pref_camera_manual_adj_enable_default), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        // Read once and reused for the shutter default and for the cleanup just below, so both see
        // the same answer.
        boolean isFlashShotSupported = FeatureFlags.getInstance().isFeatureEnabled("com.hmdglobal.feature.camera.FLASH_SHOT_MODE_SUPPORTED", 1001);
        // The default is the long-press shutter default when flash shot is supported, and record
        // video otherwise.
        settingsStore.setStringDefaults("pref_camera_long_press_on_shutter_key", context.getString(isFlashShotSupported ? R.string.pref_camera_long_press_on_shutter_default : R.string.pref_camera_long_press_on_shutter_record_video), context.getResources().getStringArray(R.array.pref_camera_long_press_on_shutter_entryvalues));
        // A stored flashshot choice is removed only when flash shot is unsupported; other stored
        // choices stay.
        if (settingsStore.isSet("default_scope", "pref_camera_long_press_on_shutter_key") && context.getString(R.string.pref_camera_long_press_on_shutter_flashshot).equals(settingsStore.getString("default_scope", "pref_camera_long_press_on_shutter_key")) && !isFlashShotSupported) {
            settingsStore.remove("default_scope", "pref_camera_long_press_on_shutter_key");
        }
        // The settings list reads the stored value, so the default is stored for it to show.
        if (!settingsStore.isSet("default_scope", "pref_camera_long_press_on_shutter_key")) {
            // Example: an unsupported stored flashshot value removed above ends up here as the
            // record-video default.
            settingsStore.setToDefault("default_scope", "pref_camera_long_press_on_shutter_key");
        }
        // Back and front picture ratios share one default and one allowed list but are stored
        // separately.
        settingsStore.setStringDefaults("pref_camera_picture_ratio_back_key", context.getString(R.string.pref_picture_ratio_default), context.getResources().getStringArray(R.array.pref_picture_ratio_entryvalues));
        settingsStore.setStringDefaults("pref_camera_picture_ratio_front_key", context.getString(R.string.pref_picture_ratio_default), context.getResources().getStringArray(R.array.pref_picture_ratio_entryvalues));
        settingsStore.setStringDefaults("pref_ozo_audio_key", context.getString(R.string.pref_ozo_audio_default), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        // The back camera id resource is parsed as an int for hasProfile, while the string form
        // goes to isFpsRangeSupported.
        String defaultCameraId = context.getString(R.string.pref_camera_id_entry_back_value);
        // Uses the FHD size when the camera has a profile and the HD size otherwise; that size and
        // the shared frame rate range decide which quality list applies.
        ImageSize imageSize = VideoUtils.hasProfile(Integer.parseInt(defaultCameraId)) ? VideoUtils.fhdSize : VideoUtils.hdSize;
        Range<Integer> frameRate = VideoUtils.frameRateRange;
        // Holds the resource id of the quality array in use, so the bound check below measures the
        // same array that was passed to setStringDefaults.
        int index = R.array.pref_video_quality_index_entryvalues;
        // When the range is supported the full quality list and its default apply; otherwise the
        // list without 60fps and its own default are used.
        if (VideoUtils.isFpsRangeSupported(defaultCameraId, imageSize, frameRate)) {
            settingsStore.setStringDefaults("pref_video_quality_index_back_key", context.getString(R.string.pref_video_quality_index_default), context.getResources().getStringArray(R.array.pref_video_quality_index_entryvalues));
        } else {
            index = R.array.pref_video_quality_index_entryvalues_without_60fps;
            settingsStore.setStringDefaults("pref_video_quality_index_back_key", context.getString(R.string.pref_video_quality_index_default_without_60fps), context.getResources().getStringArray(R.array.pref_video_quality_index_entryvalues_without_60fps));
        }
        if (!settingsStore.isSet("default_scope", "pref_video_quality_index_back_key")) {
            settingsStore.remove("default_scope", "pref_video_quality_index_back_key");
        }
        // A stored index is parsed as an int and removed when it falls outside the chosen array.
        // Example: stored "3" with a three-entry array gives 3 >= 3 and is removed, while "2" is
        // kept. A non-numeric stored value would throw NumberFormatException.
        if (settingsStore.getString("default_scope", "pref_video_quality_index_back_key") != null && Integer.parseInt(settingsStore.getString("default_scope", "pref_video_quality_index_back_key")) >= context.getResources().getStringArray(index).length) {
            settingsStore.remove("default_scope", "pref_video_quality_index_back_key");
        }
        // Repeats the back-camera steps with the front camera id, reusing the same frame rate
        // range.
        defaultCameraId = context.getString(R.string.pref_camera_id_entry_front_value);
        imageSize = VideoUtils.hasProfile(Integer.parseInt(defaultCameraId)) ? VideoUtils.fhdSize : VideoUtils.hdSize;
        // Reset to the full list because the back pass may have left it on the list without 60fps.
        index = R.array.pref_video_quality_index_entryvalues;
        if (VideoUtils.isFpsRangeSupported(defaultCameraId, imageSize, frameRate)) {
            settingsStore.setStringDefaults("pref_video_quality_index_front_key", context.getString(R.string.pref_video_quality_index_default), context.getResources().getStringArray(R.array.pref_video_quality_index_entryvalues));
        } else {
            index = R.array.pref_video_quality_index_entryvalues_without_60fps;
            settingsStore.setStringDefaults("pref_video_quality_index_front_key", context.getString(R.string.pref_video_quality_index_default_without_60fps), context.getResources().getStringArray(R.array.pref_video_quality_index_entryvalues_without_60fps));
        }
        if (!settingsStore.isSet("default_scope", "pref_video_quality_index_front_key")) {
            settingsStore.remove("default_scope", "pref_video_quality_index_front_key");
        }
        if (settingsStore.getString("default_scope", "pref_video_quality_index_front_key") != null && Integer.parseInt(settingsStore.getString("default_scope", "pref_video_quality_index_front_key")) >= context.getResources().getStringArray(index).length) {
            settingsStore.remove("default_scope", "pref_video_quality_index_front_key");
        }
        // Both video flash keys share one default and allowed list and are cleared, so they start
        // from the default each time.
        settingsStore.setStringDefaults("pref_camera_video_flashmode_key", context.getString(R.string.pref_camera_video_flashmode_default), context.getResources().getStringArray(R.array.pref_camera_video_flashmode_entryvalues));
        settingsStore.remove("default_scope", "pref_camera_video_flashmode_key");
        settingsStore.setStringDefaults("pref_photo_video_flashmode_key", context.getString(R.string.pref_camera_video_flashmode_default), context.getResources().getStringArray(R.array.pref_camera_video_flashmode_entryvalues));
        settingsStore.remove("default_scope", "pref_photo_video_flashmode_key");
        // IntStream.range excludes its end, so each beauty level allows 0 through 9 with default
        // 0, and the two facings are stored separately.
        settingsStore.setIntDefaults("pref_beauty_level", 0, IntStream.range(0, 10).toArray());
        settingsStore.setIntDefaults("pref_beauty_level_front", 0, IntStream.range(0, 10).toArray());
        // The allowed blur levels run from the min resource up to max minus one, since the end is
        // excluded; for example, min 0 and max 10 would give 0 through 9.
        settingsStore.setIntDefaults("pref_blur_level", context.getResources().getInteger(R.integer.pref_blur_level_default), IntStream.range(context.getResources().getInteger(R.integer.pref_blur_level_min), context.getResources().getInteger(R.integer.pref_blur_level_max)).toArray());
        int blurEntryValues[] = BokehTypes.getSpotTypeValues();
        // The first spot type is the default, so an empty array from BokehTypes would throw
        // ArrayIndexOutOfBoundsException.
        settingsStore.setIntDefaults("pref_blur_effect_id", blurEntryValues[0], blurEntryValues);
        settingsStore.setStringDefaults("pref_camera_motion", context.getString(R.string.pref_camera_motion_default), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        // The back super portrait default depends on the version check: one default resource when
        // it passes and another when it fails, with the same boolean allowed values.
        if (SuperPortraitSettings.isSupportedWithVersion()) {
            settingsStore.setStringDefaults("pref_ai_super_portrait", context.getString(R.string.pref_camera_ai_portrait_default_while_split), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        } else {
            settingsStore.setStringDefaults("pref_ai_super_portrait", context.getString(R.string.pref_camera_ai_portrait_default), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        }
        if (!settingsStore.isSet("default_scope", "pref_ai_super_portrait")) {
            settingsStore.remove("default_scope", "pref_ai_super_portrait");
        }
        // The front super portrait key has a single default with no version check.
        settingsStore.setStringDefaults("pref_ai_super_portrait_front", context.getString(R.string.pref_camera_ai_portrait_front_default), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        settingsStore.setStringDefaults("pref_auto_night_switch_key", context.getString(R.string.pref_auto_night_default), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        settingsStore.setStringDefaults("pref_flash_burst_switch_key", context.getString(R.string.pref_flash_burst_default), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        // The standard speed list is used when hyperlapse is supported or the div variant is not;
        // the div list applies only when div is supported and hyperlapse is not.
        int hyperlapseSpeedValues = FeatureFlags.getInstance().isFeatureSupported("com.hmdglobal.feature.camera.HYPERLAPSE_MODE_SUPPORTED") || !FeatureFlags.getInstance().isFeatureSupported("com.hmdglobal.feature.camera.HYPERLAPSE_DIV_MODE_SUPPORTED") ? R.array.pref_hyperlapse_video_speed_entryvalues : R.array.pref_div_hyperlapse_video_speed_entryvalues;
        settingsStore.setStringDefaults("pref_hyperlapse_video_speed", context.getString(R.string.pref_hyperlapse_video_speed_default), context.getResources().getStringArray(hyperlapseSpeedValues));
        if (!settingsStore.isSet("default_scope", "pref_hyperlapse_video_speed")) {
            settingsStore.remove("default_scope", "pref_hyperlapse_video_speed");
        }
        settingsStore.setStringDefaults("pref_div_timelapse_video_speed", context.getString(R.string.pref_div_timelapse_video_speed_default), context.getResources().getStringArray(R.array.pref_div_timelapse_video_speed_entryvalues));
        if (!settingsStore.isSet("default_scope", "pref_div_timelapse_video_speed")) {
            settingsStore.remove("default_scope", "pref_div_timelapse_video_speed");
        }
        // The pro and cinema keys below only get defaults, except the cinema resolution index,
        // which follows the same isSet pattern as the portrait and speed keys.
        settingsStore.setStringDefaults("pref_pro_high_resolution", context.getString(R.string.pref_camera_high_resolution_default), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        settingsStore.setStringDefaults("pref_pro_raw", context.getString(R.string.pref_camera_raw_default), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        settingsStore.setStringDefaults("pref_cinema_video_resolution_index_key", context.getString(R.string.pref_cinema_quality_index_default), context.getResources().getStringArray(R.array.pref_cinema_quality_index_entryvalues));
        if (!settingsStore.isSet("default_scope", "pref_cinema_video_resolution_index_key")) {
            settingsStore.remove("default_scope", "pref_cinema_video_resolution_index_key");
        }
        settingsStore.setStringDefaults("pref_cinema_lut_color", context.getString(R.string.pref_cinema_lut_color_default), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        settingsStore.setStringDefaults("pref_cinema_pro_menu_key", context.getString(R.string.pref_cinema_pro_menu_default), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        // The manual keys with a null array get a default but no allowed-value array.
        settingsStore.setStringDefaults("pref_manual_white_balance_mode_key", context.getString(R.string.pref_manual_awb_default), context.getResources().getStringArray(R.array.manual_awb_values));
        settingsStore.setStringDefaults("pref_manual_focus_mode_key", context.getString(R.string.pref_manual_focus_mode_default), null);
        settingsStore.setStringDefaults("pref_manual_iso_key", context.getString(R.string.pref_manual_iso_default), null);
        settingsStore.setStringDefaults("pref_manual_exposure_time_key", context.getString(R.string.pref_manual_et_default), null);
        settingsStore.setStringDefaults("pref_manual_exposure_compensation_key", context.getString(R.string.pref_manual_ev_default), null);
        // The pro manual keys use the same default resources as the plain manual keys but are
        // stored apart, so changing one set does not change the other.
        settingsStore.setStringDefaults("pref_manual_pro_white_balance_mode_key", context.getString(R.string.pref_manual_awb_default), context.getResources().getStringArray(R.array.manual_awb_values));
        settingsStore.setStringDefaults("pref_manual_pro_focus_mode_key", context.getString(R.string.pref_manual_focus_mode_default), null);
        settingsStore.setStringDefaults("pref_manual_pro_iso_key", context.getString(R.string.pref_manual_iso_default), null);
        settingsStore.setStringDefaults("pref_manual_pro_exposure_time_key", context.getString(R.string.pref_manual_et_default), null);
        settingsStore.setStringDefaults("pref_manual_pro_exposure_compensation_key", context.getString(R.string.pref_manual_ev_default), null);
        settingsStore.setStringDefaults("pref_video_wind_noise_key", context.getString(R.string.pref_video_wind_noise_default), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        settingsStore.setStringDefaults("pref_video_night_key", context.getString(R.string.pref_camera_night_video_default), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        // Night selfie keeps its stored value, while the three night mode keys below are cleared
        // after their defaults are set.
        settingsStore.setStringDefaults("pref_camera_night_selfie_key", context.getString(R.string.pref_camera_night_selfie_default), context.getResources().getStringArray(R.array.pref_camera_night_selfie_entryvalues));
        settingsStore.setStringDefaults("pref_camera_night_mode_key", context.getString(R.string.pref_camera_night_mode_default), context.getResources().getStringArray(R.array.pref_camera_night_mode_entryvalues));
        settingsStore.remove("default_scope", "pref_camera_night_mode_key");
        settingsStore.setStringDefaults("pref_camera_night_mode_tripod_key", context.getString(R.string.pref_camera_night_tripod_default), context.getResources().getStringArray(R.array.pref_camera_night_tripod_entryvalues));
        settingsStore.remove("default_scope", "pref_camera_night_mode_tripod_key");
        settingsStore.setStringDefaults("pref_camera_night_mode_dark_key", context.getString(R.string.pref_camera_night_dark_default), context.getResources().getStringArray(R.array.pref_camera_night_dark_entryvalues));
        settingsStore.remove("default_scope", "pref_camera_night_mode_dark_key");
        // The startup module defaults to the photo mode number from the allowed camera modes; its
        // stored value is removed further down, so each run starts in that mode.
        settingsStore.setIntDefaults("camera.startup_module", context.getResources().getInteger(R.integer.camera_mode_photo), context.getResources().getIntArray(R.array.camera_modes));
        // Sound, location, mirror, haptic and brightness get defaults with no allowed array;
        // stored user choices stay.
        settingsStore.setStringDefaults("pref_camera_capture_sound", context.getString(R.string.pref_camera_sound_default), null);
        settingsStore.setStringDefaults("pref_camera_recordlocation_key", context.getString(R.string.pref_camera_record_location_default), null);
        settingsStore.setStringDefaults("pref_camera_mirror_key", context.getString(R.string.pref_camera_mirror_default), null);
        settingsStore.setStringDefaults("pref_camera_hapticfeedback_key", context.getString(R.string.pref_haptic_feedback_default), null);
        settingsStore.setStringDefaults("pref_camera_aggressive_brightness_key", context.getString(R.string.pref_aggressive_brightness_default), null);
        settingsStore.setStringDefaults("pref_dual_cam_pip_key", context.getString(R.string.pref_dualsight_pip_default), context.getResources().getStringArray(R.array.pref_default_boolean_dualsight_pip));
        settingsStore.setStringDefaults("pref_video_stabilization_key", context.getString(R.string.pref_video_stabilization_default), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        settingsStore.setStringDefaults("pref_cinema_stabilization_key", context.getString(R.string.pref_cinema_stabilization_default), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        // Super EIS uses the video stabilization default string with its own allowed values;
        // isSuperEisEnabled later reads this key as an integer.
        settingsStore.setStringDefaults("pref_action_super_eis_key", context.getString(R.string.pref_video_stabilization_default), context.getResources().getStringArray(R.array.pref_camera_super_eis_entryvalues));
        // Both locked-folder keys share one default and are cleared, so each run starts with the
        // default.
        settingsStore.setStringDefaults("pref_locked_folder_key", context.getString(R.string.pref_locked_folder_default), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        settingsStore.remove("default_scope", "pref_locked_folder_key");
        settingsStore.setStringDefaults("pref_redirect_locked_folder_key", context.getString(R.string.pref_locked_folder_default), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        settingsStore.remove("default_scope", "pref_redirect_locked_folder_key");
        settingsStore.remove("default_scope", "camera.startup_module");
        // The default is false, and a stored value is removed unless the IQ debug property is on,
        // so only debug builds keep a forced setting.
        settingsStore.setStringDefaults("pref_raw_hdr_force_enable_key", context.getString(R.string.pref_boolean_false), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        if (!FeatureFlags.getInstance().isPropertyEnabled("com.hmdglobal.camera.ENABLE_IQ_DEBUG")) {
            settingsStore.remove("default_scope", "pref_raw_hdr_force_enable_key");
        }
        // This default is set only when the tuning debug property and the flash shot feature are
        // both on; otherwise the key gets no default here.
        if (FeatureFlags.getInstance().isPropertyEnabled("com.hmdglobal.camera.ENABLE_IQ_TUNING_DEBUG") && FeatureFlags.getInstance().isFeatureEnabled("com.hmdglobal.feature.camera.FLASH_SHOT_MODE_SUPPORTED", 1001)) {
            settingsStore.setStringDefaults("pref_force_flash_burst_block_flag_key", context.getString(R.string.pref_boolean_true), context.getResources().getStringArray(R.array.pref_default_boolean_entryvalues));
        }
    }
}
