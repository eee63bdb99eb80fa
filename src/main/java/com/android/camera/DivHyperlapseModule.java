/*
 * Configures the video module for a hyperlapse capture mode. createPreviewSize pulls a camcorder
 * profile and capture rate from the resolution manager and picks a preview size that matches the
 * profile's frame size. createCaptureSetting then passes that rate as a fixed range and records
 * the flash setting. divFrontSupported gates the camera switch toggle and decides where the
 * preferred camera id comes from. The remaining overrides fix the UI: no zoom, no mirroring, no
 * touch focus, hyperlapse shutter icons, and a DivHyperLapseUI bound to the shared recording state
 * and capture trigger.
 */
package com.android.camera;

import android.media.CamcorderProfile;
import android.util.Pair;
import android.util.Range;
import android.view.View;

import com.android.camera.ui.zoom.ZoomState;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import app.camera.defaults.SettingsStore;

import app.camera.util.CameraUtil;
import app.camera.util.ImageSize;

import app.camera2.CameraControl.CameraFacing;
import app.camera2.CameraControl.LensType;
import app.camera2.CameraControl.PhotoRequest.CaptureMode;
import app.camera2.OneCameraCaptureSetting;
import app.camera2.OneCameraCaptureSetting.CaptureOptions;

import app.camera3.CameraContext;
import app.camera3.FeatureFlags;
import app.camera3.CameraAppUI.ModeOptions2;
import app.camera3.CameraAppUI.ModeUiState;

import app.sensor.FeatureSupport;

import camera.util.CameraId;

import logging.Log2;

public class DivHyperlapseModule extends VideoModule {
    private final Log2.LogTag log = new Log2.LogTag("DivHyperLapseCaptureModule");
    /**
     * Read once per instance, when the object is constructed.
     */
    private boolean divFrontSupported = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.HYPERLAPSE_DIV_FRONT_SUPPORTED");

    public DivHyperlapseModule(CameraContext context, int index) {
        super(context, index);
    }

    /**
     * Reacts only to taps on the torch button while it is disabled. If flashController is present and
     * reports an active sensor, the flash-disabled toast is shown; otherwise the overheat toast is
     * shown for duration 2.
     */
    private void onTorchDisabledClick(ButtonManager.ClickPolicy clickPolicy) {
        if (clickPolicy == ButtonManager.ClickPolicy.CLICK_WHEN_DISABLED) {
            OverheatLock flashController = this.flashController;
            if (flashController != null && flashController.isSensorActive()) {
                OverheatLock.showFlashDisabledToast();
            } else {
                ToastHelper.showForDuration(R.string.msg_device_overheat_toast, ToastHelper.ToastPosition.TOP, 2);
            }
        }
    }

    @Override
    protected void updateBatteryLevel(int zoom) {
        synchronized (this.destroyed) {
            if (this.destroyed.get()) {
                return;
            }
        }
        if (this.videoUi != null) {
            this.videoUi.onAudioLevelChanged(zoom);
        }
    }

    @Override
    protected OneCameraCaptureSetting createCaptureSetting(CameraId cameraId) {
        String settingsKey = SettingsStore.getCameraScope(cameraId.getIdString());
        // Both zoom-range bounds are captureRate, so a rate of 8 gives Range(8, 8). The rate is
        // the one createPreviewSize stored, and settings are scoped per camera id through
        // getCameraScope.
        OneCameraCaptureSetting captureSetting = OneCameraCaptureSetting.create(OneCameraCaptureSetting.CaptureMode.DIV_HYPERLAPSE, this.pictureSize, new CaptureOptions.Builder().setZoomRange(new Range<>(this.captureRate, this.captureRate)).build(), cameraContext.getSettingsStore(), getFeatureSupport(), settingsKey, this.cameraFacing);
        // Keeps flashMode in step with the capture setting just built.
        this.flashMode = captureSetting.getFlashModeSetting();
        return captureSetting;
    }

    @Override
    protected boolean isFrontCamera() {
        return false;
    }

    @Override
    public ModeOptions2 getModeOptions() {
        FeatureSupport support = getFeatureSupport();
        boolean running = isBurstRunning();
        ModeOptions2 modeSettings = new ModeOptions2();
        // The camera switch toggle appears only with front support, and it is enabled only while
        // support.isBusy() is true and no burst is running.
        if (this.divFrontSupported) {
            modeSettings.putToggleOption(ButtonManager.ButtonItem.CAMERA, new ModeOptions2.ToggleOption.Builder().setEnabled(support.isBusy() && !running).setIndexListener(createCameraSwitchCallback()).build());
        }
        // Torch taps go to onTorchDisabledClick, which reacts only to the disabled-click policy.
        modeSettings.putToggleOption(ButtonManager.ButtonItem.TORCH, new ModeOptions2.ToggleOption.Builder().setClickListener(DivHyperlapseModule.this::onTorchDisabledClick).setEnabled(support.isAvailable()).build());
        modeSettings.showGridLines = true;
        // Settings are locked while a burst runs.
        modeSettings.settingsEnabled = !running;
        modeSettings.showModeOptionsFlag = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.ENABLE_WATERMARK_VIDEO_SUPPORTED");
        modeSettings.showMoreSettings = isMoreSettingEnabled();
        return modeSettings;
    }

    @Override
    protected ImageSize createPreviewSize(CameraId cameraId) {
        // The pair carries the CamcorderProfile first and the capture rate second; both are kept
        // in fields, and createCaptureSetting reads the rate.
        Pair profile = cameraContext.getResolutionManager().getHyperlapseProfile(cameraId, this.cameraFacing, false, true);
        this.camcorderProfile = (CamcorderProfile) profile.first;
        this.captureRate = (Integer) profile.second;
        Log2.debug(this.log, "peekPictureSize() - mCaptureRate :" + this.captureRate);
        // Picks the output size closest to the profile's video frame width and height.
        return CameraUtil.getOptimalSize(this.cameraConfig.getOutputSizes(35), this.camcorderProfile.videoFrameWidth, this.camcorderProfile.videoFrameHeight);
    }

    @Override
    protected int getPrefCameraId() {
        // Without front support, this ignores the base preference and reads pref_camera_id_key
        // from the default_scope store.
        return this.divFrontSupported ? super.getPrefCameraId() : cameraContext.getSettingsStore().getInteger("default_scope", "pref_camera_id_key");
    }

    @Override
    protected LensType getDefaultLensType(CameraFacing facing) {
        // Front maps to DEFAULT; any other facing maps to WIDE.
        return facing == CameraFacing.FRONT ? LensType.DEFAULT : LensType.WIDE;
    }

    @Override
    public void init(CameraActivity activity, boolean isShortCutLaunch, boolean show) {
        // Always starts on the wide lens.
        initModule(activity, isShortCutLaunch, show, LensType.WIDE);
    }

    @Override
    public ModeUiState getUiState() {
        ModeUiState state = new ModeUiState();
        state.shutterIcon = R.drawable.super_slow_start_to_recording;
        state.shutterBackgroundIcon = R.drawable.timelapse_circular_timer;
        // The hyperlapse title is shown only when this is not the main mode.
        if (!this.mainMode) {
            state.titleRes = R.string.mode_hyperlapse;
            state.showTitle = true;
        }
        return state;
    }

    @Override
    protected ModeConfig createModeConfig() {
        ModeConfig config = new ModeConfig();
        config.startHint = R.drawable.super_slow_start_to_recording;
        config.stopHint = R.drawable.super_slow_stop_to_recording;
        config.normalMode = false;
        config.showHint = false;
        config.allowTouchFocus = false;
        return config;
    }

    @Override
    protected boolean isMirrorEnabled() {
        return false;
    }

    @Override
    public ZoomState getZoomState() {
        ZoomState state = new ZoomState();
        state.supported = false;
        state.available = true;
        return state;
    }

    @Override
    protected ModuleBase createVideoUi(CameraActivity activity, View rootView) {
        // Keeps the new UI in videoUi so that updateBatteryLevel can forward to it.
        this.videoUi = new DivHyperLapseUI(activity, rootView, this.recordingState, this.captureTrigger);
        return this.videoUi;
    }

    @Override
    protected CaptureMode getRecordingMode() {
        return CaptureMode.DIV_HYPERLAPSE;
    }
}
