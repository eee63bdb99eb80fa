/*
 * Runs a cinema-style video recording mode on top of CaptureModule. createPreviewSize parses the
 * chosen resolution entry into a CamcorderProfile and frame rate, and createCaptureSetting builds
 * the capture setting and keeps its flash, focus, exposure-time and ISO settings. A shutter click
 * asks for a storage update, and startRecordingIfStorageAvailable then starts the burst controller
 * with a supplier that builds the recording session. The RecordListener made in
 * createBurstController moves the UI, wake lock, torch and muting in and out of the recording
 * state. The flash and settings listeners added when a session is built are removed again when
 * recording is stopping.
 */
package com.android.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.media.CamcorderProfile;
import android.util.Range;
import android.view.View;

import app.camera3.AppHolder;
import app.camera3.CameraContext;
import app.camera3.DialogManager;
import app.camera3.FeatureFlags;
import app.camera3.CameraAppUI;

import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;

import com.android.camera.ui.OverlayView;
import com.android.camera.ui.zoom.ZoomState;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import common.Releasable;
import observable.Setting;
import common.ValueHolder;

import camera.burst.BurstLifecycle;
import camera.burst.CaptureCallbacksHolder;
import camera.burst.VideoControllerFactory;

import camera.util.CameraId;

import app.sensor.FeatureSupport;

import logging.Log2;

import app.burst.BoolListener;
import app.burst.IntListener;
import app.burst.OzoManager;
import app.burst.RecordListener;
import app.burst.StateListener;

import app.render4.ColorFilterPreviewRenderer;

import app.camera.defaults.CameraDefaults;
import app.camera.defaults.SettingsStore;
import app.camera.defaults.TorchSettingsController;

import app.camera.util.CameraUtil;
import app.camera.util.HapticFeedbackHelper;
import app.camera.util.ImageSize;
import app.camera.util.MirrorUtil;
import app.camera.util.VideoUtils;

import app.camera.CameraActivity2;
import app.camera.RecordingConfig;

import java.util.ArrayList;
import java.util.List;

public class CinemaModule2 extends CaptureModule
        implements CameraControl.IsoListener, CameraControl.ExposureTimeListener {

    /**
     * Rotation handed to the CinemaModule UI when it is created in createModuleUi.
     */
    private static final DialogManager.DialogState INITIAL_ROTATION = DialogManager.DialogState.CLOCKWISE_270;

    private final Log2.LogTag logTag = new Log2.LogTag("CinemaCaptureModule");

    /**
     * Set by createPreviewSize: the profile's width, height and bit rate are overwritten from the
     * chosen resolution entry, and frameRate comes from the same entry.
     */
    protected CamcorderProfile profile;
    protected int frameRate;

    /**
     * UI controller made in createModuleUi and set to null in releaseModuleResources, so callbacks
     * check it for null or check the destroyed flag before use.
     */
    protected CinemaModule controls;

    protected Setting<CameraControl.PhotoRequest.FlashMode> flashMode = null;
    protected Setting<String> focusMode = null;
    protected Setting<String> exposureTimeMode = null;
    protected Releasable sessionHandle = null;
    protected Setting<String> isoMode = null;
    /**
     * Flash-mode listener registered per recording session; onBurstStopping closes it and sets it
     * to null.
     */
    private Releasable pendingTask;
    /**
     * Shared with the burst controller as its enabled flag and with the CinemaModule UI;
     * onBurstStarting sets it to false.
     */
    private final ValueHolder<Boolean> recordingLive = new ValueHolder<>();
    /**
     * Holds the preview renderer from createPreviewSurface; it is read when a recording session is
     * built and cleared in runBeforeCameraClosed.
     */
    private final ValueHolder<SecondaryPreview> previewProviderLive = new ValueHolder<>();
    /**
     * Manual-settings listener tied to one recording session; it is added in
     * createRecordingSession and removed in onBurstStopping.
     */
    private SettingsStore.PreferenceListener settingsListener = null;
    /**
     * Ensures the one-time more-settings refresh in getModeOptions happens only once.
     */
    private boolean moreSettingsShown = false;

    public CinemaModule2(CameraContext context, int index) {
        super(context, index);
    }

    /**
     * Builds and starts one video recording session, or returns null when there is no burst
     * controller or no profile yet. It gathers the location, a timestamp-based file name, the
     * preview filter and the audio and wind settings into a RecordingConfig, starts the session
     * with a rotated preview bitmap, then fills in frame stats. It also registers a flash listener
     * and a manual-settings listener that stay active until recording is stopping.
     */
    private CameraActivity2 createRecordingSession(long bytesAvailable, DialogManager.DialogState rotation) {
        if (burstController == null) {
            return null;
        }

        final long timestamp = getCurrentTimeMillis();

        // Reads the field once into a local, so the null check and the session start use the same
        // profile object.
        CamcorderProfile profileCopy = profile;
        if (profileCopy == null) {
            return null;
        }


        final Location loc = cameraContext.getLocationProvider().getLocation();
        final String filename = VideoUtils.formatFileName(
                cameraContext.getAppContext(), timestamp);

        String filter = null;
        SecondaryPreview providerLive = previewProviderLive.get();
        if (providerLive != null) {
            // previewProviderLive is filled only by createPreviewSurface, which always stores a
            // ColorFilterPreviewRenderer. When no provider is present, the filter stays null.
            filter = ((ColorFilterPreviewRenderer) providerLive).getFilterType();
        } else {
            Log2.w(logTag, "createAndStartVideoCaptureSession() - Can't find preview provider.");
        }

        // Audio recording defaults to on when the preference has never been set.
        boolean recordAudio = cameraContext.getSettingsManager().getBoolean("default_scope",
                "pref_ozo_audio_key", true);

        // Wind flag is true only when both the wind-noise preference and the OzoManager WNR
        // support are on; it goes into the config and the frame stats.
        boolean autoEnableWind = CameraDefaults.isWindNoiseEnabled(cameraContext.getSettingsManager())
                && OzoManager.getInstance(cameraContext.getAppContext()).isWnrEnabled();

        // The filter type is passed to setOutputPath and the available byte count to
        // setMaxFileSize, so the file size limit depends on the storage measured at click time.
        RecordingConfig config = new RecordingConfig.Builder()
                .setProfile(profileCopy)
                .setOutputPath(filter)
                .setMaxFileSize(bytesAvailable)
                .setAudioEnabled(recordAudio)
                .setVideoEnabled(autoEnableWind)
                .build();

        // savedListener is added to the capture session manager each time a session is built here.
        getServices().getCaptureSessionManager().addListener(savedListener);
        final CameraActivity2 session = getServices().getCaptureSessionManager().createVideoSession(filename, timestamp, loc, config);
        Bitmap preview = cameraContext.getCameraAppUi().getPreviewBitmap();
        // An empty or missing preview bitmap gives the session no thumbnail rather than a
        // zero-size bitmap.
        if (preview != null && preview.getWidth() > 0 && preview.getHeight() > 0) {
            if (cameraFacing == CameraControl.CameraFacing.FRONT) {
                // Front-camera previews are mirrored before rotation, so the thumbnail matches the
                // recorded frame orientation.
                preview = MirrorUtil.mirrorBitmap(preview, rotation.getDegrees());
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation.getDegrees());
            // With a rotation matrix, createBitmap returns the rotated bounds; for example, a
            // 1080x1920 preview rotated by 270 degrees becomes 1920x1080.
            preview = Bitmap.createBitmap(preview, 0, 0, preview.getWidth(), preview.getHeight(), matrix, true);
        } else {
            preview = null;
        }
        session.startSessionWithBitmap(null, new ImageSize(profileCopy.videoFrameWidth, profileCopy.videoFrameHeight), preview);
        // flashMode is assigned in createCaptureSetting, which must have run before a recording
        // session is created.
        session.getFrameStats().setRecordConfig(lensType,
                cameraFacing == CameraControl.CameraFacing.FRONT, zoomValue, profile.videoFrameWidth,
                profile.videoFrameHeight, frameRate,
                flashMode.get().toString(),
                CameraDefaults.isGridLinesEnabled(cameraContext.getSettingsManager()),
                autoEnableWind);

        // Whenever the flash setting changes on the scheduler, applyTorchIfNeeded rechecks it for
        // this session.
        pendingTask = flashMode.addListener(() -> applyTorchIfNeeded(session), scheduler);

        // Filter level defaults to -1 when unset, and it is stored together with the log-profile
        // flag and save path in the session's frame stats.
        final int isoLevel = cameraContext.getSettingsManager().getInteger("default_scope", "pref_cinema_filter_level", -1);
        final boolean logProfileOn = cameraContext.getSettingsManager().getBoolean("default_scope", "pref_cinema_h_log");
        final String storagePath = cameraContext.getSettingsManager().getString("default_scope", "pref_camera_savepath_key");
        session.getFrameStats().setIso(isoLevel, logProfileOn, storagePath);

        // Records the current manual values once; the listener registered next refreshes them when
        // any of them change while recording.
        applyManualSettings(session);

        settingsListener = (settings, key) -> onManualSettingChanged(session, settings, key);
        cameraContext.getSettingsManager().addListener(settingsListener);

        return session;
    }

    /**
     * Acts only when the flash mode's string form is "TORCH", and then passes that string to the
     * frame stats' setOutputPath.
     */
    private void applyTorchIfNeeded(CameraActivity2 session) {
        if (flashMode.get().toString().equals("TORCH")) {
            session.getFrameStats().setOutputPath(flashMode.get().toString());
        }
    }

    /**
     * Only the five manual white balance, focus, ISO, exposure time and exposure compensation keys
     * trigger a refresh; every other key is ignored.
     */
    private void onManualSettingChanged(CameraActivity2 session, SettingsStore settings, String key) {
        if (key.equals("pref_manual_white_balance_mode_key")
                || key.equals("pref_manual_focus_mode_key")
                || key.equals("pref_manual_iso_key")
                || key.equals("pref_manual_exposure_time_key")
                || key.equals("pref_manual_exposure_compensation_key")) {
            applyManualSettings(session);
        }
    }

    /**
     * Runs from the exposure-time listener on the scheduler; the destroyed check stops it from
     * touching controls after the module is torn down.
     */
    private void applyExposureTimeMode() {
        synchronized (destroyed) {
            if (destroyed.get()) {
                return;
            }
        }
        controls.updateEvOption(exposureTimeMode.get());
    }

    /**
     * Used as the burst controller's session supplier, so it receives the storage and rotation
     * values captured when recording was requested.
     */
    private CameraActivity2 createRecordingSessionForStorage(long bytesAvailable, DialogManager.DialogState rotation) {
        return createRecordingSession(bytesAvailable, rotation);
    }

    /**
     * Storage callback for a shutter click. It returns without recording if less than the reserve
     * is free or the burst controller cannot be used; otherwise it starts the burst with the
     * click-time rotation and facing.
     */
    private void startRecordingIfStorageAvailable(DialogManager.DialogState rotation,
                                                  final CameraControl.CameraFacing cameraFacing, final int sensorRotation,
                                                  long bytesAvailable) {
        // Keep a reserve of storage free before starting a recording.
        if (bytesAvailable - 50000000L < 0L) {
            Log2.w(logTag, "onStorageUpdateDone() - low storage, bytes: " + bytesAvailable);
            return;
        }

        if (!isBurstAvailable()) {
            Log2.w(logTag, "onStorageUpdateDone() - burst is not usable.");
            return;
        }

        // The sensor rotation is passed through DialogState.fromDegrees and back to degrees before
        // it reaches startBurst.
        burstController.startBurst(() -> createRecordingSessionForStorage(bytesAvailable, rotation),
                rotation, cameraFacing, DialogManager.DialogState.fromDegrees(sensorRotation).getDegrees());
    }

    /**
     * Index 1 of the wind toggle counts as on; the on toast uses the highlighted top position, and
     * both toasts use a duration argument of 2.
     */
    private void showWindToast(boolean on) {
        ToastHelper.showForDuration(
                on ? R.string.wind_on : R.string.wind_off,
                on ? ToastHelper.ToastPosition.TOP_HIGHLIGHT : ToastHelper.ToastPosition.TOP,
                2);
    }

    /**
     * Reads the five manual settings from the current camera scope; every missing value defaults
     * to "auto", except exposure compensation, which defaults to "0".
     */
    private void applyManualSettings(CameraActivity2 session) {
        session.getFrameStats().checkNonAuto(
                cameraContext.getSettingsManager().getString(cameraContext.getCameraScope(), "pref_manual_white_balance_mode_key", "auto"),
                cameraContext.getSettingsManager().getString(cameraContext.getCameraScope(), "pref_manual_focus_mode_key", "auto"),
                cameraContext.getSettingsManager().getString(cameraContext.getCameraScope(), "pref_manual_iso_key", "auto"),
                cameraContext.getSettingsManager().getString(cameraContext.getCameraScope(), "pref_manual_exposure_time_key", "auto"),
                cameraContext.getSettingsManager().getString(cameraContext.getCameraScope(), "pref_manual_exposure_compensation_key", "0"));
    }

    @Override
    protected boolean shouldReuseCameraDevice() {
        return true;
    }

    @Override
    public FeatureSupport getFeatureSupport() {
        // A new FeatureSupport object is built on each call. Only flash availability and lens
        // support depend on the camera; every other query gives a fixed false or an empty list.
        return new FeatureSupport() {
            @Override
            public boolean isAvailable() {
                return cameraConfig.hasFlash();
            }

            @Override
            public boolean isBusy() {
                return false;
            }

            @Override
            public boolean supportsMode(CameraControl.LensType type) {
                // A lens type counts as supported when the camera info can find a camera of that
                // type.
                return cameraInfo.findCameraByLensType(type) != null;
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

    @Override
    protected CaptureCallbacksHolder createBurstController(OneCameraCaptureSetting setting) {
        // The BurstLifecycle callbacks forward directly to the context's lifecycle. The
        // RecordListener's own fields carry the torch controller, wake lock and mute controller
        // from the starting callback to the stopping and stopped callbacks.
        CaptureCallbacksHolder burstController = VideoControllerFactory.create(cameraContext, setting,
                new BurstLifecycle() {
                    @Override
                    public void onStart() {
                        cameraContext.getBurstLifecycle().onStart();
                    }

                    @Override
                    public void onFinish() {
                        cameraContext.getBurstLifecycle().onFinish();
                    }
                },
                new RecordListener() {
                    private TorchSettingsController torchController;
                    private Releasable storageLock;
                    private VolumeMuteController captureEvents;

                    @Override
                    public void onRecordPaused(boolean paused) {
                        Log2.d(logTag, "onRecordingPaused() - paused:" + paused);
                        // Pause updates can arrive after teardown, so the destroyed check comes
                        // before the pause button is touched.
                        synchronized (destroyed) {
                            if (destroyed.get()) {
                                return;
                            }
                        }
                        controls.updatePauseButton(paused);
                    }

                    @Override
                    public void onBurstStarting() {
                        Log2.d(logTag, "onRecordingStarting");

                        if (cameraContext.isSoundEnabled()) {
                            cameraContext.getSoundPlayer().playSound(R.raw.video_record, 0.6f);
                        }

                        // A new mute controller is made for each recording start, and
                        // onBurstStopped stops it.
                        captureEvents = new VolumeMuteController(cameraContext.getAppContext());
                        captureEvents.startMuting();

                        recordingLive.update(false);
                        controls.updatePauseButton(false);
                        controls.setOzoIconVisible(false);
                        // The shutter and mode swipe are disabled here, and onBurstStopping keeps
                        // the shutter disabled while recording ends.
                        cameraContext.getCameraAppUi().setShutterButtonEnabled(false, false);
                        cameraContext.getCameraAppUi().setSwipeEnabled(false);
                        cameraContext.getCameraAppUi().setShutterButtonEnabled(false);

                        // Any wake lock left over from an earlier start is closed before a new one
                        // is taken, so at most one is held.
                        if (storageLock != null) {
                            storageLock.close();
                            storageLock = null;
                        }
                        storageLock = cameraContext.acquireWakeLock();
                        // The torch controller follows the flashMode setting for as long as
                        // recording runs; onBurstStopped closes it.
                        torchController = new TorchSettingsController(cameraContext, flashMode, true, scheduler);
                    }

                    @Override
                    public void setPaused(boolean paused) {

                    }

                    @Override
                    public void onPauseRequested(boolean paused) {
                        Log2.d(logTag, "onRecordingPausing() - pausing:" + paused);
                    }

                    @Override
                    public void onFrameReady(int bytesAvailable, boolean onUiThread) {
                        Log2.d(logTag, "onRecordingStarted");
                        cameraContext.getCameraAppUi().showBar();
                        cameraContext.setRecording(true);
                        cameraContext.setCaptureEnabled(true);
                        controls.setRecording(true);
                        // Zoom UI is shown only for a back-facing camera on the default lens.
                        controls.setZoomVisible(cameraFacing != CameraControl.CameraFacing.FRONT &&
                                lensType == CameraControl.LensType.DEFAULT);
                        cameraContext.getCameraAppUi().enterRecordMode();
                    }

                    @Override
                    public void onBurstStopped() {
                        Log2.d(logTag, "onRecordingStopped");
                        // captureEvents is null if recording stopped without a starting callback,
                        // hence the check.
                        if (captureEvents != null) {
                            captureEvents.stopMuting();
                        }

                        cameraContext.setRecording(false);
                        cameraContext.setCaptureEnabled(true);
                        // Returns the app UI to the module's mode; mainMode decides which
                        // transition applies.
                        cameraContext.getCameraAppUi().setModeWithTransition(mainMode);
                        if (storageLock != null) {
                            storageLock.close();
                            storageLock = null;
                        }
                        // The controls may already be released, so they are reset only while the
                        // module is not destroyed.
                        synchronized (destroyed) {
                            if (!destroyed.get()) {
                                controls.setRecording(false);
                                cameraContext.getCameraAppUi().setCapturePreviewFlag(true);
                            }
                        }
                        if (torchController != null) {
                            torchController.close();
                            torchController = null;
                        }
                        // The record sound plays again when recording stops.
                        if (cameraContext.isSoundEnabled()) {
                            cameraContext.getSoundPlayer().playSound(R.raw.video_record, 0.6f);
                        }
                    }

                    @Override
                    public void onBurstStopping() {
                        Log2.d(logTag, "onRecordingStopping");
                        cameraContext.getCameraAppUi().setShutterButtonEnabled(false, false);
                        cameraContext.getCameraAppUi().hideBar();
                        cameraContext.getCameraAppUi().setCapturePreviewFlag(false);
                        // Removes the per-session flash and settings listeners added in
                        // createRecordingSession, so they stop acting on a finished session.
                        if (pendingTask != null) {
                            pendingTask.close();
                            pendingTask = null;
                        }
                        if (settingsListener != null) {
                            cameraContext.getSettingsManager().removeListener(settingsListener);
                            settingsListener = null;
                        }
                        // A new wake lock is taken before the old one is closed, so the device
                        // stays awake with no gap until onBurstStopped releases the new one.
                        Releasable localRef = storageLock;
                        storageLock = cameraContext.acquireWakeLock();
                        if (localRef != null) {
                            localRef.close();
                        }
                    }
                });
        // Reads profile and frameRate as they are at this moment and wires the recording-time,
        // amplitude and effect listeners, the enabled flag and the preview holder into the
        // controller.
        burstController.setCallback(new app.burst.RecordingConfig.Builder()
                .setProfile(profile)
                .setCaptureRate(frameRate)
                .setStateListener(recordingCallback)
                .setDataSink(zoomListener)
                .setEventSink(exposureLockListener)
                .setEnabledFlag(recordingLive)
                .setSessionProvider(previewProviderLive)
                .build());
        return burstController;
    }

    /**
     * Receives recording-state updates; only the recording time text is shown, and it is dropped
     * after teardown.
     */
    private final StateListener recordingCallback = new StateListener() {

        @Override
        public void onNearLimitChanged(boolean nearLimit) {

        }

        @Override
        public void onRecordingTextChanged(String text) {
            synchronized (destroyed) {
                if (destroyed.get()) {
                    return;
                }
            }
            controls.setRecordingTime(text);
        }
    };

    /**
     * Forwards each reported amplitude level to the audio level meter in the controls.
     */
    private IntListener zoomListener = new IntListener() {
        @Override
        public void onAmplitudeChanged(int level) {
            controls.setAudioLevel(level);
        }
    };

    /**
     * Shows or hides the Ozo icon from the reported effect state, unless the module is destroyed.
     */
    private BoolListener exposureLockListener = new BoolListener() {
        @Override
        public void onEffectStateChanged(boolean flag) {
            synchronized (destroyed) {
                if (destroyed.get()) {
                    return;
                }
            }
            controls.setOzoIconVisible(flag);
        }
    };

    @Override
    protected OneCameraCaptureSetting createCaptureSetting(CameraId cameraId) {
        // Settings are scoped per camera id, so each camera keeps its own capture settings.
        String scope = SettingsStore.getCameraScope(cameraId.getIdString());

        final OneCameraCaptureSetting.CaptureOptions options = new OneCameraCaptureSetting.CaptureOptions.Builder()
                .setZoomRange(frameRate > 0 ? new Range<>(frameRate, frameRate) : null)
                .build();

        OneCameraCaptureSetting setting = OneCameraCaptureSetting.create(OneCameraCaptureSetting.CaptureMode.CINEMA, pictureSize,
                options, cameraContext.getSettingsManager(), getFeatureSupport(), scope, cameraFacing);

        // These setting references are used elsewhere: flash by the session and torch listeners,
        // focus by startActiveFocusAt, and exposure time and ISO by their sensor callbacks.
        flashMode = setting.getFlashModeSetting();
        focusMode = setting.getFocusMode();
        exposureTimeMode = setting.getExposureTime();
        // sessionHandle keeps the exposure-time listener alive until runBeforeCameraClosed closes it.
        sessionHandle = exposureTimeMode.addListener(() -> applyExposureTimeMode(), scheduler);
        isoMode = setting.getIsoMode();

        return setting;
    }

    @Override
    protected SecondaryPreview createPreviewSurface(int cameraWidth, int cameraHeight) {
        // The final false argument is passed to the renderer's constructor; the renderer uses the
        // camera's sensor orientation and the given preview size.
        ColorFilterPreviewRenderer controller = new ColorFilterPreviewRenderer(cameraContext, cameraWidth, cameraHeight,
                cameraConfig.getSensorOrientation(), false);
        // Stored so that createRecordingSession can read the filter and runBeforeCameraClosed can close
        // it.
        previewProviderLive.update(controller);
        return controller;
    }

    @Override
    protected void onPreviewStarted() {
        super.onPreviewStarted();

        // These registrations make the camera report live ISO and exposure time to onIso and
        // onExposureTime.
        cameraControl.setIsoListener(CinemaModule2.this);
        cameraControl.setExposureTimeListener(CinemaModule2.this);
    }

    @Override
    protected void releaseModuleResources() {
        // Dropping the controls reference makes later null checks skip UI updates.
        controls = null;
    }

    @Override
    public CameraAppUI.ModeOptions2 getModeOptions() {
        CameraAppUI.ModeOptions2 options = new CameraAppUI.ModeOptions2();
        options.showGridLines = false;
        options.showGoogleLens = false;
        // Mode options are shown only when the watermark-video feature flag is enabled.
        options.showModeOptionsFlag = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.ENABLE_WATERMARK_VIDEO_SUPPORTED");
        options.settingsEnabled = true;

        FeatureSupport caps = getFeatureSupport();

        ButtonManager buttonManager = cameraContext.getButtonManager();

        // The flash toggle is bound only when the camera has flash hardware; otherwise it is
        // hidden.
        if (caps.isAvailable()) {
            buttonManager.bindScopedToggleButton(CinemaModule.FLASH_MODE_KEY, null,
                    null, new ButtonManager.ClickListener() {
                        @Override
                        public void onClick(ButtonManager.ClickPolicy policy) {
                            final OverheatLock fc = flashController;
                            // A click shows the flash-disabled toast while the overheat lock
                            // reports an active sensor, and shows the overheat toast otherwise or
                            // when there is no lock.
                            if (fc != null && fc.isSensorActive()) {
                                OverheatLock.showFlashDisabledToast();
                            } else {
                                ToastHelper.showForDuration(R.string.msg_device_overheat_toast, ToastHelper.ToastPosition.TOP, 2);
                            }
                        }
                    });
        } else {
            buttonManager.hideButton(CinemaModule.FLASH_MODE_KEY);
        }

        // Enable/disable wind noise reduction.
        if (!isBurstRunning() && OzoManager.getInstance(cameraContext.getAppContext()).isWnrEnabled()) {
            buttonManager.bindScopedToggleButton(CinemaModule.WIND_NOISE_KEY, new ButtonManager.IndexListener() {
                @Override
                public void onIndexChanged(int index) {
                    showWindToast(index == 1);
                }
            }, null, null);
        } else {
            buttonManager.hideButton(CinemaModule.WIND_NOISE_KEY);
        }

        // Pro controls are refreshed on every call, but the more-settings item only on the first
        // call with the feature flag on.
        if (controls != null) {
            controls.updateProControls(cameraContext, cameraConfig);
            if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.ENABLE_MORE_SETTING") && !moreSettingsShown) {
                moreSettingsShown = true;
                controls.updateMoreSettingsItem();
            }
        }
        return options;
    }

    /**
     * Reads the stored resolution index, looks up its entry in the quality array, and builds the
     * CamcorderProfile and frame rate from it. The returned size is the entry's width and height,
     * not the profile's default size.
     */
    @Override
    protected ImageSize createPreviewSize(CameraId cameraId) {
        SettingsStore prefs = cameraContext.getSettingsManager();
        int index = prefs.getInteger("default_scope",
                "pref_cinema_video_resolution_index_key");
        final String value = cameraContext.getAppContext().getResources().getStringArray(
                R.array.pref_cinema_quality_entryvalues)[index];
        Log2.d(logTag, "peekPictureSize() - videoResolution[" + index + "]: " + value);

        // Entry format: quality:widthxheight:frameRate:bitRate
        final String[] tokens = value.split(":");
        // For an entry such as "5:1920x1080:30:20000000", the tokens are quality 5, size
        // 1920x1080, frame rate 30 and bit rate 20000000.
        int videoQuality = Integer.parseInt(tokens[0]);

        // If the device has no profile for the requested quality, QUALITY_HIGH is used, but the
        // width, height and bit rate below still come from the entry.
        if (!CamcorderProfile.hasProfile(cameraId.getLegacyId(), videoQuality)) {
            Log2.w(logTag, "The current video quality is not supported, we changed to QUALITY_HIGH.");
            videoQuality = CamcorderProfile.QUALITY_HIGH;
        }
        profile = CamcorderProfile.get(cameraId.getLegacyId(), videoQuality);

        final String[] sizes = tokens[1].split("x");
        profile.videoFrameWidth = Integer.parseInt(sizes[0]);
        profile.videoFrameHeight = Integer.parseInt(sizes[1]);

        profile.videoBitRate = Integer.parseInt(tokens[3]);

        frameRate = Integer.parseInt(tokens[2]);

        return new ImageSize(profile.videoFrameWidth, profile.videoFrameHeight);
    }

    @Override
    public boolean onBackPressed() {
        // While recording, back stops the recording and consumes the event instead of leaving the
        // mode.
        if (isBurstRunning()) {
            burstController.stopBurst();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onIso(int iso) {
        // Live ISO is shown only while the ISO setting equals the AUTO value of ZoomMode; a
        // manually set ISO keeps its own text.
        synchronized (isoMode) {
            final String autoValue = CameraControl.PhotoRequest.ZoomMode.AUTO.getValue();
            if (!autoValue.equals(isoMode.get())) {
                return;
            }
            if (controls != null) {
                controls.updateStateText("pref_manual_iso_key", String.valueOf(iso), true);
            }
        }
    }

    @Override
    protected int getPrefCameraId() {
        // The camera id preference is read from the default scope, not a camera scope.
        return cameraContext.getSettingsManager().getInteger("default_scope", "pref_camera_id_key");
    }

    @Override
    protected void runBeforeCameraClosed() {
        // Recording is stopped first, then the preview renderer is closed and removed from the
        // holder, so a later session build finds no provider.
        if (isBurstRunning()) {
            burstController.stopBurst();
        }
        SecondaryPreview controller = previewProviderLive.get();
        if (controller != null) {
            controller.close();
            previewProviderLive.update(null);
        }
        // Closing this handle removes the exposure-time listener added in createCaptureSetting.
        if (sessionHandle != null) {
            sessionHandle.close();
            sessionHandle = null;
        }
    }

    @Override
    protected ModuleBase createModuleUi(CameraActivity activity, View view) {
        // The UI shares recordingLive with the burst controller and starts at INITIAL_ROTATION.
        controls = new CinemaModule(activity, view, recordingLive, INITIAL_ROTATION);
        return controls;
    }

    @Override
    protected void startActiveFocusAt(int x, int y, boolean oneShot) {
        // When the focus setting is not the AUTO value of StabilizationMode, tap-to-focus is
        // suppressed and the indicator cleared; a null focusMode falls through to normal focusing.
        if (focusMode != null && !CameraControl.PhotoRequest.StabilizationMode.AUTO.getValue().equals(focusMode.get())) {
            if (focusController != null) {
                focusController.clearFocusIndicator2();
            }
            return;
        }
        super.startActiveFocusAt(x, y, oneShot);
    }

    @Override
    public void resume() {
        super.resume();

        // Registers this module for preference changes handled in onPreferenceChanged; pause
        // removes it again.
        cameraContext.getSettingsManager().addListener(this);

        if (controls != null) {
            controls.setGridLinesVisible(CameraDefaults.isGridLinesEnabled(cameraContext.getSettingsManager()));
            controls.updateMoreSettingsItem();
            controls.updateInformationArea();
            controls.updateFilterButtons();
        }
    }

    @Override
    protected boolean isFlashSupported() {
        return false;
    }

    @Override
    public boolean isCaptureIgnored(String key) {
        return false;
    }

    /**
     * While recording, a click stops it. Otherwise, after the camera, readiness, fast-click and
     * rotation-hint checks pass, it asks for a storage update whose callback may start recording.
     */
    @Override
    public void onShutterButtonClick() {

        if (isCameraClosed()) {
            return;
        }

        //ignore this callback when mCameraAvailableState is false.
        synchronized (cameraAvailable) {
            if (!cameraAvailable.get()) {
                Log2.e(logTag, "ignore onShutterButtonClick since mCameraAvailableState is false");
                return;
            }
        }

        if (!isModuleReady()) {
            Log2.w(logTag, "ignore onShutterButtonClick since  Module State is not ready.");
            return;
        }
        Log2.d(logTag, "onShutterButtonClick");
        if (ClickUtil.isFastClick()) {
            return;
        }
        if (burstController != null) {
            // The CPU boost is requested with 3000 on both the start and the stop path.
            acquireCpuBoost(3000);
            if (burstController.isRunning()) {
                burstController.stopBurst();
                HapticFeedbackHelper.getInstance().vibrate();
            } else {
                try {
                    // Recording is refused while the rotation hint is showing.
                    if (controls != null && controls.isRotationHintVisible()) {
                        // Don't allow to record while orientation is portrait.
                        Log2.w(logTag, "Don't allow to record while orientation is portrait.");
                        return;
                    }
                    if (isCaptureIgnored("onShutterButtonClick")) {
                        return;
                    }
                    HapticFeedbackHelper.getInstance().vibrate();
                    // Rotation and cameraFacing are captured at click time. The storage callback may run
                    // later, and these values are the ones it will use.
                    DialogManager.DialogState rotation = DialogManager.DialogState.fromDegrees(controls.getDisplayRotation());
                    final int sensorRotation = CameraUtil.computeRotation(cameraConfig.getSensorOrientation(),
                            rotation.getDegrees(), cameraConfig.getFacing() == CameraControl.CameraFacing.FRONT);
                    final CameraControl.CameraFacing cameraFacing = cameraControl.getFacing();

                    // Recording starts only from the storage callback, which checks the byte count
                    // before the burst starts.
                    cameraContext.updateStorageSpace((bytesAvailable) -> startRecordingIfStorageAvailable(rotation, cameraFacing, sensorRotation, bytesAvailable));
                } catch (Exception e) {
                    Log2.e(logTag, "Cannot start record : ", e);
                    return;
                }
            }
        } else {
            Log2.e(logTag, "Record fail, mVideoController not initial.");
        }
    }

    @Override
    public void onFocusStateChanged(CameraControl.AfState af, long timestamp) {
        super.onFocusStateChanged(af, timestamp);

        synchronized (destroyed) {
            if (destroyed.get()) {
                return;
            }
        }

        // An INACTIVE autofocus state clears the focus indicator; every other state keeps it.
        switch (af) {
            case INACTIVE:
                if (focusController != null) {
                    focusController.clearFocusIndicator2();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public CameraAppUI.ModeUiState getUiState() {
        CameraAppUI.ModeUiState descriptor = new CameraAppUI.ModeUiState();
        // Shutter style 2 is fixed for this mode; the cinema title is shown only when the module
        // is not the main mode.
        descriptor.shutterStyle = 2;
        if (!mainMode) {
            descriptor.titleRes = R.string.mode_cinema;
            descriptor.showTitle = true;
        }
        return descriptor;
    }

    @Override
    public void pause() {
        // The preference listener is removed before the base pause runs, so no preference
        // callbacks reach the module while it pauses.
        cameraContext.getSettingsManager().removeListener(this);
        super.pause();
    }

    @Override
    public void onOverlayChanged(OverlayView overlayView) {

    }

    @Override
    public ZoomState getZoomState() {
        FeatureSupport caps = getFeatureSupport();
        boolean ultraWideEnabled = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.CINEMA_ULTRA_WIDE_LENS_SUPPORTED");

        ZoomState zoomState = new ZoomState();
        // supported is true only for back cameras and available only for front cameras, so exactly
        // one of them is true.
        zoomState.supported = cameraFacing != CameraControl.CameraFacing.FRONT;
        zoomState.available = cameraFacing == CameraControl.CameraFacing.FRONT;
        zoomState.zoomType = ZoomState.ZoomType.fromLensType(lensType);
        // controls must be set before this call; the zoom UI from the controls receives zoom
        // updates.
        zoomState.zoomListeners.add(controls.getZoomUi());
        if (ultraWideEnabled) {
            // The wide-lens button is offered only when the ultra-wide flag is on and a wide
            // camera exists; otherwise it is left null.
            zoomState.wideClickListener = caps.supportsMode(CameraControl.LensType.WIDE) ?
                    createLensClickListener(CameraControl.LensType.WIDE) :
                    null;
        }

        zoomState.defaultClickListener = createLensClickListener(CameraControl.LensType.DEFAULT);

        // The super-resolution button zooms the default lens to 2.0x.
        zoomState.superResClickListener = createLensZoomClickListener(CameraControl.LensType.DEFAULT, 2.0F);

        return zoomState;
    }

    @Override
    protected boolean shouldRestartOnCaptureState() {
        return false;
    }

    @Override
    public void onExposureTime(long exptime) {
        // Live exposure time is shown only while the exposure setting equals the AUTO value of
        // IsoMode; a manual exposure keeps its own text.
        synchronized (exposureTimeMode) {
            final String mode = CameraControl.PhotoRequest.IsoMode.AUTO.getValue();
            if (!mode.equals(exposureTimeMode.get())) {
                return;
            }
            if (controls != null) {
                controls.updateStateText("pref_manual_exposure_time_key", String.valueOf(exptime), true);
            }
        }
    }

    @Override
    protected void stopRecordSound() {
        // Frees the record sound that the listener callbacks play on start and stop.
        cameraContext.getSoundPlayer().unloadSound(R.raw.video_record);
    }

    @Override
    public void onPreferenceChanged(SettingsStore manager, String key) {
        // Most branches act only when the more-settings feature flag is on; without it, a
        // log-profile change just refreshes the filter buttons.
        boolean moreSettings = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.ENABLE_MORE_SETTING");
        if ("pref_cinema_h_log".equals(key)) {
            if (moreSettings) {
                refreshPreviewState();
                controls.updateMoreSettingsHLog();
                controls.updateMoreSettingsItem();
                controls.updateInformationArea();
            } else {
                controls.updateFilterButtons();
            }
        } else if ("pref_cinema_stabilization_key".equals(key)) {
            if (!moreSettings) {
                return;
            }
            // Stabilization and resolution changes restart the preview state so the new settings
            // take effect before the menu is refreshed.
            refreshPreviewState();
            controls.updateMoreSettingsItem();
        } else if ("pref_cinema_video_resolution_index_key".equals(key)) {
            if (!moreSettings) {
                return;
            }
            refreshPreviewState();
            controls.updateMoreSettingsHLog();
            controls.updateMoreSettingsItem();
        } else if ("pref_camera_grid_lines".equals(key)) {
            if (moreSettings) {
                // Grid line visibility is read again from the default scope on each change.
                boolean isGridLinesEnabled = cameraContext.getSettingsManager().getBoolean("default_scope", key);
                controls.setGridLinesVisible(isGridLinesEnabled);
            }
        }
    }
}
