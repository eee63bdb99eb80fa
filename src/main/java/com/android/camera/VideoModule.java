/*
 * Runs the video capture mode on top of CaptureModule. It reads the stabilization and night-video
 * settings, picks a capture mode and a video profile, and builds a burst controller whose
 * lifecycle and record callbacks drive the recording UI. A shutter click first checks storage
 * through updateStorageSpaceAndHint; the result reaches onStorageUpdateDone2, which starts the
 * burst with a supplier that builds the recording session in createRecordingSession. The listeners
 * and callbacks here synchronize on the shared destroyed flag and skip UI work once it is set.
 * Toggles from getModeOptions route to handlers that persist settings and then refresh or re-zoom
 * the preview. While recording, firing captureTrigger takes a still through takePicture.
 */
package com.android.camera;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.location.Location;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.util.Pair;
import android.util.Range;
import android.view.View;

import com.android.camera.ui.OverlayView;
import com.android.camera.ui.ViewTransitioner;
import com.android.camera.ui.moresettings.MoreSettingsManager;
import com.android.camera.ui.zoom.ZoomState;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import app.burst.BoolListener;
import app.burst.OzoManager;
import app.burst.RecordListener;
import app.burst.StateListener;
import app.burst.TimestampListener;

import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;
import app.camera.RecordingConfig;

import app.camera.defaults.CameraDefaults;
import app.camera.defaults.SettingsStore;
import app.camera.defaults.TorchSettingsController;

import app.camera.util.CameraUtil;
import app.camera.util.HapticFeedbackHelper;
import app.camera.util.ImageSize;
import app.camera.util.MirrorUtil;
import app.camera.util.VideoUtils;

import camera.burst.BurstLifecycle;
import camera.burst.CaptureCallbacksHolder;
import camera.burst.VideoControllerFactory;

import camera.util.CameraId;

import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;

import app.camera3.AppHolder;
import app.camera3.CameraAppUI;
import app.camera3.CameraContext;
import app.camera3.DialogManager;
import app.camera3.FeatureFlags;

import app.capture.DefaultSensorInfo;
import app.capture.SensorInfo;

import app.render4.ThreadedPreviewRenderer;

import app.sensor.FeatureSupport;

import logging.Log2;

import trace.Tracer2;
import trace.TraceSession;

import common.Releasable;
import observable.Setting;
import common.ValueHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Subclasses can change behaviour through the overridable hooks isMirrorEnabled, isAudioEnabled,
 * getPreviewConfig, getRecordingMode, createModeConfig and createVideoUi.
 */
public class VideoModule extends CaptureModule {
    /**
     * Assigned in createPreviewSize. Its frame width and height size the YUV capture output, the
     * recording session image size and the frame stats. While it is null, createRecordingSession
     * returns null.
     */
    protected CamcorderProfile camcorderProfile;
    /**
     * Frame rate taken from the resolution manager's profile pair, and forced to 0 in action-cam
     * mode. It is compared against the EIS fps limit, and a positive value becomes a fixed range
     * in createCaptureSetting.
     */
    protected int captureRate;
    /**
     * Stays null until createCaptureSetting assigns the setting's flash mode.
     * createRecordingSession, applyTorch and the torch controller read it, so a capture setting
     * must exist before recording.
     */
    protected Setting<CameraControl.PhotoRequest.FlashMode> flashMode = null;
    protected VideoModuleUi videoUi;
    /**
     * Shared with VideoModuleUi and handed to the burst config as its enabled flag;
     * onBurstStarting writes false into it.
     */
    protected ValueHolder<Boolean> recordingState = new ValueHolder<>();
    /**
     * Shared with VideoModuleUi. Between onFrameReady and onBurstStopping, a listener on it calls
     * takePicture on the scheduler.
     */
    protected ValueHolder<Void> captureTrigger = new ValueHolder<>();
    private final Log2.LogTag logTag = new Log2.LogTag("VideoCaptureModule");
    /**
     * Registration of the flash-mode listener made by createRecordingSession; onBurstStopping
     * closes it and clears it.
     */
    private Releasable recordingToken;
    /**
     * Holds the renderer made by createPreviewSurface and is passed to the burst config as its
     * session provider. runBeforeCameraClosed closes the renderer and empties this holder.
     */
    private ValueHolder<SecondaryPreview> burstRequest = new ValueHolder<>();
    /**
     * Set in the constructor from a feature flag plus a setting, and later by setNightVideo. It
     * selects NIGHT_VIDEO in createCaptureSetting and enables the threaded preview renderer and
     * multi-camera support.
     */
    private boolean nightVideoEnabled = false;

    /**
     * True when the super-EIS choice maps to action cam. Action cam forces the wide lens, uses the
     * default video profile with capture rate 0, turns off zoom support and hides the pause button
     * and zoom view while recording.
     */
    private boolean actionCam = false;
    /**
     * Last stabilization toggle value, where 0 means off. onSuperEisClick uses it to ignore
     * repeated selections, and loadStabilizationPrefs reloads it.
     */
    private int stabilizationMode = 0;
    /**
     * Recorder status callbacks. Changes in the near-limit state are ignored, and recording text
     * is forwarded to the UI unless the module is destroyed.
     */
    private StateListener infoListener = new StateListener() {
        @Override
        public void onNearLimitChanged(boolean nearLimit) {

        }

        @Override
        public void onRecordingTextChanged(String text) {
            // Checking destroyed under its own monitor keeps this check in step with the code that
            // sets the flag, so no text is pushed into a module that is being torn down.
            synchronized (VideoModule.this.destroyed) {
                if (VideoModule.this.destroyed.get()) {
                    return;
                }
            }
            videoUi.setRecordingText(text);
        }
    };
    /**
     * Mirrors the burst effect availability onto the recording indicator.
     */
    private BoolListener stateListener = new BoolListener() {
        @Override
        public void onEffectStateChanged(boolean available) {
            synchronized (VideoModule.this.destroyed) {
                if (VideoModule.this.destroyed.get()) {
                    return;
                }
            }
            videoUi.setIndicatorVisible(available);
        }
    };
    /**
     * Receives JPEG bytes from still captures that takePicture started, and passes them to the
     * context's frame consumer on the scheduler. When the scheduler is null the data is dropped.
     */
    private final CameraControl.FrameDataListener jpegCallback = new CameraControl.FrameDataListener() {

        @Override
        public void onFrameData(final byte[] data) {
            synchronized (VideoModule.this.destroyed) {
                if (VideoModule.this.destroyed.get()) {
                    return;
                }
            }
            if (VideoModule.this.scheduler != null) {
                VideoModule.this.scheduler.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The module can be destroyed between posting and running, so the flag is
                        // checked again on the worker thread.
                        synchronized (VideoModule.this.destroyed) {
                            if (VideoModule.this.destroyed.get()) {
                                return;
                            }
                        }
                        VideoModule.this.cameraContext.getFrameConsumer().accept(data);
                    }
                });
            }
        }
    };

    /**
     * Night video starts enabled only when both the HAL feature flag and the stored night-video
     * setting are on. Loading the stabilization prefs then sets stabilizationMode and copies the
     * EIS preference into the super-EIS key.
     */
    public VideoModule(CameraContext context, int id) {
        super(context, id);
        if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.NIGHT_VIDEO_IN_HAL_SUPPORTED")
                        && CameraDefaults.isVideoNightEnabled(cameraContext.getSettingsStore())) {
            nightVideoEnabled = true;
        } else {
            nightVideoEnabled = false;
        }
        loadStabilizationPrefs(cameraContext.getSettingsStore());
    }

    /**
     * Toggle index 1 means on and any other index means off. This handler only shows a toast; the
     * stored wind-noise setting is read separately by createRecordingSession.
     */
    private void onWindNoiseSelectedInternal(int newValue) {
        boolean enabled = (newValue == 1);
        showWindNoiseToast(enabled);
    }

    /**
     * Toggle index 1 enables EIS; any other value disables it.
     */
    private void onEisSelectedInternal(int newValue) {
        boolean enabled = (newValue == 1);
        setEisEnabled(enabled);
    }

    /**
     * Toggle index 1 enables night video; any other value disables it.
     */
    private void onNightVideoSelectedInternal(int newValue) {
        boolean enabled = (newValue == 1);
        setNightVideo(enabled);
    }

    /**
     * Adapter used as the lazy session supplier passed to startBurst. It may return null when
     * there is no controller or no profile.
     */
    private CameraActivity2 createSessionAt(final long availableBytes,
                                  final DialogManager.DialogState dialogState) {
        return createRecordingSession(availableBytes, dialogState);
    }

    /**
     * Continuation of onShutterButtonClick once free storage is known. Every branch ends by
     * stopping the trace session that the click opened. The free byte count is passed on and later
     * becomes the recording's maximum file size.
     */
    private void onStorageUpdateDone2(TraceSession trace,
                                      final DialogManager.DialogState dialogState,
                                      CameraControl.CameraFacing cameraFacing,
                                      SensorInfo sensorInfo,
                                      final long availableBytes) {
        trace.mark("updateStorageSpaceAndHint done");

        // Below the low storage limit, recording is not started.
        if (availableBytes - 50000000L < 0) {
            Log2.warn(logTag, "onStorageUpdateDone() - low storage, bytes: " + availableBytes);
        } else if (isBurstAvailable()) {
            trace.restartTimer();
            // The more-settings top panel is closed before recording begins, and the step is
            // skipped when the app UI has no manager.
            MoreSettingsManager moreSettingsManager = cameraContext.getAppUi().getMoreSettingsManager();
            if (moreSettingsManager != null) {
                moreSettingsManager.onTopPanelClose();
                trace.mark("moreSettingsManager swipeClose done");
            }

            trace.restartTimer();
            // The session is not built here. The controller calls the supplier, which reuses the
            // byte count and dialog state captured at click time, and the burst gets the sensor's
            // rotation degrees.
            burstController.startBurst(() -> createSessionAt(availableBytes, dialogState), dialogState, cameraFacing,
                    sensorInfo.getSensorData().getDegrees());
            trace.mark("startBurst done");
        } else {
            Log2.warn(logTag, "onStorageUpdateDone() - burst is not usable.");
        }
        trace.stop();
    }

    /**
     * Persists the EIS choice into the super-EIS key, shows the toast, then decides whether to
     * refresh the preview. Turning EIS off always refreshes. Turning it on refreshes only when
     * checkEisFpsLimit reports it did not rewrite the video quality index.
     */
    private void setEisEnabled(boolean enabled) {
        if (this.destroyed.get()) {
            return;
        }

        SettingsStore settingsStore = cameraContext.getSettingsStore();
        if (settingsStore != null) {
            settingsStore.set("default_scope", "pref_action_super_eis_key", enabled);
        }

        int stringID = R.string.video_stabilization_on;
        // The last argument is 2 when enabling and 0 when disabling; the same string resource is
        // used in both cases.
        ToastHelper.showForDuration(stringID, ToastHelper.ToastPosition.TOP_HIGHLIGHT,
                        enabled ? 2 : 0);

        boolean needStartCamera = true;
        if (enabled) {
            needStartCamera = !checkEisFpsLimit(settingsStore);
        }
        Log2.info(logTag, "onEISClick: needStartCamera = " + needStartCamera);
        if (needStartCamera) {
            refreshPreviewState();
        }
    }

    /**
     * The flag is read again when the preview state refreshes, so the new capture mode and preview
     * surface take effect on rebuild.
     */
    private void setNightVideo(boolean enabled) {
        nightVideoEnabled = enabled;
        refreshPreviewState();
    }

    /**
     * Handles the stabilization toggle on back cameras with action-cam support. Reselecting the
     * current value does nothing. Any nonzero value is stored as stabilization on, and
     * CameraDefaults decides whether that value means action cam.
     */
    private void onSuperEisClick(int newValue) {
        if (this.destroyed.get()) {
            return;
        }

        if (stabilizationMode == newValue) {
            return;
        }
        stabilizationMode = newValue;

        SettingsStore settingsStore = cameraContext.getSettingsStore();
        if (settingsStore != null) {
            settingsStore.set("default_scope", "pref_video_stabilization_key",
                            newValue != 0);
        }

        int stringID = R.string.ultra_video_stabilization_on;
        boolean preActionCam = actionCam;
        actionCam = CameraDefaults.isEisSuperOn(newValue, cameraContext.getAndroidContext());
        if (actionCam) {
            // Entering action cam switches to the wide lens when needed. If the characteristics
            // update fails, the camera is marked unavailable.
            if (lensType != CameraControl.LensType.WIDE) {
                lensType = CameraControl.LensType.WIDE;
                cameraUnavailable = !updateCameraCharacteristics();
            }
            ToastHelper.showForDuration(stringID, ToastHelper.ToastPosition.TOP_HIGHLIGHT, 2);
        } else {
            // Leaving action cam returns to the default lens, but only when action cam had been
            // on, so plain EIS changes keep the user's lens.
            if (preActionCam) {
                lensType = CameraControl.LensType.DEFAULT;
                cameraUnavailable = !updateCameraCharacteristics();
            }
            if (newValue != 0) {
                stringID = R.string.video_stabilization_on;
                ToastHelper.showForDuration(stringID, ToastHelper.ToastPosition.TOP_HIGHLIGHT, 2);
            } else {
                // When stabilization is turned off, the toast names the mode that was active
                // before, ultra when action cam was on.
                stringID = preActionCam ? R.string.ultra_video_stabilization_on : R.string.video_stabilization_on;
                ToastHelper.showForDuration(stringID, ToastHelper.ToastPosition.TOP_HIGHLIGHT, 0);
            }
        }
        // A nonzero value runs the fps check, and if that check rewrote the quality index, the
        // restart below is skipped.
        boolean needStartCamera = true;
        if (newValue != 0) {
            needStartCamera = !checkEisFpsLimit(settingsStore);
        }
        Log2.info(logTag, "onSuperEISClick: needStartCamera = " + needStartCamera);
        if (needStartCamera) {
            // On the wide lens the change is applied by resetting zoom to 1.0 instead of
            // refreshing the preview state.
            if (lensType == CameraControl.LensType.WIDE) {
                applyZoom(1.0f);
            } else {
                refreshPreviewState();
            }
        }
    }

    /**
     * Enabled shows the highlighted top toast and disabled the plain top toast, both with duration
     * argument 2.
     */
    private void showWindNoiseToast(boolean enabled) {
        int stringID = enabled ? R.string.wind_on : R.string.wind_off;
        ToastHelper.ToastPosition position = enabled ? ToastHelper.ToastPosition.TOP_HIGHLIGHT
                : ToastHelper.ToastPosition.TOP;
        ToastHelper.showForDuration(stringID, position, 2);
    }

    /**
     * Always clears actionCam, so after a reload (constructor, reset UI, disableEisIfNeeded)
     * action cam stays off until the super-EIS toggle is used again. With null prefs,
     * stabilizationMode keeps its old value. The converted boolean string is parsed as an int, so
     * it must be numeric.
     */
    private void loadStabilizationPrefs(SettingsStore prefs) {
        actionCam = false;

        if (prefs != null) {
            boolean eisEnable = prefs.getBoolean("default_scope", "pref_video_stabilization_key");
            stabilizationMode = Integer.parseInt(SettingsStore.convertBoolean(eisEnable));
            // Keeps the super-EIS key equal to the stabilization key after every load.
            prefs.set("default_scope", "pref_action_super_eis_key", eisEnable);
        }
    }

    /**
     * Takes a still frame while recording, reached through the captureTrigger listener on the
     * scheduler. It returns early when the camera is closed or the heap limit is reached. The JPEG
     * bytes come back through jpegCallback and the capture completion through onImageCaptured.
     */
    private void takePicture() {
        if (cameraControl == null) {
            Log2.notice(logTag, "Not taking picture since Camera is closed.");
            return;
        }
        CaptureLimit resourceState = checkCaptureResources("takePictureNow");
        if (resourceState == CaptureLimit.OVER_HEAP_SIZE) {
            return;
        }

        acquireCpuBoost(3000);
        // The image is mirrored only for the front camera and only when the mirror setting is on.
        final boolean mirror = (cameraFacing == CameraControl.CameraFacing.FRONT)
                && CameraDefaults.isMirrorKeyEnabled(cameraContext.getSettingsStore());
        boolean takePictureExtraParamEnable = FeatureFlags.getInstance().isTakePictureExtraParamEnabled();
        final PhotoCaptureParameters params = new PhotoCaptureParameters.PhotoCaptureParametersBuilder()
                .setLighting(true)
                .setSessionEnabled(SessionMediaManager.isSessionEnabled())
                .setMirror(mirror)
                .setExtraParamsEnabled(takePictureExtraParamEnable)
                .setCallback(this)
                .setZoom(zoomValue)
                .build();
        // The session comes from the inherited createCaptureRequest and is tagged with VIDEO
        // capture mode before the request takes its title and location.
        final CameraActivity2 captureSession = createCaptureRequest(params);
        int orientation = cameraContext.getDialogManager().getState().getDegrees();
        CameraControl.PhotoRequest.CaptureMode captureMode = CameraControl.PhotoRequest.CaptureMode.VIDEO;
        captureSession.setCaptureMode(captureMode);
        final CameraControl.PhotoRequest request = new CameraControl.PhotoRequest(captureSession.getTitle(),
                orientation,
                captureSession.getLocation(),
                cameraContext.getAndroidContext().getExternalCacheDir(),
                cameraContext.getFatalErrorHandler(),
                this,
                jpegCallback,
                zoomValue,
                0.0f,
                captureMode,
                false);
        // The session is handed to saveCapturedImage before the capture is started on
        // cameraControl.
        saveCapturedImage(captureSession, null);
        cameraControl.startCapture(request, captureSession);
    }

    /**
     * Returns true only when it rewrote the stored quality index for the current facing, which
     * tells callers to skip their own restart. Nothing changes when captureRate is at or below the
     * limit. Prefs must be non-null on the branch where the rate exceeds the limit.
     */
    private boolean checkEisFpsLimit(SettingsStore prefs) {
        int eisVideoFpsLimit = cameraConfig.getEisFpsLimit();
        Log2.info(logTag, "checkEISVideoFpsLimit: mCaptureRate = " + captureRate + ", eisVideoFpsLimit = " + eisVideoFpsLimit);

        boolean needStartCamera = false;
        if (captureRate > eisVideoFpsLimit) {
            String videoIndexKey;
            if (cameraFacing == CameraControl.CameraFacing.FRONT) {
                videoIndexKey = "pref_video_quality_index_front_key";
            } else {
                videoIndexKey = "pref_video_quality_index_back_key";
            }
            int currentVideoIndex = prefs.getInteger("default_scope", videoIndexKey);
            int videoQualityArrayId;
            // The candidate list is the FHD one when the legacy id has a profile and the HD one
            // otherwise, each in a variant with or without 60 fps depending on the reported range
            // support.
            if (VideoUtils.hasProfile(cameraId.getLegacyId())) {
                boolean is60fpsSupported = VideoUtils
                        .isFpsRangeSupported(
                                cameraId.getIdString(),
                                VideoUtils.fhdSize,
                                VideoUtils.frameRateRange);
                videoQualityArrayId = is60fpsSupported ? R.array.pref_video_fhd_quality_entryvalues :
                        R.array.pref_video_fhd_quality_entryvalues_without_60fps;
            } else {
                boolean is60fpsSupported = VideoUtils
                        .isFpsRangeSupported(
                                cameraId.getIdString(),
                                VideoUtils.hdSize,
                                VideoUtils.frameRateRange);
                videoQualityArrayId = is60fpsSupported ? R.array.pref_video_hd_quality_entryvalues :
                        R.array.pref_video_hd_quality_entryvalues_without_60fps;
            }
            String[] videoQualities = cameraContext.getAndroidContext().getResources().getStringArray(videoQualityArrayId);
            Log2.info(logTag, "checkEISVideoFpsLimit: videoIndexKey = " + videoIndexKey +
                            ", currentVideoIndex = " + currentVideoIndex + ", videoQualities = " + Arrays.toString(videoQualities));

            // Pick the entry with the highest frame rate that still fits the EIS limit.
            int targetVideoIndex = currentVideoIndex;
            int maxFps = -1;
            // Entries with a colon carry an fps after it, parsed as an int. Entries without a
            // colon win only while no fps entry has matched, and the last such entry wins. Example
            // with limit 30 and entries "a:30", "b:60", "c": index 0 sets maxFps 30; index 1 is
            // over the limit; index 2 is skipped because maxFps is no longer -1; the result is 0.
            for (int i = 0; i < videoQualities.length; i++) {
                if (videoQualities[i].contains(":")) {
                    String[] idx = videoQualities[i].split(":");
                    int fps = Integer.parseInt(idx[1]);
                    if (fps <= eisVideoFpsLimit && fps > maxFps) {
                        maxFps = fps;
                        targetVideoIndex = i;
                    }
                } else {
                    if (maxFps == -1) {
                        targetVideoIndex = i;
                    }
                }
            }
            Log2.info(logTag, "checkEISVideoFpsLimit: currentVideoIndex = " + currentVideoIndex +
                            ", selectedVideoIndex = " + targetVideoIndex + ", maxAllowFps = " + maxFps);

            // The index is written only when it differs, so a quality that already fits leaves
            // prefs untouched and returns false.
            if (targetVideoIndex != currentVideoIndex) {
                prefs.set("default_scope", videoIndexKey, targetVideoIndex);
                Log2.info(logTag, "checkEISVideoFpsLimit: set " + videoIndexKey + " to " + targetVideoIndex);
                needStartCamera = true;
            }
        }
        return needStartCamera;
    }

    /**
     * Called lazily by the burst controller through createSessionAt. It returns null when there is
     * no controller or no profile. Otherwise it builds the recording config, registers
     * savedListener, creates and starts the video session with a rotated preview thumbnail,
     * records frame stats, and attaches a flash-mode listener whose token onBurstStopping closes.
     */
    private CameraActivity2 createRecordingSession(long reservedStorageBytes,
                                            DialogManager.DialogState dialogState) {
        if (burstController == null) {
            return null;
        }
        long timestamp = getCurrentTimeMillis();
        CamcorderProfile profile = camcorderProfile;
        if (profile == null) {
            return null;
        }
        Location location = cameraContext.getLocationProvider().getLocation();
        String title = VideoUtils.formatFileName(cameraContext.getAndroidContext(), timestamp);
        // The audio setting defaults to true, and the isAudioEnabled hook can turn audio off on
        // top of it.
        boolean audioRecordEnabled = cameraContext.getSettingsStore().getBoolean("default_scope",
                        "pref_ozo_audio_key", true);
        // This is the same front-camera mirror condition used in createCaptureSetting; it is
        // passed to setLocationEnabled and also decides below whether the thumbnail is flipped.
        boolean positionDataEnabled = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.VIDEO_RECORD_MIRROR_SUPPORTED")
                && (cameraFacing == CameraControl.CameraFacing.FRONT)
                && cameraContext.getSettingsStore().getBoolean("default_scope",
                                "pref_camera_mirror_key", true)
                && isMirrorEnabled();

        boolean windNoiseEnabled = CameraDefaults.isWindNoiseEnabled(cameraContext.getSettingsStore())
                && OzoManager.getInstance(cameraContext.getAndroidContext()).isWnrEnabled();
        // The max file size comes from the storage byte count measured before the burst started.
        RecordingConfig config = new RecordingConfig.Builder()
                .setProfile(profile)
                .setMaxFileSize(reservedStorageBytes)
                .setAudioEnabled(audioRecordEnabled && isAudioEnabled())
                .setLocationEnabled(positionDataEnabled)
                .setVideoEnabled(windNoiseEnabled)
                .build();

        // savedListener is registered on the session manager on every call, before the session is
        // created.
        getServices().getCaptureSessionManager().addListener(savedListener);
        CameraActivity2 session = getServices().getCaptureSessionManager().createVideoSession(
                title, timestamp, location, config);
        session.setCaptureMode(getRecordingMode());

        Bitmap previewThumb = cameraContext.getAppUi().getPreviewBitmap();
        Bitmap preview = null;
        // A missing or zero-sized preview bitmap skips the thumbnail, so the session starts with a
        // null preview.
        if (previewThumb != null && previewThumb.getWidth() > 0 && previewThumb.getHeight() > 0) {
            // For the front camera, the thumbnail is flipped when the recording itself is not
            // mirrored, and then rotated by the device degrees.
            if (this.cameraFacing == CameraControl.CameraFacing.FRONT && !positionDataEnabled) {
                previewThumb = MirrorUtil.mirrorBitmap(previewThumb, dialogState.getDegrees());
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(dialogState.getDegrees());
            preview = Bitmap.createBitmap(previewThumb, 0, 0, previewThumb.getWidth(), previewThumb.getHeight(), matrix, true);
        }

        session.startSessionWithBitmap(null, new ImageSize(profile.videoFrameWidth, profile.videoFrameHeight), preview);
        session.getFrameStats().setRecordConfig(this.lensType, (this.cameraFacing == CameraControl.CameraFacing.FRONT), zoomValue, this.camcorderProfile.videoFrameWidth, this.camcorderProfile.videoFrameHeight, this.captureRate, this.flashMode.get().toString(), CameraDefaults.isGridLinesEnabled(this.cameraContext.getSettingsStore()), windNoiseEnabled);

        // The listener runs on the scheduler for each flash-mode change during this session; it is
        // removed in onBurstStopping.
        recordingToken = flashMode.addListener(() -> {
            applyTorch(session);
        }, scheduler);

        return session;
    }

    /**
     * Turns the stored stabilization setting off when the current capture rate exceeds the EIS fps
     * limit, then reloads prefs. The reload copies false into the super-EIS key, sets
     * stabilizationMode to 0 and clears actionCam. Example: rate 60 with limit 30 disables it;
     * rate 30 with limit 30 keeps it.
     */
    private void disableEisIfNeeded() {
        SettingsStore prefs = cameraContext.getSettingsStore();
        if (prefs.getBoolean("default_scope", "pref_video_stabilization_key")) {
            int eisVideoFpsLimit = cameraConfig.getEisFpsLimit();
            Log2.info(logTag, "disableEISIfNeed: mCaptureRate = " + captureRate + ", eisVideoFpsLimit = " + eisVideoFpsLimit);

            if (captureRate > eisVideoFpsLimit) {
                prefs.set("default_scope", "pref_video_stabilization_key", false);
                Log2.info(logTag, "disableEISIfNeed: set KEY_VIDEO_STABILIZATION to " + false);

                loadStabilizationPrefs(prefs);
            }
        }
    }

    /**
     * Acts only when the flash mode's string form is "TORCH", in which case that string is written
     * into the session's frame stats.
     */
    private void applyTorch(CameraActivity2 session) {
        if (this.flashMode.get().toString().equals("TORCH")) {
            session.getFrameStats().setOutputPath(this.flashMode.get().toString());
        }
    }

    /**
     * Reacts only to taps on the disabled torch button. The flash-disabled toast is shown when the
     * flash controller reports its sensor active; otherwise the overheat toast is shown.
     */
    private void onTorchClick(ButtonManager.ClickPolicy policy) {
        if (policy == ButtonManager.ClickPolicy.CLICK_WHEN_DISABLED) {
            if (this.flashController != null && this.flashController.isSensorActive()) {
                OverheatLock.showFlashDisabledToast();
            } else {
                ToastHelper.showForDuration(R.string.msg_device_overheat_toast, ToastHelper.ToastPosition.TOP, 2);
            }
        }
    }

    /**
     * True when super slow motion is flagged on or night video is enabled.
     */
    @Override
    protected boolean isMultiCameraSupported() {
        return FeatureFlags.getInstance().isSuperSlowMotionEnabled() || nightVideoEnabled;
    }

    /**
     * A new object is returned on each call, and its answers read the module's current fields at
     * call time. isAvailable drives torch enablement and isBusy drives the camera-switch toggle in
     * getModeOptions; the remaining queries return fixed values.
     */
    @Override
    public FeatureSupport getFeatureSupport() {
        return new FeatureSupport() {
            @Override
            public boolean isAvailable() {
                // True only for a back camera with flash.
                return cameraConfig.hasFlash() && (cameraFacing == CameraControl.CameraFacing.BACK);
            }

            @Override
            public boolean isBusy() {
                // True when any front-facing camera exists.
                return cameraInfo.hasCameraFacing(CameraControl.CameraFacing.FRONT);
            }

            @Override
            public boolean supportsMode(CameraControl.LensType lensType) {
                // A lens mode counts as supported when the camera info can find a camera of that
                // lens type; getZoomState uses this for the wide button.
                return cameraInfo.findCameraByLensType(lensType) != null;
            }

            @Override
            public boolean isZoomSupported() {
                return false;
            }

            @Override
            public boolean isPanorama() {
                return false;
            }

            @Override
            public boolean isFaceDetecting() {
                return false;
            }

            @Override
            public boolean isSlowMotion() {
                return false;
            }

            @Override
            public boolean isTimeLapse() {
                return false;
            }

            @Override
            public List<CameraControl.PhotoRequest.NightScene> getSupportedSizes() {
                return new ArrayList<>();
            }

            @Override
            public boolean isFlashSupported() {
                return false;
            }

            @Override
            public boolean isSceneMode() {
                return false;
            }
        };
    }

    /**
     * createModeConfig runs once here, so the record callbacks below use the action-cam, facing
     * and lens state as of controller creation. The recording config at the end wires the shared
     * holders and listeners into the controller.
     */
    @Override
    protected CaptureCallbacksHolder createBurstController(OneCameraCaptureSetting setting) {
        ModeConfig modeConfig = createModeConfig();
        CaptureCallbacksHolder controller = VideoControllerFactory
                .create(cameraContext, setting, new BurstLifecycle() {
                    @Override
                    public void onStart() {
                        // The dialog manager's orientation stays locked from burst start to
                        // finish, so UI rotation does not change during a recording.
                        VideoModule.this.cameraContext.getDialogManager().lockOrientation();
                    }

                    @Override
                    public void onFinish() {
                        VideoModule.this.cameraContext.getDialogManager().unlockOrientation();
                    }
                }, new RecordListener() {
                    // Per-recording resources: torch controller and snapshot trigger from
                    // onFrameReady, the volume muter from onBurstStarting, and the wake-lock
                    // handle that is replaced at start and stop and released in onBurstStopped.
                    private TorchSettingsController torchController;
                    private VolumeMuteController volumeMuter;
                    private Releasable sessionHandle;
                    private Releasable captureTriggerHandle;

                    private void triggerTakePicture() {
                        VideoModule.this.takePicture();
                    }

                    @Override
                    public void onRecordPaused(boolean paused) {
                        Log2.info(logTag, "onRecordingPaused() - paused:" + paused);
                        synchronized (destroyed) {
                            if (destroyed.get()) {
                                return;
                            }
                        }
                        videoUi.setRecordingState(paused);
                    }

                    // Runs before frames arrive. It plays the record sound, mutes volume, clears
                    // the shared recording flag and blocks the shutter, thumbnail and swipe, then
                    // takes a wake lock. A nonzero startHint sets the shutter icon and preview
                    // flag now; with the default 0, onFrameReady sets the flag instead.
                    @Override
                    public void onBurstStarting() {
                        Log2.info(logTag, "onRecordingStarting");

                        if (cameraContext.isSoundEnabled()) {
                            cameraContext.getSoundPlayer().playSound(R.raw.video_record, 0.6f);
                        }
                        volumeMuter = new VolumeMuteController(cameraContext.getAndroidContext());
                        volumeMuter.startMuting();
                        recordingState.update(false);
                        videoUi.setRecordingState(false);
                        videoUi.setIndicatorVisible(false);
                        cameraContext.getAppUi().setShutterButtonEnabled(false, false);
                        cameraContext.getAppUi().setThumbnailClickable(false);
                        cameraContext.getAppUi().setSwipeEnabled(false);
                        // Any handle left from an earlier recording is closed first, so only one
                        // wake lock is held.
                        if (sessionHandle != null) {
                            sessionHandle.close();
                            sessionHandle = null;
                        }
                        sessionHandle = cameraContext.acquireWakeLock();
                        if (modeConfig.startHint != 0) {
                            cameraContext.getAppUi()
                                    .setShutterIcon(modeConfig.startHint);

                            cameraContext.getAppUi().setCapturePreviewFlag(true);
                        }
                    }

                    @Override
                    public void setPaused(boolean paused) {

                    }

                    @Override
                    public void onPauseRequested(boolean paused) {
                        Log2.info(logTag, "onRecordingPausing() - pausing:" + paused);
                    }

                    // Marks recording active and shows the recording views with a transition.
                    // Pause, snapshot and zoom visibility follow the mode config snapshot. From
                    // here, captureTrigger fires stills and a torch controller follows the flash
                    // setting.
                    @Override
                    public void onFrameReady(int quality, boolean paused) {
                        Log2.info(logTag, "onRecordingStarted");
                        if (modeConfig.startHint == 0) {
                            cameraContext.getAppUi().setCapturePreviewFlag(true);
                        }

                        cameraContext.setVideoRecording(true);
                        cameraContext.notifyCaptureStateChanged(true);
                        videoUi.onOrientationChanged(quality, false);
                        videoUi.setPauseButtonVisible(modeConfig.normalMode);
                        videoUi.setSnapButtonVisible(modeConfig.showHint);
                        videoUi.setZoomViewVisible(modeConfig.allowTouchFocus);
                        videoUi.onAudioLevelChanged(flashController.getOrientation());
                        videoUi.setRecordingViewsVisibleWithTransition(true,
                                        cameraContext.getAppUi().getTransitionerFor(true));
                        cameraContext.getAppUi().enterRecordMode();

                        captureTriggerHandle = captureTrigger.addListener(() -> triggerTakePicture(), scheduler);
                        torchController = new TorchSettingsController(cameraContext, flashMode, true, scheduler);
                    }

                    // Undoes the start: unmutes, clears the recording state, releases the wake
                    // lock and plays the record sound. The recording views are hidden and the UI
                    // reset only while the module is not destroyed. The torch controller is closed
                    // and cleared, so a later recording creates a fresh one.
                    @Override
                    public void onBurstStopped() {
                        Log2.info(logTag, "onRecordingStopped");

                        if (volumeMuter != null) {
                            volumeMuter.stopMuting();
                        }

                        cameraContext.setVideoRecording(false);
                        cameraContext.notifyCaptureStateChanged(true);
                        cameraContext.getAppUi().onItemSelected(displayRotation, false);
                        cameraContext.getAppUi().setThumbnailClickable(true);
                        if (sessionHandle != null) {
                            sessionHandle.close();
                            sessionHandle = null;
                        }
                        synchronized (destroyed) {
                            if (!destroyed.get()) {
                                ViewTransitioner transitioner = cameraContext
                                                .getAppUi().getTransitionerFor(false);
                                if (transitioner != null) {
                                    videoUi.onOverlayVisibilityChanged(false);
                                    videoUi.setRecordingViewsVisibleWithTransition(false, transitioner);
                                    cameraContext.getAppUi().resetToCaptureWithTransition();
                                } else {
                                    // Without a transitioner the idle controls are shown without animation.
                                    videoUi.setRecordingViewsVisibleWithTransition(false, null);
                                    cameraContext.getAppUi().resetToCapture();
                                }
                            }
                        }

                        if (torchController != null) {
                            torchController.close();
                            torchController = null;
                        }

                        if (cameraContext.isSoundEnabled()) {
                            cameraContext.getSoundPlayer().playSound(R.raw.video_record, 0.6f);
                        }
                    }

                    // Blocks the shutter while stopping, applies the stop hint or just clears the
                    // preview flag, and detaches both the snapshot trigger and the flash-mode
                    // listener so nothing reaches the ending session.
                    @Override
                    public void onBurstStopping() {
                        Log2.info(logTag, "onRecordingStopping");
                        videoUi.onOverlayVisibilityChanged(true);
                        cameraContext.getAppUi().setShutterButtonEnabled(false, false);
                        if (modeConfig.stopHint == 0) {
                            cameraContext.getAppUi().setCapturePreviewFlag(false);
                        } else {
                            cameraContext.getAppUi()
                                            .setShutterIcon(modeConfig.stopHint);
                            cameraContext.getAppUi().setCapturePreviewFlag(false);
                        }
                        if (captureTriggerHandle != null) {
                            captureTriggerHandle.close();
                            captureTriggerHandle = null;
                        }
                        if (recordingToken != null) {
                            recordingToken.close();
                            recordingToken = null;
                        }
                        // The new wake lock is acquired before the old one is closed, so the
                        // device keeps a lock through the stop phase without a gap.
                        Releasable old = sessionHandle;
                        sessionHandle = cameraContext.acquireWakeLock();
                        if (old != null) {
                            old.close();
                        }
                    }
                });
        // Connects the controller to the current profile and rate, both status listeners, the
        // shared recording flag and the renderer holder. The timestamp listener comes from
        // getPreviewConfig, which returns null in this class.
        app.burst.RecordingConfig config = new app.burst.RecordingConfig.Builder()
                .setProfile(camcorderProfile)
                .setCaptureRate(captureRate)
                .setStateListener(infoListener)
                .setTimestampListener(getPreviewConfig())
                .setEventSink(stateListener)
                .setEnabledFlag(recordingState)
                .setSessionProvider(burstRequest)
                .build();
        controller.setCallback(config);
        return controller;
    }

    /**
     * Example: back camera, default lens, no action cam gives normalMode and allowTouchFocus both
     * true. A front camera or a non-default lens sets allowTouchFocus false, and action cam sets
     * normalMode false, which hides the pause button. The hints keep their default 0.
     */
    protected ModeConfig createModeConfig() {
        ModeConfig modeConfig = new ModeConfig();
        modeConfig.normalMode = !this.actionCam;
        modeConfig.showHint = true;
        modeConfig.allowTouchFocus = !this.actionCam && !(this.cameraFacing == CameraControl.CameraFacing.FRONT) && (this.lensType == CameraControl.LensType.DEFAULT);
        return modeConfig;
    }


    /**
     * Builds the capture setting with this precedence: action cam, then night video, then front
     * mirror, then plain video. A positive captureRate becomes a fixed range, so 30 gives [30,
     * 30], while 0 in action cam gives null. flashMode is replaced with the new setting's flash
     * setting on every call.
     */
    @Override
    protected OneCameraCaptureSetting createCaptureSetting(CameraId cameraId) {
        String legacyCameraId = SettingsStore.getCameraScope(cameraId.getIdString());
        OneCameraCaptureSetting.CaptureOptions options = new OneCameraCaptureSetting.CaptureOptions.Builder()
                .setZoomRange(captureRate > 0 ? new Range<>(captureRate, captureRate) : null)
                .build();

        boolean mirrorEnabled = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.VIDEO_RECORD_MIRROR_SUPPORTED")
                && cameraFacing == CameraControl.CameraFacing.FRONT
                && cameraContext.getSettingsStore().getBoolean("default_scope",
                                "pref_camera_mirror_key", true)
                && isMirrorEnabled();
        OneCameraCaptureSetting setting = OneCameraCaptureSetting.create(actionCam ? OneCameraCaptureSetting.CaptureMode.ACTION_CAM :
                        nightVideoEnabled ? OneCameraCaptureSetting.CaptureMode.NIGHT_VIDEO :
                mirrorEnabled ? OneCameraCaptureSetting.CaptureMode.VIDEO_MIRROR : OneCameraCaptureSetting.CaptureMode.VIDEO, pictureSize, options, cameraContext.getSettingsStore(), getFeatureSupport(), legacyCameraId, cameraFacing);
        flashMode = setting.getFlashModeSetting();
        return setting;
    }

    /**
     * Hook read both by the capture-setting mirror mode and by the recording session's mirror and
     * thumbnail handling; returns true here.
     */
    protected boolean isMirrorEnabled() {
        return true;
    }

    /** Whether recordings of this mode take sound; the audio setting applies on top. */
    protected boolean isAudioEnabled() {
        return true;
    }

    /**
     * Called when a still capture completes. The quick-exposure signal runs on the scheduler, with
     * destroyed checked again there.
     */
    @Override
    public void onImageCaptured(CameraActivity2 captureSession) {
        synchronized (destroyed) {
            if (destroyed.get()) {
                return;
            }
        }
        Log2.info(logTag, "onQuickExpose: " + captureSession);
        if (this.scheduler != null) {
            this.scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (VideoModule.this.destroyed) {
                        if (VideoModule.this.destroyed.get()) {
                            return;
                        }
                    }
                    VideoModule.this.cameraContext.onQuickExposure();
                }
            });
        }
    }

    @Override
    protected void stopRecordSound() {
        cameraContext.getSoundPlayer().unloadSound(R.raw.video_record);
    }

    /**
     * Returns null unless super slow motion or night video is on. When only night video is on, the
     * renderer is still created, but with rendering disabled, since the enabled flag follows super
     * slow motion. Size and sensor rotation come from the arguments and camera config.
     */
    @Override
    protected SecondaryPreview createPreviewSurface(int w, int h) {
        boolean superSlowEnabled = FeatureFlags.getInstance().isSuperSlowMotionEnabled();
        if (!superSlowEnabled && !nightVideoEnabled) {
            return null;
        }

        ThreadedPreviewRenderer.RenderOptions options = new ThreadedPreviewRenderer.RenderOptions.RenderOptionsBuilder()
                .setSize(w, h)
                .setRotation(cameraConfig.getSensorOrientation())
                .setEnabled(superSlowEnabled).build();

        ThreadedPreviewRenderer previewRenderer = new ThreadedPreviewRenderer(cameraContext, ThreadedPreviewRenderer.RenderMode.NORMAL, options);
        // The renderer is stored so RecorderOptions can provide it and so runBeforeCameraClosed can close
        // it.
        burstRequest.update(previewRenderer);

        return previewRenderer;
    }

    /**
     * Drops the UI reference. Callbacks that reach videoUi depend on the destroyed checks or on
     * running before this point.
     */
    @Override
    protected void releaseModuleResources() {
        this.videoUi = null;
    }

    @Override
    protected ModuleBase createModuleUi(CameraActivity act, View root) {
        return createVideoUi(act, root);
    }

    /**
     * Rebuilds the toggle set on each call. The camera switch, wind noise, EIS and night toggles
     * and the settings button are disabled while a burst runs. Back cameras with the action-cam
     * flag get the super-EIS toggle; other cases get plain EIS. Night video is offered only on
     * back cameras.
     */
    @Override
    public CameraAppUI.ModeOptions2 getModeOptions() {
        FeatureSupport support = getFeatureSupport();
        boolean isBurstRunning = this.isBurstRunning();
        CameraAppUI.ModeOptions2 options = new CameraAppUI.ModeOptions2();
        options.putToggleOption(ButtonManager.ButtonItem.CAMERA,
                new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                        .setEnabled(support.isBusy() && !isBurstRunning)
                        .setIndexListener(this.createCameraSwitchCallback())
                        .build());
        options.putToggleOption(ButtonManager.ButtonItem.TORCH,
                new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                        .setClickListener((policy) -> {
                            onTorchClick(policy);
                        })
                        .setEnabled(support.isAvailable())
                        .build());
        options.putToggleOption(ButtonManager.ButtonItem.VIDEO_WIND_NOISE,
                new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                        .setEnabled(!isBurstRunning &&
                                        OzoManager.getInstance(cameraContext.getAndroidContext()).isWnrEnabled())
                        .setIndexListener((newValue) -> {
                            onWindNoiseSelectedInternal(newValue);
                        })
                        .build());

        if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.VIDEO_STABILIZATION_FEATURE")) {
            // add EIS toggle button
            if (cameraFacing == CameraControl.CameraFacing.BACK
                    && FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.ACTIONCAM_MODE_SUPPORTED")) {
                options.putToggleOption(ButtonManager.ButtonItem.SUPER_EIS,
                        new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                                .setEnabled(!isBurstRunning)
                                .setIndexListener((newValue) -> {
                                    onSuperEisClick(newValue);
                                })
                                .build());
            } else {
                options.putToggleOption(ButtonManager.ButtonItem.EIS,
                        new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                                .setEnabled(!isBurstRunning)
                                .setIndexListener((newValue) -> {
                                    onEisSelectedInternal(newValue);
                                })
                                .build());
            }
        }

        if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.NIGHT_VIDEO_IN_HAL_SUPPORTED")) {
            // add Night Video toggle button
            boolean nightVideoEnable = !isBurstRunning && (cameraFacing == CameraControl.CameraFacing.BACK);
            options.putToggleOption(ButtonManager.ButtonItem.VIDEO_NIGHT,
                    new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                            .setEnabled(nightVideoEnable)
                            .setIndexListener((newValue) -> {
                                onNightVideoSelectedInternal(newValue);
                            })
                            .build());
        }

        options.showGridLines = true;
        options.settingsEnabled = !isBurstRunning;
        options.showModeOptionsFlag = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.ENABLE_WATERMARK_VIDEO_SUPPORTED");
        options.showMoreSettings = isMoreSettingEnabled();
        return options;
    }

    @Override
    public CameraAppUI.ModeUiState getUiState() {
        CameraAppUI.ModeUiState state = new CameraAppUI.ModeUiState();
        state.shutterStyle = 2;
        return state;
    }

    /**
     * Besides returning the YUV output size, this sets camcorderProfile and captureRate as side
     * effects. Action cam uses the default profile with rate 0, and any other mode uses the
     * selected profile and its rate. The rate is then checked against the EIS limit, which may
     * switch stabilization off.
     */
    @Override
    protected ImageSize createPreviewSize(CameraId cameraId) {
        Pair<CamcorderProfile, Integer> pair;
        if (actionCam) {
            pair = cameraContext.getResolutionManager().getDefaultVideoProfile(cameraId, cameraFacing);
        } else {
            pair = cameraContext.getResolutionManager().getVideoProfile(cameraId, cameraFacing);
        }
        camcorderProfile = pair.first;
        captureRate = actionCam ? 0 : pair.second;
        Log2.debug(logTag, "peekPictureSize() - capture rate :" + captureRate + " mIsActionCam:" + actionCam);

        disableEisIfNeeded();

        // Select a picture size for YUV 420.
        List<ImageSize> sizes = this.cameraConfig.getOutputSizes(ImageFormat.YUV_420_888);
        // The optimal YUV_420_888 output size is chosen against the profile's frame width and
        // height.
        ImageSize capSize = CameraUtil.getOptimalSize(sizes,
                this.camcorderProfile.videoFrameWidth, this.camcorderProfile.videoFrameHeight);
        return capSize;
    }

    /**
     * Quality index changes for either facing, or watermark changes, refresh the preview, but only
     * when more settings are enabled.
     */
    @Override
    public void onPreferenceChanged(SettingsStore pref, String key) {
        if (isMoreSettingEnabled() &&
                        (key.equals("pref_video_quality_index_back_key")
                                        || key.equals("pref_video_quality_index_front_key")
                                        || key.equals("pref_water_mark_key"))) {
            refreshPreviewState();
        }
    }

    /**
     * Action cam reports zoom as unsupported but available and skips the lens listeners. Front
     * cameras report unsupported and unavailable. On the back camera, a wide button appears only
     * if a wide lens exists, and the super-resolution button zooms the default lens to 2.0. This
     * requires videoUi to be set.
     */
    @Override
    public ZoomState getZoomState() {
        if (this.actionCam) {
            ZoomState state = new ZoomState();
            state.supported = false;
            state.available = true;
            return state;
        }

        FeatureSupport support = getFeatureSupport();
        ZoomState state = new ZoomState();
        state.supported = (cameraFacing != CameraControl.CameraFacing.FRONT);
        state.available = (cameraFacing == CameraControl.CameraFacing.FRONT) ?
                false : true;
        state.zoomType = ZoomState.ZoomType.fromLensType(lensType);
        if (videoUi.getZoomView() != null) {
            state.zoomListeners.add(videoUi.getZoomView());
        }
        state.wideClickListener = support.supportsMode(CameraControl.LensType.WIDE) ?
                createLensClickListener(CameraControl.LensType.WIDE) : null;
        state.superResClickListener = createLensZoomClickListener(CameraControl.LensType.DEFAULT, 2.0f);
        state.defaultClickListener = createLensClickListener(CameraControl.LensType.DEFAULT);
        return state;
    }

    @Override
    public void onOverlayChanged(OverlayView overlayView) {
    }

    /**
     * Returns false, so capture-state changes do not trigger a restart in this mode.
     */
    @Override
    protected boolean shouldRestartOnCaptureState() {
        return false;
    }

    /**
     * Has a side effect: a running burst is stopped and the module reports itself locked.
     * Otherwise the base class decides.
     */
    @Override
    public boolean isLocked() {
        if (this.isBurstRunning()) {
            burstController.stopBurst();
            return true;
        }
        return super.isLocked();
    }

    /**
     * Stops any running recording and hides its views before the camera closes, then closes the
     * stored preview renderer and empties the holder, so the next createPreviewSurface stores a
     * fresh one.
     */
    @Override
    protected void runBeforeCameraClosed() {
        if (this.isBurstRunning()) {
            burstController.stopBurst();
            if (videoUi != null) {
                videoUi.setRecordingViewsVisible(false);
            }
        }

        SecondaryPreview controller = burstRequest.get();
        if (controller != null) {
            controller.close();

            burstRequest.update(null);
        }
    }

    /**
     * The UI receives the same recordingState and captureTrigger holders that the burst controller
     * and the snapshot listener use.
     */
    protected ModuleBase createVideoUi(CameraActivity activity, View root) {
        this.videoUi = new VideoModuleUi(activity, root, recordingState, captureTrigger);
        return videoUi;
    }

    protected TimestampListener getPreviewConfig() {
        return null;
    }

    protected CameraControl.PhotoRequest.CaptureMode getRecordingMode() {
        return CameraControl.PhotoRequest.CaptureMode.VIDEO;
    }

    /**
     * On reset, stabilization prefs are reloaded before the base update, which also clears
     * actionCam. A null context passes null prefs, leaving stabilizationMode as it was.
     */
    @Override
    protected void updateCameraUi(boolean reset) {
        if (reset) {
            loadStabilizationPrefs(cameraContext != null ? cameraContext.getSettingsStore() : null);
        }
        super.updateCameraUi(reset);
    }

    /**
     * Guards run in order: camera closed, camera unavailable, module not ready, then fast repeat
     * clicks. Each check ends the click silently or with a log. A running burst is stopped;
     * otherwise the orientation, sensor info and facing are captured and the start continues
     * asynchronously in onStorageUpdateDone2. Without a burst controller only an error is logged.
     */
    @Override
    public void onShutterButtonClick() {
        if (isCameraClosed()) {
            return;
        }
        synchronized (cameraAvailable) {
            if (!cameraAvailable.get()) {
                Log2.error(logTag, "ignore onShutterButtonClick since mCameraAvailableState is false");
                return;
            }
        }

        if (!isModuleReady()) {
            Log2.warn(logTag, "ignore onShutterButtonClick since  Module State is not ready.");
            return;
        }

        Log2.info(logTag, "onShutterButtonClick");
        if (ClickUtil.isFastClick()) {
            return;
        }

        if (burstController != null) {
            acquireCpuBoost(3000);
            if (burstController.isRunning()) {
                burstController.stopBurst();
                HapticFeedbackHelper.getInstance().vibrate();
            } else {
                // The trace session is handed to the storage callback, which stops it after the
                // start attempt.
                TraceSession trace = Tracer2.getInstance().startSession("mBurstController.startBurst");
                try {
                    HapticFeedbackHelper.getInstance().vibrate();
                    trace.mark("vibrate done");

                    DialogManager.DialogState dialogState = cameraContext.getDialogManager().getState();
                    trace.mark("deviceOrientation confirmed");

                    SensorInfo sensorInfo = DefaultSensorInfo.create(cameraContext.getDialogManager(), cameraConfig);
                    trace.mark("imageRotationCalculator inited");
                    // Facing is read from the open camera control at click time and passed to
                    // startBurst along with the other click-time values.
                    CameraControl.CameraFacing cameraFacing = cameraControl.getFacing();
                    trace.mark("cameraFacing confirmed");

                    trace.restartTimer();
                    cameraContext.updateStorageSpaceAndHint((long availableBytes) ->
                                    onStorageUpdateDone2(trace, dialogState, cameraFacing, sensorInfo, availableBytes));
                } catch (Exception e) {
                    Log2.logException(logTag, "Cannot start record : ", e);
                }
            }
        } else {
            Log2.error(logTag, "Record fail, mVideoController not initial.");
        }
    }

    /**
     * Recording UI choices snapshotted when the burst controller is created. A startHint or
     * stopHint of 0 means no shutter icon change, and the capture-preview flag then moves at
     * frame-ready and at stopping instead.
     */
    public static class ModeConfig {
        public boolean normalMode;
        public boolean showHint;
        public boolean allowTouchFocus;
        public int startHint = 0;
        public int stopHint = 0;
    }
}
