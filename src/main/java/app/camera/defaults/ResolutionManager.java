/*
 * Resolves still-picture, panorama and video settings for a camera by combining stored
 * preferences, the sizes the camera reports and resource-defined choices. Picture and panorama
 * sizes pass through SizeUtils for exclusion, capping and ratio matching. They are memoized in
 * sizeCache under a key built from the camera id, mode-specific parts and the ratio string, and
 * stay there until clearCache empties it. The video methods share resolveVideoQuality, which turns
 * a stored index into a quality and fps pair, and fall back to CamcorderProfile.QUALITY_HIGH when
 * the device has no profile for that quality.
 */
package app.camera.defaults;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.params.Capability;
import android.media.CamcorderProfile;
import android.util.Pair;
import android.util.Range;
import android.util.SparseArray;

import com.hmdglobal.app.camera.R;

import logging.Log2;
import camera.util.CameraId;
import geometry.Size2;
import app.camera.util.CameraUtil;
import app.camera.util.ImageSize;
import app.camera.util.SettingsUtils;
import app.camera.util.VideoUtils;
import app.camera2.CameraConfig;
import app.camera2.CameraControl.CameraFacing;
import app.camera2.CameraException2;
import app.camera2.CameraInfo;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.FeatureFlags;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Settings related to image resolution and video size/quality.
 */
public class ResolutionManager {

    private static final Log2.LogTag LOG = new Log2.LogTag("ResolutionSettings");

    private final SettingsStore preferences;
    private final CameraInfo capabilities;
    private final Context context;
    /**
     * Maps a composed key to the chosen size: a panorama prefix plus camera id, or camera id,
     * optional capture-mode key, ratio string and optional low-end suffix.
     */
    private final HashMap<String, ImageSize> sizeCache;

    /**
     * Both strings are read through SettingsUtils from the content resolver once, at construction,
     * and hold comma separated WIDTHxHEIGHT entries that resolvePictureSize removes from JPEG
     * sizes, this one for back and the next for front cameras.
     */
    private final String backSizeBlacklist;
    private final String frontSizeBlacklist;

    public ResolutionManager(SettingsStore preferences, CameraInfo capabilities, Context context) {
        this.preferences = preferences;
        this.capabilities = capabilities;
        this.context = context;
        sizeCache = new HashMap<>();
        ContentResolver contentResolver = context.getContentResolver();
        backSizeBlacklist = SettingsUtils.getSettingName(contentResolver);
        frontSizeBlacklist = SettingsUtils.getSettingValue(contentResolver);
    }

    /**
     * get the video quality and fps according to the specified camera
     */
    private HdrSettings.IntPair getVideoQuality(CameraId cameraId, CameraFacing facing) {
        // Same resolution as resolveVideoQuality with 60 fps never preferred, so the stored entry
        // is used as it is.
        return resolveVideoQuality(cameraId, facing, false);
    }

    /**
     * Turns the stored per-facing quality index into an IntPair of CamcorderProfile quality
     * (first) and fps (second). The choices come from a string-array resource picked by two tests:
     * VideoUtils.hasProfile selects the FHD or HD arrays, and support for
     * VideoUtils.frameRateRange at that size selects the array with or without 60 fps entries.
     */
    private HdrSettings.IntPair resolveVideoQuality(CameraId cameraId, CameraFacing facing,
                                                    boolean prefer60Fps) {
        boolean isFront = (facing == CameraFacing.FRONT);
        String settingKey =
                (isFront) ? "pref_video_quality_index_front_key" : "pref_video_quality_index_back_key";
        // Writes the default first, so the getInteger below reads a defined value for a key that
        // was never stored.
        if (!preferences.isSet("default_scope", settingKey)) {
            preferences.setToDefault("default_scope", settingKey);
        }
        boolean supportsFhd = VideoUtils.hasProfile(cameraId.getLegacyId());
        String id = cameraId.getIdString();
        boolean supports60Fps = false;
        int videoQualityEntryValuesId;
        if (supportsFhd) {
            supports60Fps = VideoUtils.isFpsRangeSupported(
                    id, VideoUtils.fhdSize, VideoUtils.frameRateRange);
            videoQualityEntryValuesId = supports60Fps
                    ? R.array.pref_video_fhd_quality_entryvalues
                    : R.array.pref_video_fhd_quality_entryvalues_without_60fps;
        } else {
            supports60Fps = VideoUtils.isFpsRangeSupported(
                    id, VideoUtils.hdSize, VideoUtils.frameRateRange);
            videoQualityEntryValuesId = supports60Fps
                    ? R.array.pref_video_hd_quality_entryvalues
                    : R.array.pref_video_hd_quality_entryvalues_without_60fps;
        }
        String[] videoQualities = context.getResources().getStringArray(videoQualityEntryValuesId);
        Log2.d(LOG, "videoQualities = " + Arrays.toString(videoQualities));
        int videoIndex = preferences.getInteger("default_scope", settingKey);

        // fall back to the last entry when the stored index is out of range
        if (videoIndex < 0 || videoIndex >= videoQualities.length) {
            Log2.d(LOG, "oringinal videoIndex : " + videoIndex);
            // Example: with four entries, a stored index of 7 or -1 becomes 3; the stored
            // preference itself is not rewritten.
            videoIndex = videoQualities.length - 1;
            Log2.d(LOG, "modified videoIndex : " + videoIndex);
        }
        Log2.d(LOG, "videoIndex : " + videoIndex);
        String videoQuality = videoQualities[videoIndex];
        // Only when 60 fps is both wanted and supported, it looks for the entry equal to the
        // current one plus ":60". If no such entry exists, videoQuality stays unchanged, and an
        // entry already containing ":60" is kept as it is.
        if (prefer60Fps && supports60Fps) {
            if (!videoQuality.contains(":60")) {
                Log2.d(LOG, "original videoQuality : " + videoQuality);
                String targetVideoQuality = videoQuality + ":60";
                Log2.d(LOG, "targetVideoQuality : " + targetVideoQuality);
                for (String videoQualityValue : videoQualities) {
                    if (targetVideoQuality.equals(videoQualityValue)) {
                        videoQuality = videoQualityValue;
                        break;
                    }
                }
                Log2.d(LOG, "modified videoQuality : " + videoQuality);
            }
        }

        // The pair's fields are mutable; every caller overwrites them in place.
        HdrSettings.IntPair pair = HdrSettings.parseIntPair(videoQuality);
        // Covers entries that carry 60 fps on a camera without 60 fps support; the resulting 0
        // reaches callers as is, except getHyperlapseProfile, which maps it to 30.
        if (!supports60Fps && pair.second == 60) {
            Log2.e(LOG, "reset fps to 0 due to 60 fps not support.");
            pair.second = 0;
        }
        Log2.i(LOG, "camera : " + cameraId.getIdString() + ", videoQuality : " + videoQuality
                + ", videoIndex : " + videoIndex + ", prefer60Fps : " + prefer60Fps
                + ", isFHDSupported : " + supportsFhd + ", is60FpsSupported : " + supports60Fps
                + ", quality : " + pair.first + ", fps : " + pair.second);
        return pair;
    }

    /**
     * get the corresponding video quality according to the video camera id
     */
    public Pair<CamcorderProfile, Integer> getVideoProfile(CameraId cameraId, CameraFacing facing) {
        // Quality comes from the stored index without the 60 fps preference. An unsupported
        // quality is replaced by QUALITY_HIGH before the profile is fetched, and the fps is
        // returned unchanged, possibly 0.
        HdrSettings.IntPair videoQualityAndFps = getVideoQuality(cameraId, facing);
        if (!CamcorderProfile.hasProfile(cameraId.getLegacyId(), videoQualityAndFps.first)) {
            Log2.w(LOG, "The current video quality is not supported, we changed to QUALITY_HIGH.");
            videoQualityAndFps.first = CamcorderProfile.QUALITY_HIGH;
        }
        Log2.i(LOG, "camera : " + cameraId.getIdString() + ", final quality : " + videoQualityAndFps.first + ", final fps : " + videoQualityAndFps.second);
        return new Pair<>(CamcorderProfile.get(cameraId.getLegacyId(), videoQualityAndFps.first), videoQualityAndFps.second);
    }

    public Pair<CamcorderProfile, Integer> getHyperlapseProfile(CameraId cameraId, CameraFacing facing, boolean prefer60Fps, boolean force30Fps) {
        Log2.d(LOG, "getHyperLapseProfile: prefer60Fps = " + prefer60Fps + ", force30Fps = " + force30Fps);
        // 60 fps is preferred only when it is asked for and not forced down. Example: prefer60Fps
        // true with force30Fps true resolves with false, and the fps is then set to 30 below
        // whatever the stored entry says.
        HdrSettings.IntPair videoQualityAndFps = resolveVideoQuality(cameraId, facing, prefer60Fps && !force30Fps);
        if (!CamcorderProfile.hasProfile(cameraId.getLegacyId(), videoQualityAndFps.first)) {
            Log2.w(LOG, "The current video quality is not supported, we changed to QUALITY_HIGH.");
            videoQualityAndFps.first = CamcorderProfile.QUALITY_HIGH;
        }
        // An fps of 0, including a 60 cleared in resolveVideoQuality, defaults to 30.
        if (videoQualityAndFps.second == 0) {
            videoQualityAndFps.second = 30;
        }

        if (force30Fps) {
            Log2.d(LOG, "FORCE HYPERLAPSE VIDEO FPS TO 30.");
            videoQualityAndFps.second = 30;
        }

        Log2.i(LOG, "camera : " + cameraId.getIdString() + ", final quality : " + videoQualityAndFps.first + ", final fps : " + videoQualityAndFps.second);
        return new Pair<>(CamcorderProfile.get(cameraId.getLegacyId(), videoQualityAndFps.first), videoQualityAndFps.second);
    }

    /**
     * Gets the panorama size for cameraId.
     */
    public ImageSize getPanoramaSize(CameraId cameraId) throws CameraException2 {
        ImageSize resultSize;
        // The panorama prefix keeps this entry apart from the picture-size entries of the same
        // camera.
        String key = "panorama_size_" + cameraId.toString();
        if (sizeCache.containsKey(key)) {
            resultSize = sizeCache.get(key);
            Log2.d(LOG, "Get Panorama size : " + resultSize + " for key : " + key);
        } else {
            String desiredRatioStr = context.getString(R.string.pref_picture_ratio_4x3);

            Size2 desiredRatio = HdrSettings.parseSizePair(desiredRatioStr);
            Log2.d(LOG, "getPanoramaSize desiredAspectRatio : " + desiredRatio);

            CameraConfig cameraConfig = capabilities.getCameraConfig(cameraId);

            ImageSize panoLowModeSize = null;
            // With this flag, YUV sizes wider than 2800 or taller than 2100 are dropped; without
            // it, panoLowModeSize stays null and filterSizesNotLargerThan returns the list
            // unchanged.
            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.PANO_LOW_MODE_SUPPORTED")) {
                panoLowModeSize = new ImageSize(2800, 2100);
            }

            // Takes the largest size within SizeUtils' 0.05 tolerance of 4:3. If no size matches,
            // the first pass of findBestSizeWithLimit leaves the largest size of any ratio, and an
            // empty list yields 0x0.
            resultSize = SizeUtils.findBestSize(desiredRatio,
                    SizeUtils.filterSizesNotLargerThan(cameraConfig.getOutputSizes(ImageFormat.YUV_420_888), panoLowModeSize),
                    false);

            // The result is cached before the checks below, so a 0x0 result stays cached and every
            // later call for this key fails checkState as well.
            sizeCache.put(key, resultSize);
            Log2.d(LOG, "Choose Panorama size : " + resultSize + " for cameraid : "
                    + cameraId
                    + " at AspectRatio : " + desiredRatioStr);
        }

        // checkState rejects the 0x0 that SizeUtils returns when no size qualifies.
        Preconditions.checkNotNull(resultSize);
        Preconditions.checkState(resultSize.getRawWidth() > 0 && resultSize.getRawHeight() > 0);
        return resultSize;
    }

    /**
     * Gets picture size for cameraId and PHOTO.
     */
    public ImageSize getPictureSize(CameraId cameraId, CameraFacing facing) throws CameraException2 {
        return getPictureSizeForMode(cameraId, facing, OneCameraCaptureSetting.CaptureMode.PHOTO);
    }

    /**
     * Gets picture size for cameraId and captureMode.
     */
    public ImageSize getPictureSizeForMode(CameraId cameraId,
                                           CameraFacing facing,
                                           OneCameraCaptureSetting.CaptureMode captureMode)
            throws CameraException2 {
        return resolvePictureSize(cameraId, facing, captureMode, false);
    }

    /*
     * Resolves picture size for cameraId and captureMode.
     *
     * @param enforceLowEndLimit limit the picture area to the low end upper limit of 8388608 pixels.
     */
    public ImageSize resolvePictureSize(CameraId cameraId,
                                        CameraFacing facing,
                                        OneCameraCaptureSetting.CaptureMode captureMode,
                                        boolean enforceLowEndLimit)
            throws CameraException2 {
        /**
         * Blacklist of picture size that should be excluded
         * format: WIDTHxHEIGHT,WIDTHxHEIGHT,...
         */
        String sizeBlackList;

        // Chooses the exclusion list by facing; any other facing uses an empty string.
        if (facing == CameraFacing.BACK) {
            sizeBlackList = backSizeBlacklist;
        } else if (facing == CameraFacing.FRONT) {
            sizeBlackList = frontSizeBlacklist;
        } else {
            sizeBlackList = "";
        }

        Log2.d(LOG, new StringBuilder().append("getPictureSize for captureMode : ").append(captureMode).append(
                        enforceLowEndLimit ? " with low end limit" : "")
                .toString());

        ImageSize resultSize;
        String desiredRatioStr = context.getString(R.string.pref_picture_ratio_default);
        // Portrait, photo-intent and single-camera portrait modes are fixed to the 4:3 resource.
        // PROFESSION switches between the super-resolution and 4:3 resources on
        // pref_pro_high_resolution. Every other mode uses the per-facing stored ratio from
        // getPictureRatio.
        switch (captureMode) {
            case LOGIC_CAM_PORTRAIT_IN_APP:
            case LOGIC_CAM_MF_PORTRAIT_IN_APP:
            case LOGIC_CAM_PORTRAIT_IN_HAL:
                desiredRatioStr = context.getString(R.string.pref_picture_ratio_4x3);
                break;
            case PHOTO_INTENT:
            case SINGLE_CAM_PORTRAIT:
            case SINGLE_CAM_MF_PORTRAIT:
                desiredRatioStr = context.getString(R.string.pref_picture_ratio_4x3);
                break;
            case PROFESSION:
                desiredRatioStr = preferences.getBoolean(
                        "default_scope",
                        "pref_pro_high_resolution") ?
                        context.getString(R.string.pref_picture_ratio_super_resolution) :
                        context.getString(R.string.pref_picture_ratio_4x3);
                break;
            default:
                desiredRatioStr = getPictureRatio(cameraId, facing);
                break;
        }

        String key;
        // Logical-camera modes get their own cache entries through the mode key;
        // LOGICAL_CAM_UW_FUSION_IN_APP is among them here, while its ratio comes from the default
        // branch above.
        switch (captureMode) {
            case LOGIC_CAM_PORTRAIT_IN_APP:
            case LOGIC_CAM_MF_PORTRAIT_IN_APP:
            case LOGICAL_CAM_UW_FUSION_IN_APP:
            case LOGIC_CAM_PORTRAIT_IN_HAL:
                key = cameraId.toString() + "_" + captureMode.getKey();
                break;
            default:
                key = cameraId.toString();
        }

        // Example: camera id C in PHOTO mode with ratio string R gives the key C_R, and with the
        // low-end limit C_R_L, where L is the low-end resource string; a changed stored ratio
        // therefore selects a different entry.
        key = key + "_" + desiredRatioStr;
        if (enforceLowEndLimit) {
            key += "_" + context.getString(R.string.pref_picture_ratio_low_end);
        }

        Log2.d(LOG, "getPictureSize by key : " + key);

        if (sizeCache.containsKey(key)) {
            resultSize = sizeCache.get(key);
            Log2.d(LOG, "Get Picture size : " + resultSize + " for key : " + key);
        } else {
            Size2 desiredRatio = HdrSettings.parseSizePair(desiredRatioStr);
            Log2.d(LOG, "getPictureSize desiredAspectRatio : " + desiredRatio);

            CameraConfig cameraConfig = capabilities.getCameraConfig(cameraId);
            // JPEG sizes minus the facing's exclusion list, matched on the exact string
            // WIDTHxHEIGHT.
            List<ImageSize> imageSizes =
                    SizeUtils.excludeSizes(cameraConfig.getPictureSizes(ImageFormat.JPEG), sizeBlackList);

            switch (captureMode) {
                case LOGIC_CAM_PORTRAIT_IN_APP:
                case LOGIC_CAM_MF_PORTRAIT_IN_APP:
                    // Caps width and height each by the logical camera's picture size limit; a
                    // null limit leaves the list unchanged.
                    imageSizes = SizeUtils.filterSizesNotLargerThan(imageSizes, cameraConfig.getLogicalCameraPictureSizeLimit());
                    break;
                case LOGIC_CAM_PORTRAIT_IN_HAL:
                    SparseArray<Capability> capabilitySparseArray = cameraConfig.getExtendedSceneModeCapabilities();
                    // The list is capped by that capability's max streaming size only when the
                    // extended scene mode capabilities hold an entry at key 1; otherwise all sizes
                    // remain.
                    if (capabilitySparseArray.contains(1)) {
                        Capability capability =
                                capabilitySparseArray.get(1);
                        imageSizes = SizeUtils.filterSizesNotLargerThan(imageSizes,
                                new ImageSize(capability.getMaxStreamingSize()));
                    }
                    break;
                default:
                    break;
            }

            // A super-resolution ratio is not matched against sizes. With the in-app processing
            // flag, or when the camera config reports no super-resolution size, the search runs
            // for the default ratio instead. Otherwise the reported super-resolution size is used
            // directly, and the exclusions and caps above do not apply to it.
            if (SizeUtils.isSameAspectRatio(desiredRatio, SizeUtils.SUPER_RESOLUTION_RATIO)) {
                if (FeatureFlags.getInstance().isEnabled(
                        "com.hmdglobal.feature.camera.PROCESS_PHOTO_SUPER_RES_IN_APP_MAIA")) {
                    // use the size for the default ratio
                    desiredRatio = HdrSettings.parseSizePair(context.getString(R.string.pref_picture_ratio_default));
                    if (!enforceLowEndLimit) {
                        resultSize = SizeUtils.findBestSize(desiredRatio, imageSizes,
                                false);
                    } else {
                        resultSize = SizeUtils.findBestSizeWithLimit(desiredRatio, imageSizes,
                                false, 8388608);
                    }
                } else {
                    resultSize = cameraConfig.getSuperResolutionPictureSizes();
                    if (resultSize == null) {
                        Log2.w(LOG, "getPictureSize can't find super resolution picture size");
                        desiredRatio = HdrSettings.parseSizePair(context.getString(R.string.pref_picture_ratio_default));
                        if (!enforceLowEndLimit) {
                            resultSize = SizeUtils.findBestSize(desiredRatio, imageSizes,
                                    false);
                        } else {
                            resultSize = SizeUtils.findBestSizeWithLimit(desiredRatio, imageSizes,
                                    false, 8388608);
                        }
                    }
                }
            } else {
                boolean ratioTolerance = false;
                // The full-screen ratio is replaced by the display's width and height, and
                // tolerance mode then takes the closest available ratio instead of requiring a
                // match within 0.05.
                if (SizeUtils.isSameAspectRatio(desiredRatio, SizeUtils.FULL_SCREEN_RATIO)) {
                    ImageSize screenSize = CameraUtil.getDefaultDisplaySize();
                    desiredRatio = new Size2(screenSize.getRawWidth(), screenSize.getRawHeight());
                    Log2.d(LOG, "replace desiredAspectRatio for full screen: " + desiredRatio + ", useApproximate = true");
                    ratioTolerance = true;
                }
                // With the low-end limit, sizes whose area exceeds 8388608 pixels are skipped in
                // every pass of findBestSizeWithLimit.
                if (enforceLowEndLimit) {
                    resultSize = SizeUtils.findBestSizeWithLimit(
                            desiredRatio, imageSizes,
                            ratioTolerance, 8388608);
                } else {
                    resultSize = SizeUtils.findBestSize(desiredRatio, imageSizes, ratioTolerance);
                }
            }

            sizeCache.put(key, resultSize);
            Log2.d(LOG, "Choose Picture size : " + resultSize + " for cameraid : "
                    + cameraId
                    + " at AspectRatio : " + desiredRatioStr);
        }

        Preconditions.checkNotNull(resultSize);
        Preconditions.checkState(resultSize.getRawWidth() > 0 && resultSize.getRawHeight() > 0);
        return resultSize;
    }

    public String getPictureRatio(CameraId cameraId, CameraFacing facing) {
        // The key depends on facing only, and cameraId is not used; an unset key reads as the
        // default-ratio resource.
        String key = CameraDefaults.getPictureRatioKey(facing);
        return preferences.getString("default_scope", key, context.getString(R.string.pref_picture_ratio_default));
    }

    /**
     * get the corresponding video profile according to the specified maxFps
     */
    public Pair<CamcorderProfile, Range<Integer>> getVideoProfileForFps(CameraId cameraId, List<Pair<ImageSize, Range<Integer>>> videoSizeAndFpsRanges, int maxFps) {
        // First pass: the highest range upper bound not above maxFps. Example: upper bounds 30, 60
        // and 120 with maxFps 60 give fps 60.
        int fps = 0;
        for (Pair<ImageSize, Range<Integer>> pair : videoSizeAndFpsRanges) {
            if (pair.second.getUpper() > fps && pair.second.getUpper() <= maxFps) {
                fps = pair.second.getUpper();
            }
        }
        Log2.d(LOG, "maxfps = " + fps);

        Range<Integer> targetVideoFpsRange = null;
        ImageSize targetVideoSize = null;
        int selectedQuality = -1;
        // Steps down in multiples of 30 until some quality is selected. Example: fps 60 tries 60
        // and then 30, and fps 50 gives targetFps 1 and tries only 30. Any fps below 30 gives 0,
        // so the loop does not run and selectedQuality stays -1.
        int targetFps = fps / 30;
        while (targetFps > 0 && selectedQuality == -1) {
            int video_fps = targetFps * 30;
            for (Pair<ImageSize, Range<Integer>> pair : videoSizeAndFpsRanges) {
                // once a quality is selected, only larger sizes whose fps range starts no lower are considered
                if (video_fps >= pair.second.getLower() && video_fps <= pair.second.getUpper()
                        && (selectedQuality == -1 || targetVideoFpsRange == null || targetVideoSize == null
                        || pair.second.getLower() >= targetVideoFpsRange.getLower()
                        && pair.first.area() > targetVideoSize.area())) {
                    int quality = VideoUtils.chooseProfile(cameraId, pair.first, video_fps);
                    // Skips qualities without a profile, a -1 result from VideoUtils and any
                    // quality not above the current pick, so the selected quality only ever rises.
                    if (!CamcorderProfile.hasProfile(cameraId.getLegacyId(), quality)
                            || quality == -1 || quality <= selectedQuality) {
                        continue;
                    }
                    targetVideoSize = pair.first;
                    targetVideoFpsRange = pair.second;
                    selectedQuality = quality;
                }
            }
            targetFps--;
        }

        Log2.i(LOG, "camera : " + cameraId.getIdString() + ", selectedQuality : " + selectedQuality
                + ", videoSize = " + (targetVideoSize != null ? targetVideoSize.toString() : null)
                + ", videoFpsRange : " + (targetVideoFpsRange != null
                ? targetVideoFpsRange.toString() : null));

        // The range is the one from the chosen pair, or null if nothing was selected.
        return new Pair<>(CamcorderProfile.get(cameraId.getLegacyId(), selectedQuality), targetVideoFpsRange);
    }

    /**
     * get the corresponding default video profile according to the specified its fps
     */
    public Pair<CamcorderProfile, Integer> getDefaultVideoProfile(CameraId cameraId, CameraFacing facing) {
        // Same resolution and QUALITY_HIGH fallback as getVideoProfile; the log also records the
        // legacy id.
        HdrSettings.IntPair videoQualityAndFps = getVideoQuality(cameraId, facing);
        if (!CamcorderProfile.hasProfile(cameraId.getLegacyId(), videoQualityAndFps.first)) {
            Log2.w(LOG, "The current video quality is not supported, we changed to QUALITY_HIGH.");
            videoQualityAndFps.first = CamcorderProfile.QUALITY_HIGH;
        }
        Log2.i(LOG, "camera : " + cameraId.getIdString() + ", legacyCamera : " + cameraId.getLegacyId() + ", final quality : " + videoQualityAndFps.first + ", final fps : " + videoQualityAndFps.second);
        return new Pair<>(CamcorderProfile.get(cameraId.getLegacyId(), videoQualityAndFps.first), videoQualityAndFps.second);
    }

    /**
     * Return the video profile for the specified quality.
     */
    public Pair<CamcorderProfile, Integer> getVideoProfileByQuality(CameraId cameraId,
                                                                    CameraFacing facing,
                                                                    int videoQuality) {
        // A supported quality is returned with a null fps; otherwise the stored default quality
        // and its fps are used.
        if (CamcorderProfile.hasProfile(cameraId.getLegacyId(), videoQuality)) {
            return new Pair<>(
                    CamcorderProfile.get(cameraId.getLegacyId(), videoQuality),
                    null);
        } else {
            Log2.w(LOG, "The specified video quality is not supported, we changed to default one.");
            return getDefaultVideoProfile(cameraId, facing);
        }
    }

    public void clearCache() {
        // Entries are keyed only by id, mode, ratio and low-end suffix, so a changed camera config
        // behind the same key is picked up only after this call.
        sizeCache.clear();
    }

}
