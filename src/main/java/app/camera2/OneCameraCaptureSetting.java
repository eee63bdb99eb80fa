/*
 * Builds and holds the full set of capture settings for one CaptureMode. create combines the
 * mode's own predicates, an optional CaptureOptions, FeatureFlags switches, the FeatureSupport
 * flags and SettingsStore preferences. For each setting it picks a preference-backed
 * PreferenceValue, a Settings2.of value bound to no preference, an in-memory MutableSetting, or
 * null. It then hands all of them positionally to the private constructor. copyWithOverrides
 * reuses the same setting objects under a possibly different mode, and the getters expose them to
 * callers. CaptureOptions and its Builder carry the per-camera inputs that create reads.
 */
package app.camera2;

import android.util.Range;

import app.camera.defaults.CameraDefaults;
import app.camera.defaults.PreferenceValue;
import app.camera.defaults.SettingsStore;
import app.setting.MappedValueSource;
import app.camera.settings.MutableSetting;
import observable.Setting;
import observable.Settings2;
import app.camera.util.ImageSize;
import app.camera3.AppHolder;
import app.camera3.FeatureFlags;
import logging.Log2;
import app.sensor.FeatureSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Capture settings for one {@link CaptureMode}.
 */
public class OneCameraCaptureSetting {
    /**
     * Tag for the log line that create writes for each instance it builds.
     */
    static final Log2.LogTag TAG = new Log2.LogTag("OneCameraCaptureSetting");
    /**
     * Set once per instance. The constructor is private, so create and copyWithOverrides are the
     * only ways shown to get an instance, and only copyWithOverrides can pair a mode with settings
     * built for another mode.
     */
    private final CaptureMode mode;
    /**
     * Stored and returned exactly as passed. create does not read it.
     */
    private final ImageSize cameraInfo;
    private final Setting<CameraControl.PhotoRequest.FlashMode> flashMode;
    /**
     * create seeds this with 0.0f and the three indices below with -1. copyWithOverrides passes
     * the same objects on, so a write through a copy is seen by the source and the reverse.
     */
    private final MutableSetting<Float> zoomRatio;
    private final MutableSetting<Integer> focusIndex;
    private final MutableSetting<Integer> exposureIndex;
    private final MutableSetting<Integer> sharpnessIndex;
    private final Setting<CameraControl.PhotoRequest.HdrPlusMode> hdrMode;
    private final Setting<CameraControl.PhotoRequest.MeteringMode> meteringMode;
    private final Setting<Boolean> exposureLock;
    private final Setting<Boolean> qrScanEnabled;
    /**
     * Despite the name, create fills this from CaptureOptions.getZoomRange(). It holds null when
     * the options are null or no range was set.
     */
    private final Setting<Range<Integer>> previewFpsRange;
    private final Setting<Integer> beautyLevel;
    private final Setting<Integer> beautyFrontLevel;
    private final Setting<Integer> blurLevel;//虚化等级
    private final Setting<Integer> blurEffectId;//虚化ID
    /**
     * This is not a constructor argument. Every instance, copies included, gets its own
     * MutableSetting starting at -1, so an AF trigger id never carries over through
     * copyWithOverrides.
     */
    private final MutableSetting<Integer> afTriggerId;
    private final Setting<CameraControl.PhotoRequest.WhiteBalance> whiteBalance;
    /**
     * This field and isoMode, exposureTime and exposureCompensation are non-null only when create
     * ran for CINEMA or PROFESSION. In every other mode they are null and callers must check.
     */
    private final Setting<String> focusMode;
    private final Setting<String> isoMode;
    private final Setting<String> exposureTime;
    private final Setting<Integer> exposureCompensation;
    /**
     * Taken from CaptureOptions.isAutoPortrait() and returned by isSceneDetectEnabled.
     */
    private final boolean portraitSupported;
    /**
     * Taken from CaptureOptions.isHdrSupported(). It is returned by isSecondaryEnabled, and in
     * create it also decides whether the motion preference is read.
     */
    private final boolean hdrSupported;
    /**
     * Filled positionally: create passes its aeLocked value into this slot, and isBurstEnabled
     * returns it.
     */
    private final boolean autoNightEnabled;
    private final boolean nightSelfieActive;
    private final boolean nightInHal;
    private final boolean aiSuperPortraitSupported;
    /**
     * Filled positionally: create passes its autoNightEnabled result into this slot, which needs
     * in-HAL auto-night support plus the user preference. isAutoNightEnabled returns this field.
     */
    private final boolean autoNightTriggered;
    private final boolean nightInAppEnabled;
    private final boolean manualAdjustEnabled;
    /**
     * Null when the AI super portrait feature is absent.
     */
    private final Setting<Boolean> aiSuperPortraitSetting;
    /**
     * Always starts as an in-memory MutableSetting holding false. No preference is behind it.
     */
    private final Setting<Boolean> toggleSetting;
    private final Setting<Boolean> motionEnabled;
    private final Setting<CameraControl.PhotoRequest.ToggleState> nightModeSetting;
    private final Setting<CameraControl.PhotoRequest.ToggleOption> tripodSetting;
    private final Setting<CameraControl.PhotoRequest.ToggleSetting> darkVisionSetting;
    /**
     * rawHdrSetting and autoNightIndex below may be null. See create for the conditions that
     * allocate each one.
     */
    private final Setting<Integer> rawHdrSetting;
    private final Setting<Integer> autoNightIndex;
    private final Setting<Boolean> autoNightSwitch;
    private final Setting<Boolean> flashBurstSwitch;
    private final Setting<Boolean> rawHdrSwitch;//是否强制生成RawHdr
    private final Setting<CameraControl.SlowMotionSpeed> videoSpeed;
    private final Setting<CameraControl.ColorEffect> effectMode;
    private final Setting<Boolean> proRawEnabled;
    private final Setting<Boolean> stabilizationEnabled;  //稳定设置项，在视频模式中使用。
    /**
     * The FeatureSupport given to create, kept so that copyWithOverrides can forward it unchanged.
     */
    private final FeatureSupport captureFlags;

    /**
     * Stores each argument as given, except afTriggerId, which is created fresh. Many parameters
     * share a type, especially the nine booleans, so both create and copyWithOverrides depend on
     * this exact parameter order. Reordering them without updating both callers compiles but
     * silently changes what each getter returns.
     */
    private OneCameraCaptureSetting(CaptureMode mode, ImageSize cameraInfo,
                                    Setting<CameraControl.PhotoRequest.FlashMode> flashMode, MutableSetting<Float> zoomRatio,
                                    MutableSetting<Integer> focusIndex, MutableSetting<Integer> exposureIndex, MutableSetting<Integer> sharpnessIndex,
                                    Setting<CameraControl.PhotoRequest.HdrPlusMode> hdrMode, Setting<CameraControl.PhotoRequest.MeteringMode> meteringMode, Setting<Boolean> exposureLock,
                                    Setting<Boolean> qrScanEnabled, Setting<Range<Integer>> previewFpsRange, Setting<Integer> beautyLevel,
                                    Setting<Integer> beautyFrontLevel, Setting<Integer> blurLevel, Setting<Integer> blurEffectId,
                                    Setting<CameraControl.PhotoRequest.WhiteBalance> whiteBalance, Setting<String> focusMode, Setting<String> isoMode,
                                    Setting<String> exposureTime, Setting<Integer> exposureCompensation, Setting<Boolean> proRawEnabled,
                                    Setting<Boolean> stabilizationEnabled, Setting<CameraControl.SlowMotionSpeed> videoSpeed, Setting<CameraControl.ColorEffect> effectMode,
                                    boolean portraitSupported, boolean hdrSupported, boolean autoNightEnabled, boolean nightSelfieActive,
                                    boolean nightInHal, boolean aiSuperPortraitSupported, boolean autoNightTriggered, boolean nightInAppEnabled,
                                    boolean manualAdjustEnabled, Setting<Boolean> aiSuperPortraitSetting, Setting<Boolean> toggleSetting,
                                    Setting<CameraControl.PhotoRequest.ToggleState> nightModeSetting, Setting<CameraControl.PhotoRequest.ToggleOption> tripodSetting,
                                    Setting<CameraControl.PhotoRequest.ToggleSetting> darkVisionSetting, Setting<Integer> rawHdrSetting, Setting<Integer> autoNightIndex,
                                    Setting<Boolean> motionEnabled, Setting<Boolean> autoNightSwitch, Setting<Boolean> flashBurstSwitch,
                                    Setting<Boolean> rawHdrSwitch, FeatureSupport captureFlags) {
        this.mode = mode;
        this.cameraInfo = cameraInfo;
        this.flashMode = flashMode;
        this.zoomRatio = zoomRatio;
        this.focusIndex = focusIndex;
        this.exposureIndex = exposureIndex;
        this.sharpnessIndex = sharpnessIndex;
        this.hdrMode = hdrMode;
        this.meteringMode = meteringMode;
        this.exposureLock = exposureLock;
        this.qrScanEnabled = qrScanEnabled;
        this.previewFpsRange = previewFpsRange;
        this.beautyLevel = beautyLevel;
        this.beautyFrontLevel = beautyFrontLevel;
        this.blurLevel = blurLevel;
        this.blurEffectId = blurEffectId;
        this.afTriggerId = new MutableSetting<>(-1);
        this.whiteBalance = whiteBalance;
        this.focusMode = focusMode;
        this.isoMode = isoMode;
        this.exposureTime = exposureTime;
        this.exposureCompensation = exposureCompensation;
        this.portraitSupported = portraitSupported;
        this.hdrSupported = hdrSupported;
        this.autoNightEnabled = autoNightEnabled;
        this.nightSelfieActive = nightSelfieActive;
        this.nightInHal = nightInHal;
        this.aiSuperPortraitSupported = aiSuperPortraitSupported;
        this.autoNightTriggered = autoNightTriggered;
        this.nightInAppEnabled = nightInAppEnabled;
        this.manualAdjustEnabled = manualAdjustEnabled;
        this.aiSuperPortraitSetting = aiSuperPortraitSetting;
        this.toggleSetting = toggleSetting;
        this.nightModeSetting = nightModeSetting;
        this.tripodSetting = tripodSetting;
        this.darkVisionSetting = darkVisionSetting;
        this.rawHdrSetting = rawHdrSetting;
        this.autoNightIndex = autoNightIndex;
        this.motionEnabled = motionEnabled;
        this.autoNightSwitch = autoNightSwitch;
        this.flashBurstSwitch = flashBurstSwitch;
        this.rawHdrSwitch = rawHdrSwitch;
        this.captureFlags = captureFlags;
        this.proRawEnabled = proRawEnabled;
        this.stabilizationEnabled = stabilizationEnabled;
        this.videoSpeed = videoSpeed;
        this.effectMode = effectMode;
    }

    /**
     * Builds every setting for one mode. A null captureOptions is treated as all flags false with
     * no zoom range. mode, store and flags are dereferenced and must not be null. Feature switches
     * are read from the FeatureFlags singleton at call time, so the same arguments can give
     * different results if that state changes.
     */
    public static OneCameraCaptureSetting create(CaptureMode mode, ImageSize cameraInfo, CaptureOptions captureOptions,
                                                 SettingsStore store, FeatureSupport flags, String prefScope, CameraControl.CameraFacing cameraFacing) {
        Log2.info(TAG, "create OneCameraCaptureSetting for CaptureMode: " + mode);
        // Each of these three reads is null-safe: a missing CaptureOptions yields false.
        boolean portraitSupported = captureOptions != null && captureOptions.isAutoPortrait();
        boolean hdrSupported = captureOptions != null && captureOptions.isHdrSupported();
        boolean aeLocked = captureOptions != null && captureOptions.isAeLocked();
        // Needs both the mode's in-HAL auto-night capability (PHOTO only) and the user preference.
        // The same flag also gates autoNightIndex and the auto night switch preference below.
        boolean autoNightEnabled = mode.supportsAutoNightInHal() && store.getBoolean("default_scope", "pref_camera_auto_night_enable_key");
        // True only for PHOTO or LOGICAL_CAM_UW_FUSION_IN_APP with the in-app auto night feature
        // present.
        boolean nightInAppEnabled = mode.supportsAutoNightInApp();
        // Used only below, to decide whether rawHdrSetting is allocated.
        boolean iqTuningSupported = mode.isPortraitOrSingleCam()
                && FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");
        // Needs both the mode capability (PHOTO or PHOTO_SUPER_RESOLUTION with the feature) and
        // the stored preference.
        boolean manualAdjustEnabled = mode.supportsManualAdjust()
                && store.getBoolean("default_scope", "pref_camera_manual_adj_enable_key");
        // Either the NIGHT_SELFIE_IN_APP mode or the options flag is enough.
        boolean nightSelfieActive = mode == CaptureMode.NIGHT_SELFIE_IN_APP || (captureOptions != null && captureOptions.isNightSelfie());
        // Seeded from nightSelfieActive. The ON or OFF value is a string because NightHdrCaptureCommand
        // wraps a String setting.
        MutableSetting<String> nightSelfieToggle = nightSelfieActive
                ? new MutableSetting<>(CameraControl.PhotoRequest.ToggleState.ON.getValue())
                : new MutableSetting<>(CameraControl.PhotoRequest.ToggleState.OFF.getValue());
        // The toggle is an in-memory MutableSetting, so the seeded ON or OFF is not read from any
        // preference.
        NightHdrCaptureCommand nightModeSetting = new NightHdrCaptureCommand(nightSelfieToggle);
        // A null list is replaced by an empty one, so the isEmpty and contains calls below never
        // see null.
        List<CameraControl.PhotoRequest.NightScene> sceneModes = flags.getSupportedSizes();
        if (sceneModes == null) {
            sceneModes = new ArrayList<>();
        }
        // For example, mode NIGHT_IN_HAL with an empty list and isSceneMode() false gives false.
        // The tripod and dark-vision toggles then fall back to OFF, and no raw HDR or auto-night
        // index is set up on that account.
        boolean nightInHal = mode == CaptureMode.NIGHT_IN_HAL && (!sceneModes.isEmpty() || flags.isSceneMode());
        // The tripod preference is bound only when the night scene list includes TRIPOD. Otherwise
        // an in-memory OFF string is used.
        Setting<String> tripodToggle = (nightInHal && sceneModes.contains(CameraControl.PhotoRequest.NightScene.TRIPOD))
                ? PreferenceValue.ofString(store, "default_scope", "pref_camera_night_mode_tripod_key")
                : new MutableSetting<>(CameraControl.PhotoRequest.ToggleOption.OFF.getValue());
        NightInHalCaptureCommand tripodSetting = new NightInHalCaptureCommand(tripodToggle);
        // The same pattern as tripod, keyed on DARK_VISION in the scene list.
        Setting<String> darkVisionToggle = (nightInHal && sceneModes.contains(CameraControl.PhotoRequest.NightScene.DARK_VISION))
                ? PreferenceValue.ofString(store, "default_scope", "pref_camera_night_mode_dark_key")
                : new MutableSetting<>(CameraControl.PhotoRequest.ToggleSetting.OFF.getValue());
        DarkVisionSetting darkVisionSetting = new DarkVisionSetting(darkVisionToggle);
        // Both stay null unless one of the conditions below allocates them, so getRawHdrSetting
        // and getAutoNightIndex can return null.
        Setting<Integer> rawHdrSetting = null;
        Setting<Integer> autoNightIndex = null;
        // The forced raw HDR preference is read once here and takes precedence. With nightInHal it
        // yields Settings2.of(4). Otherwise a MutableSetting at 0 is made if any of the four
        // conditions hold. For example, PHOTO with only in-app auto night gives a
        // MutableSetting(0) here and a null autoNightIndex.
        if (nightInHal && store.getBoolean("default_scope", "pref_raw_hdr_force_enable_key")) {
            rawHdrSetting = Settings2.of(Integer.valueOf(4));
        } else if (nightInHal || autoNightEnabled || nightInAppEnabled || iqTuningSupported) {
            rawHdrSetting = new MutableSetting<>(0);
        }
        // Allocated only for in-HAL night or in-HAL auto night, not for in-app auto night or IQ
        // tuning.
        if (nightInHal || autoNightEnabled) {
            autoNightIndex = new MutableSetting<>(0);
        }
        boolean aiSuperPortraitSupported = FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.AI_SUPER_PORTRAIT_SUPPORTED");
        // Starts false and is not bound to any preference.
        Setting<Boolean> toggleFlag = new MutableSetting<>(false);
        // Null when the feature is missing, so getAiSuperPortraitSetting callers must check.
        Setting<Boolean> aiPortraitSetting = aiSuperPortraitSupported
                ? PreferenceValue.ofBoolean(store, "default_scope", "pref_ai_super_portrait")
                : null;
        MappedValueSource<CameraControl.PhotoRequest.FlashMode> flashSetting;
        // MACRO is tested first and always binds the video flash key, whatever the FeatureSupport
        // flags say. Otherwise, when isAvailable or isTimeLapse is true: video-family modes use
        // the video key, auto-portrait uses a DualFlashSetting of the facing-specific key and the
        // photo key, and everything else uses the facing-specific key alone.
        if (mode == CaptureMode.MACRO) {
            Setting<String> flashModeValue = PreferenceValue.ofString(store, "default_scope", "pref_camera_video_flashmode_key");
            flashSetting = new FlashSetting(flashModeValue);
        } else if (flags.isAvailable() || flags.isTimeLapse()) {
            if (mode.isVideoFamily()) {
                Setting<String> flashModeValue = PreferenceValue.ofString(store, "default_scope", "pref_camera_video_flashmode_key");
                flashSetting = new FlashSetting(flashModeValue);
            } else if (portraitSupported) {
                Setting<String> flashVideoValue = PreferenceValue.ofString(store, "default_scope", CameraDefaults.getFlashModeKey(cameraFacing));
                Setting<String> flashPhotoValue = PreferenceValue.ofString(store, "default_scope", "pref_photo_video_flashmode_key");
                flashSetting = new DualFlashSetting(flashVideoValue, flashPhotoValue);
            } else {
                Setting<String> flashModeValue = PreferenceValue.ofString(store, "default_scope", CameraDefaults.getFlashModeKey(cameraFacing));
                flashSetting = new FlashSetting(flashModeValue);
            }
        } else {
            // Without flash availability, the mode gets a Settings2.of("off") string that no
            // preference can change.
            Setting<String> flashModeValue = Settings2.of("off");
            flashSetting = new FlashSetting(flashModeValue);
        }
        // Starting values only. These MutableSettings are not tied to preferences and are shared
        // with any copy.
        MutableSetting<Float> zoomRatio = new MutableSetting<>(0.0f);
        MutableSetting<Integer> focusIndex = new MutableSetting<>(-1);
        MutableSetting<Integer> exposureIndex = new MutableSetting<>(-1);
        MutableSetting<Integer> sharpnessIndex = new MutableSetting<>(-1);
        HdrSetting hdrSetting;
        // The persisted HDR switch and mode apply only here. The SyroNix night mode is forced on,
        // and every other mode is forced off with constants that ignore the preferences.
        if (flags.isFlashSupported() || mode.supportsPortraitScene()) {
            Setting<Boolean> hdrSwitchValue = PreferenceValue.ofBoolean(store, "default_scope", "pref_camera_hdr_switch_key");
            Setting<String> hdrModeValue = PreferenceValue.ofString(store, "default_scope", "pref_camera_hdr_key");
            hdrSetting = new HdrSetting(hdrSwitchValue, hdrModeValue);
        } else if (mode.isSyroNixHdr()) {
            Setting<Boolean> hdrSwitchValue = Settings2.of(true);
            Setting<String> hdrModeValue = Settings2.of(CameraControl.PhotoRequest.HdrPlusMode.ON.getValue());
            hdrSetting = new HdrSetting(hdrSwitchValue, hdrModeValue);
        } else {
            Setting<Boolean> hdrSwitchValue = Settings2.of(false);
            Setting<String> hdrModeValue = Settings2.of(CameraControl.PhotoRequest.HdrPlusMode.OFF.getValue());
            hdrSetting = new HdrSetting(hdrSwitchValue, hdrModeValue);
        }
        // Metering is bound to the preference in every mode, with no capability check.
        Setting<String> meteringModeValue = PreferenceValue.ofString(store, "default_scope", "pref_camera_exposure_metering_mode_key");
        MeteringSetting meteringSetting = new MeteringSetting(meteringModeValue);
        Setting<Boolean> exposureLockValue;
        // Exposure lock is never persisted: it is Settings2.of(true) only when flags.isPanorama()
        // is true, and Settings2.of(false) otherwise.
        if (flags.isPanorama()) {
            exposureLockValue = Settings2.of(true);
        } else {
            exposureLockValue = Settings2.of(false);
        }
        Setting<Boolean> qrScanValue;
        // The QR scan preference is read only when flags.isSlowMotion() is true. Otherwise it is
        // Settings2.of(false).
        if (flags.isSlowMotion()) {
            qrScanValue = PreferenceValue.ofBoolean(store, "default_scope", "pref_camera_qrcode_scan_key");
        } else {
            qrScanValue = Settings2.of(false);
        }
        // Pro RAW is bound to its preference in every mode. isProfessionEnabled combines it with
        // the PROFESSION check.
        Setting<Boolean> proRawEnabled = PreferenceValue.ofBoolean(store, "default_scope", "pref_pro_raw");
        // Wraps the options' zoom range, which may be null, in a MutableSetting. This becomes the
        // previewFpsRange field.
        Setting<Range<Integer>> zoomRange = new MutableSetting<>(captureOptions != null ? captureOptions.getZoomRange() : null);
        // beautyLevel and beautyFrontLevel share the same supportsBeauty test. When it fails, both
        // are Settings2.of(0).
        Setting<Integer> beautyLevel = mode.supportsBeauty(flags)
                ? PreferenceValue.ofInteger(store, "default_scope", "pref_beauty_level")
                : Settings2.of(0);
        Setting<Integer> beautyFrontLevel = mode.supportsBeauty(flags)
                ? PreferenceValue.ofInteger(store, "default_scope", "pref_beauty_level_front")
                : Settings2.of(0);
        // Both blur settings bind preferences only for the five portrait modes listed in
        // isPortraitMode. Other modes get Settings2.of(0).
        Setting<Integer> blurLevel = mode.isPortraitMode()
                ? PreferenceValue.ofInteger(store, "default_scope", "pref_blur_level")
                : Settings2.of(0);
        Setting<Integer> blurEffectId = mode.isPortraitMode()
                ? PreferenceValue.ofInteger(store, "default_scope", "pref_blur_effect_id")
                : Settings2.of(0);
        // These manual controls read prefScope rather than "default_scope". For example, CINEMA
        // reads "pref_manual_white_balance_mode_key" and PROFESSION reads
        // "pref_manual_pro_white_balance_mode_key", both under prefScope.
        boolean proMode = mode.isProfession();
        boolean supportsAdvancedControls = mode.isCinemaLike();
        // White balance is never null: outside CINEMA and PROFESSION it is an in-memory AUTO. The
        // four settings after it are null in that case.
        Setting<String> whiteBalanceValue = supportsAdvancedControls
                ? PreferenceValue.ofString(store, prefScope, proMode ? "pref_manual_pro_white_balance_mode_key" : "pref_manual_white_balance_mode_key")
                : new MutableSetting<>(CameraControl.PhotoRequest.WhiteBalance.AUTO.getValue());
        WhiteBalanceSetting whiteBalanceSetting = new WhiteBalanceSetting(whiteBalanceValue);
        Setting<String> focusModeValue = supportsAdvancedControls
                ? PreferenceValue.ofString(store, prefScope, proMode ? "pref_manual_pro_focus_mode_key" : "pref_manual_focus_mode_key")
                : null;
        Setting<String> isoValue = supportsAdvancedControls
                ? PreferenceValue.ofString(store, prefScope, proMode ? "pref_manual_pro_iso_key" : "pref_manual_iso_key")
                : null;
        Setting<String> exposureTimeValue = supportsAdvancedControls
                ? PreferenceValue.ofString(store, prefScope, proMode ? "pref_manual_pro_exposure_time_key" : "pref_manual_exposure_time_key")
                : null;
        Setting<Integer> exposureCompensationValue = supportsAdvancedControls
                ? PreferenceValue.ofInteger(store, prefScope, proMode ? "pref_manual_pro_exposure_compensation_key" : "pref_manual_exposure_compensation_key")
                : null;
        // The ternary binds looser than &&, so the preference is chosen only when the mode is
        // VIDEO, CINEMA or VIDEO_MIRROR and the feature is present. CINEMA reads its own key.
        // Every other case gets Settings2.of(true).
        Setting<Boolean> stabilizationValue = mode.isVideoMode()
                && FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.VIDEO_STABILIZATION_FEATURE")
                ? PreferenceValue.ofBoolean(store, "default_scope", mode == CaptureMode.CINEMA
                ? "pref_cinema_stabilization_key" : "pref_video_stabilization_key")
                : Settings2.of(true);
        // HYPER_LAPSE and DIV_HYPERLAPSE read the hyperlapse speed preference, DIV_TIMELAPSE reads
        // its own preference, and every other mode gets Settings2.of(SPEED_1X).
        Setting<CameraControl.SlowMotionSpeed> videoSpeedSetting = (mode != CaptureMode.HYPER_LAPSE && mode != CaptureMode.DIV_HYPERLAPSE)
                ? (mode == CaptureMode.DIV_TIMELAPSE
                ? new VideoSpeedSetting(PreferenceValue.ofString(store, "default_scope", "pref_div_timelapse_video_speed"))
                : Settings2.of(CameraControl.SlowMotionSpeed.SPEED_1X))
                : new VideoSpeedSetting(PreferenceValue.ofString(store, "default_scope", "pref_hyperlapse_video_speed"));
        // The color effect preference is bound only when flags.isZoomSupported() is true.
        // Otherwise the effect is Settings2.of(OFF).
        Setting<CameraControl.ColorEffect> effectSetting = flags.isZoomSupported()
                ? new EffectSetting(PreferenceValue.ofInteger(store, "default_scope", "pref_camera_effect_key"))
                : Settings2.of(CameraControl.ColorEffect.OFF);
        // The motion preference depends on the hdrSupported flag from CaptureOptions, not on the
        // mode.
        Setting<Boolean> motionEnabled = hdrSupported
                ? PreferenceValue.ofBoolean(store, "default_scope", "pref_camera_motion")
                : Settings2.of(false);
        Setting<Boolean> autoNightSwitch = autoNightEnabled
                ? PreferenceValue.ofBoolean(store, "default_scope", "pref_auto_night_switch_key")
                : Settings2.of(false);
        // The burst preference applies to FLASH_SHOT alone.
        Setting<Boolean> flashBurstSetting = mode == CaptureMode.FLASH_SHOT
                ? PreferenceValue.ofBoolean(store, "default_scope", "pref_flash_burst_switch_key")
                : Settings2.of(false);
        // All three conditions must hold: NIGHT_IN_HAL mode, the RAW HDR feature and the IQ debug
        // switch. It then binds the same key whose stored value was checked when choosing
        // rawHdrSetting. Otherwise it is an in-memory false.
        Setting<Boolean> rawHdrSwitch = (mode == CaptureMode.NIGHT_IN_HAL
                && FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.RAW_HDR_SUPPORTED")
                && FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_IQ_DEBUG"))
                ? PreferenceValue.ofBoolean(store, "default_scope", "pref_raw_hdr_force_enable_key")
                : new MutableSetting<>(false);
        // Positional: aeLocked lands in the autoNightEnabled parameter and autoNightEnabled in the
        // autoNightTriggered parameter. The getters and copyWithOverrides follow that same
        // mapping.
        return new OneCameraCaptureSetting(mode, cameraInfo, flashSetting, zoomRatio, focusIndex,
                exposureIndex, sharpnessIndex, hdrSetting, meteringSetting, exposureLockValue,
                qrScanValue, zoomRange, beautyLevel, beautyFrontLevel, blurLevel, blurEffectId,
                whiteBalanceSetting, focusModeValue, isoValue, exposureTimeValue,
                exposureCompensationValue, proRawEnabled, stabilizationValue, videoSpeedSetting,
                effectSetting, portraitSupported, hdrSupported, aeLocked, nightSelfieActive, nightInHal,
                aiSuperPortraitSupported, autoNightEnabled, nightInAppEnabled, manualAdjustEnabled,
                aiPortraitSetting, toggleFlag, nightModeSetting, tripodSetting,
                darkVisionSetting, rawHdrSetting, autoNightIndex, motionEnabled, autoNightSwitch,
                flashBurstSetting, rawHdrSwitch, flags);
    }

    /**
     * Builds a new instance that shares every setting object with src. Only the CaptureMode stored
     * under key -255 is applied, and all other keys are ignored. Since nothing is rebuilt, choices
     * create made for the source mode, such as flash, HDR or exposure lock, stay the same. For
     * example, overriding to PANORAMA makes isPanorama true, but exposure lock keeps whatever src
     * had. src and overrides must not be null.
     */
    public static OneCameraCaptureSetting copyWithOverrides(OneCameraCaptureSetting src, HashMap<Short, Object> overrides) {
        CaptureMode mode = src.getCaptureMode();
        // A key mapped to null leaves the source mode in place. A non-null value must be a
        // CaptureMode, or the cast throws ClassCastException.
        if (overrides.containsKey((short) -255) && overrides.get((short) -255) != null) {
            mode = (CaptureMode) overrides.get((short) -255);
        }
        // Each boolean getter is picked to return exactly what its slot held in src. For example,
        // isBurstEnabled feeds the autoNightEnabled slot and isAutoNightEnabled feeds
        // autoNightTriggered, so the copy matches the source.
        return new OneCameraCaptureSetting(mode, src.getCameraInfo(), src.getFlashModeSetting(),
                src.getZoomRatio(), src.getFocusIndex(), src.getExposureIndex(), src.getSharpnessIndex(),
                src.getHdrModeSetting(), src.getMeteringSetting(), src.getExposureLockSetting(),
                src.getQrScanEnabled(), src.getPreviewFpsRange(), src.getBeautyLevelSetting(),
                src.getBeautyFrontLevelSetting(), src.getBlurLevelSetting(),
                src.getBlurEffectIdSetting(), src.getWhiteBalanceSetting(), src.getFocusMode(),
                src.getIsoMode(), src.getExposureTime(), src.getExposureCompensation(),
                src.getProRawEnabled(), src.getStabilizationEnabled(), src.getVideoSpeedSetting(),
                src.getEffectSetting(), src.isSceneDetectEnabled(),
                src.isSecondaryEnabled(), src.isBurstEnabled(), src.isNightSelfieActive(),
                src.isNightInHal(), src.isAiSuperPortraitSupported(), src.isAutoNightEnabled(),
                src.isNightInAppEnabled(), src.isManualAdjustEnabled(), src.getAiSuperPortraitSetting(),
                src.getToggleSetting(), src.getNightModeSetting(), src.getTripodSetting(),
                src.getDarkVisionSetting(), src.getRawHdrSetting(), src.getAutoNightIndex(),
                src.getMotionEnabled(), src.getAutoNightSwitch(), src.getFlashBurstSwitch(),
                src.getRawHdrSwitch(), src.getCaptureFlags());
    }

    /**
     * Null unless create ran for CINEMA or PROFESSION. The same holds for getIsoMode,
     * getExposureTime and getExposureCompensation.
     */
    public Setting<String> getFocusMode() {
        return focusMode;
    }

    public Setting<String> getIsoMode() {
        return isoMode;
    }

    public Setting<Boolean> getMotionEnabled() {
        return motionEnabled;
    }

    public Setting<CameraControl.PhotoRequest.ToggleSetting> getDarkVisionSetting() {
        return darkVisionSetting;
    }

    /**
     * Null when create found none of the night, auto-night or IQ tuning conditions true.
     */
    public Setting<Integer> getRawHdrSetting() {
        return rawHdrSetting;
    }

    public Setting<CameraControl.PhotoRequest.ToggleState> getNightModeSetting() {
        return nightModeSetting;
    }

    public Setting<CameraControl.PhotoRequest.ToggleOption> getTripodSetting() {
        return tripodSetting;
    }

    /**
     * Unique to this instance and starting at -1. Copies get their own.
     */
    public MutableSetting<Integer> getAfTriggerId() {
        return afTriggerId;
    }

    public Setting<Boolean> getQrScanEnabled() {
        return qrScanEnabled;
    }

    public Setting<Boolean> getProRawEnabled() {
        return proRawEnabled;
    }

    public MutableSetting<Integer> getExposureIndex() {
        return exposureIndex;
    }

    /**
     * Returns the zoom range taken from CaptureOptions, possibly wrapping null.
     */
    public Setting<Range<Integer>> getPreviewFpsRange() {
        return previewFpsRange;
    }

    public Setting<Boolean> getStabilizationEnabled() {
        return stabilizationEnabled;
    }

    public Setting<CameraControl.PhotoRequest.WhiteBalance> getWhiteBalanceSetting() {
        return whiteBalance;
    }

    public boolean isAiSuperPortraitSupported() {
        return aiSuperPortraitSupported;
    }

    /**
     * Returns the autoNightTriggered field, which create fills with the in-HAL auto-night result.
     */
    public boolean isAutoNightEnabled() {
        return autoNightTriggered;
    }

    /**
     * Returns the autoNightEnabled field, which create fills with CaptureOptions.isAeLocked().
     */
    public boolean isBurstEnabled() {
        return autoNightEnabled;
    }

    public boolean isNightInAppEnabled() {
        return nightInAppEnabled;
    }

    public boolean isManualAdjustEnabled() {
        return manualAdjustEnabled;
    }

    /**
     * Returns the hdrSupported flag from CaptureOptions.
     */
    public boolean isSecondaryEnabled() {
        return hdrSupported;
    }

    public boolean isNightInHal() {
        return nightInHal;
    }

    public boolean isNightSelfieActive() {
        return nightSelfieActive;
    }

    /**
     * Compares the mode itself. create's exposure lock instead tests flags.isPanorama(), so the
     * two can differ.
     */
    public boolean isPanorama() {
        return getCaptureMode() == CaptureMode.PANORAMA;
    }

    /**
     * Returns the auto-portrait flag from CaptureOptions.
     */
    public boolean isSceneDetectEnabled() {
        return this.portraitSupported;
    }

    public boolean isProfessionEnabled() {
        // The preference is read first, then the mode must be exactly PROFESSION.
        return getProRawEnabled().get() && getCaptureMode() == CaptureMode.PROFESSION;
    }

    public Setting<Boolean> getToggleSetting() {
        return toggleSetting;
    }

    /**
     * Null when AI super portrait is unsupported.
     */
    public Setting<Boolean> getAiSuperPortraitSetting() {
        return aiSuperPortraitSetting;
    }

    public Setting<Boolean> getExposureLockSetting() {
        return exposureLock;
    }

    /** The scene detection preference, which starts and stops scene label detection. */
    public Setting<Boolean> getSceneDetectionSwitch() {
        // A new PreferenceValue is built on every call from the store held by AppHolder, not from
        // the store passed to create, and no field keeps it.
        return PreferenceValue.ofBoolean(AppHolder.getInstance().getSettingsStore(), "default_scope", "pref_camera_ai_scene_key");
    }

    public Setting<Boolean> getAutoNightSwitch() {
        return autoNightSwitch;
    }

    public Setting<Integer> getBeautyLevelSetting() {
        return beautyLevel;
    }

    public Setting<Integer> getBeautyFrontLevelSetting() {
        return beautyFrontLevel;
    }

    public Setting<Integer> getBlurEffectIdSetting() {
        return blurEffectId;
    }

    public Setting<Integer> getBlurLevelSetting() {
        return blurLevel;
    }

    public CaptureMode getCaptureMode() {
        return this.mode;
    }

    public ImageSize getCameraInfo() {
        return cameraInfo;
    }

    public MutableSetting<Integer> getSharpnessIndex() {
        return sharpnessIndex;
    }

    public MutableSetting<Integer> getFocusIndex() {
        return focusIndex;
    }

    public Setting<CameraControl.ColorEffect> getEffectSetting() {
        return effectMode;
    }

    public Setting<CameraControl.PhotoRequest.MeteringMode> getMeteringSetting() {
        return meteringMode;
    }

    public MutableSetting<Float> getZoomRatio() {
        return zoomRatio;
    }

    /**
     * Null unless in-HAL night or in-HAL auto night applied at creation.
     */
    public Setting<Integer> getAutoNightIndex() {
        return autoNightIndex;
    }

    public Setting<Boolean> getFlashBurstSwitch() {
        return flashBurstSwitch;
    }

    public Setting<CameraControl.PhotoRequest.FlashMode> getFlashModeSetting() {
        return this.flashMode;
    }

    public Setting<Boolean> getRawHdrSwitch() {
        return rawHdrSwitch;
    }

    public FeatureSupport getCaptureFlags() {
        return this.captureFlags;
    }

    /**
     * The HdrSetting that create built from either preferences or forced values.
     */
    public Setting<CameraControl.PhotoRequest.HdrPlusMode> getHdrModeSetting() {
        return hdrMode;
    }

    public Setting<CameraControl.SlowMotionSpeed> getVideoSpeedSetting() {
        return this.videoSpeed;
    }

    public Setting<Integer> getExposureCompensation() {
        return this.exposureCompensation;
    }

    public Setting<String> getExposureTime() {
        return this.exposureTime;
    }

    /**
     * Each mode carries a string key and an int flags value. The flags values are not unique:
     * PHOTO and MACRO share one, as do the three night in-app modes, the two in-app logic
     * portraits, the two single-cam portraits, TIME_LAPSE and DIV_TIMELAPSE, NIGHT_IN_HAL and
     * RAW_HDR_IN_HAL, and HYPER_LAPSE and DIV_HYPERLAPSE. So getFlags alone cannot identify a
     * mode. Predicates that consult FeatureFlags read the singleton on each call.
     */
    public enum CaptureMode {
        PHOTO("photo", 1048576),
        MACRO("macro", 1048576),
        IQ_DEBUG("iq_debug", 0),
        NIGHT_IN_APP_ARCSOFT("night_in_app_arcsoft", 2097152),
        NIGHT_IN_APP_MORPHO("night_in_app_morpho", 2097152),
        NIGHT_IN_HAL("night_in_hal", 3145728),
        NIGHT_SELFIE_IN_APP("night_selfie_in_app", 18874368),
        NIGHT_IN_APP_SYRONIX_HDR("night_in_app_syronix_hdr", 2097152),
        LOGIC_CAM_PORTRAIT_IN_APP("logic_cam_portrait_in_app", 4194304),
        LOGIC_CAM_MF_PORTRAIT_IN_APP("logic_cam_mf_portrait_in_app", 4194304),
        LOGIC_CAM_PORTRAIT_IN_HAL("logic_cam_portrait_in_hal", 5242880),
        SINGLE_CAM_PORTRAIT("single_cam_portrait", 6291456),
        SINGLE_CAM_MF_PORTRAIT("single_cam_mf_portrait", 6291456),
        VIDEO("video", 7340032),
        TIME_LAPSE("time_lapse", 8388608),
        HYPER_LAPSE("hyper_lapse", android.R.raw.loaderror),
        DIV_TIMELAPSE("single_timelapse", 8388608),
        DIV_HYPERLAPSE("single_hyperlapse", android.R.raw.loaderror),
        ACTION_CAM("action_cam", 19922944),
        SLOW_MOTION("slow_motion", 1),
        PHOTO_INTENT("photo_intent", 10485760),
        PROFESSION("profession", 11534336),
        PANORAMA("panorama", 12582912),
        CINEMA("cinema", 13631488),
        PIP_VIDEO("pip_video", 14680064),
        PIP_PHOTO("pip_photo", 15728640),
        PHOTO_SUPER_RESOLUTION("photo_super_resolution", 16777216),
        NIGHT_VIDEO("night_video", 22020096),
        LOGICAL_CAM_UW_FUSION_IN_APP("logical_cam_uw_fusion_in_app", 20971520),
        RAW_HDR_IN_HAL("raw_hdr_in_hal", 3145728),
        FLASH_SHOT("flash_shot", 23068672),
        VIDEO_MIRROR("video_mirror", 24117248);
        private final int flags;
        private final String key;

        CaptureMode(String key, int flags) {
            this.key = key;
            this.flags = flags;
        }

        public boolean isNotFlashShot() {
            CaptureMode captureMode = FLASH_SHOT;
            return this != captureMode;
        }

        /**
         * Returns true for every constant.
         */
        public boolean isAlwaysSupported() {
            return true;
        }

        /**
         * Only PHOTO can qualify, and only while the feature is present. create also needs the
         * user preference before enabling auto night.
         */
        public boolean supportsAutoNightInHal() {
            return this == PHOTO && FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.AUTO_NIGHT_IN_HAL_SUPPORTED");
        }

        /**
         * Narrower than isVideoFamily: only VIDEO, CINEMA and VIDEO_MIRROR. create uses it to
         * decide whether stabilization is a preference.
         */
        public boolean isVideoMode() {
            return this == VIDEO || this == CINEMA || this == VIDEO_MIRROR;
        }

        public boolean supportsAutoNightInApp() {
            return (this == PHOTO || this == LOGICAL_CAM_UW_FUSION_IN_APP) && FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.ENABLE_AUTO_NIGHT_IN_APP_MAIA");
        }

        /**
         * CINEMA and PROFESSION. In create this gates all the manual white balance, focus, ISO,
         * exposure time and compensation preferences.
         */
        public boolean isCinemaLike() {
            return this == CINEMA || this == PROFESSION;
        }

        public boolean supportsManualAdjust() {
            return (this == PHOTO || this == PHOTO_SUPER_RESOLUTION) && FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.MANUAL_IMAGE_ADJUSTMENT_SUPPORTED");
        }

        /**
         * Only the two in-app logic portrait modes. LOGIC_CAM_PORTRAIT_IN_HAL is excluded, unlike
         * in isPortraitMode.
         */
        public boolean isLogicPortrait() {
            return this == LOGIC_CAM_PORTRAIT_IN_APP || this == LOGIC_CAM_MF_PORTRAIT_IN_APP;
        }

        /**
         * The five portrait modes qualify unless portrait beauty is disabled. PHOTO,
         * LOGICAL_CAM_UW_FUSION_IN_APP and FLASH_SHOT also need face detection and the in-HAL
         * beauty preview feature. All other modes return false.
         */
        public boolean supportsBeauty(FeatureSupport flags) {
            switch (this) {
                case LOGIC_CAM_PORTRAIT_IN_APP:
                case LOGIC_CAM_MF_PORTRAIT_IN_APP:
                case LOGIC_CAM_PORTRAIT_IN_HAL:
                case SINGLE_CAM_PORTRAIT:
                case SINGLE_CAM_MF_PORTRAIT:
                    return !FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_PORTRAIT_BEAUTY");
                case PHOTO:
                case LOGICAL_CAM_UW_FUSION_IN_APP:
                case FLASH_SHOT:
                    return flags.isFaceDetecting() && FeatureFlags.getInstance().hasFeature("com.hmdglobal.feature.camera.BEAUTY_PREVIEW_IN_HAL_SUPPORTED");
                default:
                    return false;
            }
        }

        /**
         * isPortraitMode and isPortraitOrSingleCam test the same five modes. create uses the first
         * for blur and the second for IQ tuning.
         */
        public boolean isPortraitMode() {
            return this == LOGIC_CAM_PORTRAIT_IN_APP || this == LOGIC_CAM_MF_PORTRAIT_IN_APP || this == LOGIC_CAM_PORTRAIT_IN_HAL || this == SINGLE_CAM_PORTRAIT || this == SINGLE_CAM_MF_PORTRAIT;
        }

        public boolean isPortraitOrSingleCam() {
            return this == LOGIC_CAM_PORTRAIT_IN_APP || this == LOGIC_CAM_MF_PORTRAIT_IN_APP || this == LOGIC_CAM_PORTRAIT_IN_HAL || this == SINGLE_CAM_PORTRAIT || this == SINGLE_CAM_MF_PORTRAIT;
        }

        public boolean isNotSlowMotion() {
            return !isSlowMotion();
        }

        public boolean supportsFlashMode() {
            return this == PHOTO || this == MACRO || this == NIGHT_SELFIE_IN_APP || this == PHOTO_SUPER_RESOLUTION || this == NIGHT_IN_APP_ARCSOFT || this == NIGHT_IN_APP_MORPHO || this == NIGHT_IN_APP_SYRONIX_HDR || this == LOGIC_CAM_PORTRAIT_IN_APP || this == LOGIC_CAM_MF_PORTRAIT_IN_APP || this == LOGIC_CAM_PORTRAIT_IN_HAL || this == SINGLE_CAM_PORTRAIT || this == SINGLE_CAM_MF_PORTRAIT || this == LOGICAL_CAM_UW_FUSION_IN_APP || this == PANORAMA || this == CINEMA || this == PROFESSION || this == FLASH_SHOT;
        }

        public boolean supportsHdrMode() {
            return this == PHOTO || this == MACRO || this == NIGHT_SELFIE_IN_APP || this == PHOTO_SUPER_RESOLUTION || this == IQ_DEBUG || this == VIDEO || this == CINEMA || this == NIGHT_IN_HAL || this == NIGHT_IN_APP_MORPHO || this == NIGHT_IN_APP_ARCSOFT || this == NIGHT_IN_APP_SYRONIX_HDR || this == LOGIC_CAM_PORTRAIT_IN_APP || this == LOGIC_CAM_MF_PORTRAIT_IN_APP || this == LOGICAL_CAM_UW_FUSION_IN_APP || this == SINGLE_CAM_PORTRAIT || this == SINGLE_CAM_MF_PORTRAIT || this == PROFESSION || this == FLASH_SHOT || this == VIDEO_MIRROR;
        }

        public String getKey() {
            return this.key;
        }

        public boolean isUwFusion() {
            return this == LOGICAL_CAM_UW_FUSION_IN_APP;
        }

        public int getFlags() {
            return this.flags;
        }

        /**
         * Only the five portrait modes can return true, and then only while portrait scene is not
         * disabled. In create this lets those modes use the persisted HDR preferences.
         */
        public boolean supportsPortraitScene() {
            switch (this) {
                case LOGIC_CAM_PORTRAIT_IN_APP:
                case LOGIC_CAM_MF_PORTRAIT_IN_APP:
                case LOGIC_CAM_PORTRAIT_IN_HAL:
                case SINGLE_CAM_PORTRAIT:
                case SINGLE_CAM_MF_PORTRAIT:
                    return !FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.DISABLE_PORTRAIT_SCENE");
                default:
                    return false;
            }
        }

        public boolean isSyroNixHdr() {
            return this == NIGHT_IN_APP_SYRONIX_HDR;
        }

        public boolean isProfession() {
            return this == PROFESSION;
        }

        public boolean supportsCaptureFrames() {
            return this == PHOTO || this == MACRO ||
                    this == IQ_DEBUG || this == LOGIC_CAM_PORTRAIT_IN_APP || this == LOGIC_CAM_MF_PORTRAIT_IN_APP ||
                    this == LOGIC_CAM_PORTRAIT_IN_HAL || this == SINGLE_CAM_MF_PORTRAIT ||
                    this == PHOTO_SUPER_RESOLUTION ||
                    this == SINGLE_CAM_PORTRAIT || this == LOGICAL_CAM_UW_FUSION_IN_APP || this == FLASH_SHOT;
        }

        public boolean isSlowMotion() {
            return this == SLOW_MOTION;
        }

        /**
         * The broad video group. In create it selects the video flash preference key when flash is
         * available.
         */
        public boolean isVideoFamily() {
            return this == VIDEO || this == CaptureMode.TIME_LAPSE || this == CaptureMode.HYPER_LAPSE
                    || this == CaptureMode.ACTION_CAM || this == DIV_TIMELAPSE || this == DIV_HYPERLAPSE
                    || this == CaptureMode.SLOW_MOTION || this == CINEMA || this == PIP_VIDEO || this == NIGHT_VIDEO || this == VIDEO_MIRROR;
        }

        /**
         * Identical to isSlowMotion.
         */
        public boolean isSlowMotionOnly() {
            return this == SLOW_MOTION;
        }

    }

    /**
     * Inputs for create. Every flag defaults to false and zoomRange to null. The constructor is
     * private, so instances come from Builder, whose static helpers write the fields directly.
     */
    public static class CaptureOptions {
        private Range<Integer> zoomRange;
        private boolean autoPortrait;
        private boolean hdrSupportedFlag;
        private boolean aeLocked;
        private boolean nightSelfie;

        private CaptureOptions() {
        }

        static void setAeLocked(CaptureOptions options, boolean aeLocked) {
            options.aeLocked = aeLocked;
        }

        static void setHdrSupported(CaptureOptions options, boolean hdrSupported) {
            options.hdrSupportedFlag = hdrSupported;
        }

        static void setNightSelfie(CaptureOptions options, boolean nightSelfie) {
            options.nightSelfie = nightSelfie;
        }

        static void setAutoPortrait(CaptureOptions options, boolean autoPortrait) {
            options.autoPortrait = autoPortrait;
        }

        /**
         * Takes a raw Range, so any element type compiles here. The public Builder method
         * restricts it to Range<Integer>.
         */
        static void setZoomRange(CaptureOptions options, Range zoomRange) {
            options.zoomRange = zoomRange;
        }

        public Range<Integer> getZoomRange() {
            return this.zoomRange;
        }

        public boolean isAeLocked() {
            return this.aeLocked;
        }

        public boolean isHdrSupported() {
            return this.hdrSupportedFlag;
        }

        public boolean isNightSelfie() {
            return this.nightSelfie;
        }

        public boolean isAutoPortrait() {
            return this.autoPortrait;
        }

        /**
         * Holds a single CaptureOptions from the start. build returns that same object each time,
         * so setter calls made after build still change options already handed out.
         */
        public static class Builder {
            private CaptureOptions options = new CaptureOptions();

            public CaptureOptions build() {
                return options;
            }

            public Builder setAeLocked(boolean locked) {
                CaptureOptions.setAeLocked(options, locked);
                return this;
            }

            public Builder setHdrSupported(boolean supported) {
                CaptureOptions.setHdrSupported(options, supported);
                return this;
            }

            public Builder setNightSelfie(boolean nightSelfie) {
                CaptureOptions.setNightSelfie(options, nightSelfie);
                return this;
            }

            public Builder setAutoPortrait(boolean autoPortrait) {
                CaptureOptions.setAutoPortrait(options, autoPortrait);
                return this;
            }

            public Builder setZoomRange(Range<Integer> zoomRange) {
                CaptureOptions.setZoomRange(options, zoomRange);
                return this;
            }
        }
    }
}
