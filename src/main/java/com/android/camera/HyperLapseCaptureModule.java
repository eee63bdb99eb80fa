/*
 * Configures a hyper-lapse video mode on top of VideoModule. Audio and mirroring are off, touch
 * focus is disallowed, capture uses the HYPER_LAPSE mode, and zoom is reported as locked.
 * createPreviewSize fetches the hyper-lapse profile and capture rate into fields, and
 * createCaptureSetting reads captureRate, so it needs preview sizing to have run first. The UI is
 * a HyperLapseModule, which gets timestamps through onRecordingTimeChanged and battery levels
 * through onAudioLevelChanged.
 */
package com.android.camera;

import android.graphics.ImageFormat;
import android.media.CamcorderProfile;
import android.util.Pair;
import android.util.Range;
import android.view.View;

import com.android.camera.widget.ToastHelper;

import app.camera3.CameraAppUI;
import app.camera3.CameraContext;
import app.camera3.FeatureFlags;
import app.sensor.FeatureSupport;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import camera.util.CameraId;
import app.burst.TimestampListener;
import app.camera.defaults.SettingsStore;
import app.camera.util.CameraUtil;
import app.camera.util.ImageSize;

import com.android.camera.ui.zoom.ZoomState;

import logging.Log2;
import logging.Log2.LogTag;

import java.util.List;

public class HyperLapseCaptureModule extends VideoModule {

    private final LogTag LOG = new LogTag("HyperLapseCaptureModule");

    public HyperLapseCaptureModule(CameraContext appContext, int moduleId) {
        super(appContext, moduleId);

    }

    @Override
    protected boolean isAudioEnabled() {
        return false;
    }

    @Override
    public CameraAppUI.ModeOptions2 getModeOptions() {
        final FeatureSupport support = getFeatureSupport();
        // The camera switch is enabled only when support reports busy and no burst is running. The
        // torch follows support's availability, and settings are locked while recording.
        final boolean recording = isBurstRunning();
        CameraAppUI.ModeOptions2 settings = new CameraAppUI.ModeOptions2();
        settings.putToggleOption(ButtonManager.ButtonItem.CAMERA,
                new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                        .setEnabled(support.isBusy() && !recording)
                        .setIndexListener(createCameraSwitchCallback()).build());
        settings.putToggleOption(ButtonManager.ButtonItem.TORCH,
                new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                        .setClickListener(result -> handleTorchClick(result))
                        .setEnabled(support.isAvailable()).build());
        settings.showGridLines = true;
        settings.settingsEnabled = !recording;
        final FeatureFlags flags = FeatureFlags.getInstance();
        // Mode options are shown only when the watermark video feature flag is on.
        settings.showModeOptionsFlag = (flags.isEnabled("com.hmdglobal.feature.camera.ENABLE_WATERMARK_VIDEO_SUPPORTED"));
        settings.showMoreSettings = isMoreSettingEnabled();

        return settings;
    }

    /**
     * Also stores camcorderProfile and captureRate as a side effect; createCaptureSetting later
     * reads captureRate. The preview uses the YUV_420_888 size closest to the profile's video
     * frame size.
     */
    @Override
    protected ImageSize createPreviewSize(CameraId cameraId) {

        // The profile and capture rate come back together as a pair, and both are kept in fields
        // for later use.
        Pair<CamcorderProfile, Integer> pair =
                cameraContext.getResolutionManager().getHyperlapseProfile(cameraId, cameraFacing, true, false);
        camcorderProfile = pair.first;
        captureRate = pair.second;
        Log2.d(LOG, "peekPictureSize() - mCaptureRate :" + String.valueOf(captureRate));

        List<ImageSize> supported = cameraConfig.getOutputSizes(ImageFormat.YUV_420_888);
        CamcorderProfile profile = camcorderProfile;
        return CameraUtil.getOptimalSize(supported, profile.videoFrameWidth, profile.videoFrameHeight);
    }

    @Override
    public CameraAppUI.ModeUiState getUiState() {
        CameraAppUI.ModeUiState state = new CameraAppUI.ModeUiState();

        state.shutterIcon = com.hmdglobal.app.camera.R.drawable.super_slow_start_to_recording;
        state.shutterBackgroundIcon = com.hmdglobal.app.camera.R.drawable.timelapse_circular_timer;
        // The title is shown only when this is not the main mode.
        if (!mainMode) {
            state.titleRes = com.hmdglobal.app.camera.R.string.mode_hyperlapse;
            state.showTitle = true;

        }
        return state;
    }

    /**
     * Only clicks on a disabled torch give feedback. When flashController exists and reports its
     * sensor active, a flash-disabled toast appears; otherwise an overheat toast shows at the top
     * with duration 2. Clicks on an enabled torch do nothing here.
     */
    private void handleTorchClick(ButtonManager.ClickPolicy result) {
        if (result == ButtonManager.ClickPolicy.CLICK_WHEN_DISABLED && flashController != null && flashController.isSensorActive()) {
            OverheatLock.showFlashDisabledToast();
        } else if (result == ButtonManager.ClickPolicy.CLICK_WHEN_DISABLED) {
            ToastHelper.showForDuration(com.hmdglobal.app.camera.R.string.msg_device_overheat_toast, ToastHelper.ToastPosition.TOP, 2);
        }
    }

    @Override
    public ZoomState getZoomState() {
        FeatureSupport support = getFeatureSupport();
        ZoomState zoomState = new ZoomState();
        // Zoom is unsupported on the front camera and locked on every cameraFacing.
        zoomState.supported = cameraFacing != CameraControl.CameraFacing.FRONT;
        zoomState.available = true;
        zoomState.locked = true;
        // The zoom type follows the current lens. The wide listener is set only when support has
        // the WIDE mode, while the default listener is always set.
        zoomState.zoomType = ZoomState.ZoomType.fromLensType(lensType);
        zoomState.wideClickListener = support.supportsMode(CameraControl.LensType.WIDE) ? createLensClickListener(CameraControl.LensType.WIDE) : null;
        zoomState.defaultClickListener = createLensClickListener(CameraControl.LensType.DEFAULT);
        return zoomState;
    }

    @Override
    protected CameraControl.PhotoRequest.CaptureMode getRecordingMode() {
        return CameraControl.PhotoRequest.CaptureMode.HYPER_LAPSE;
    }

    @Override
    protected ModeConfig createModeConfig() {

        // The start and stop hints are the super-slow drawables, hints are not shown, and touch
        // focus is off.
        ModeConfig config = new ModeConfig();
        config.startHint = com.hmdglobal.app.camera.R.drawable.super_slow_start_to_recording;
        config.stopHint = com.hmdglobal.app.camera.R.drawable.super_slow_stop_to_recording;
        config.normalMode = false;
        config.showHint = false;
        config.allowTouchFocus = false;
        return config;

    }

    @Override
    protected ModuleBase createVideoUi(CameraActivity cameraActivity, View view) {
        // videoUi is kept so the timestamp and battery callbacks can reach the UI. The UI shares
        // recordingState and captureTrigger with this module.
        videoUi = new HyperLapseModule(cameraActivity, view, recordingState, captureTrigger);
        return videoUi;
    }

    @Override
    protected TimestampListener getPreviewConfig() {
        // Each timestamp, in milliseconds, goes to onRecordingTimeChanged. The null check covers
        // calls made before the UI exists.
        return new TimestampListener() {

            @Override
            public void onTimestamp(long milliseconds) {
                if (videoUi != null) {
                    videoUi.onRecordingTimeChanged(milliseconds);
                }
            }
        };

    }

    @Override
    protected void updateBatteryLevel(int level) {
        // Battery updates are dropped while destroyed is set. Otherwise the level goes to the UI
        // through onAudioLevelChanged.
        synchronized (destroyed) {
            // The check sits inside the lock on destroyed, so it sees the same flag state as other
            // code that synchronizes on destroyed.
            if (destroyed.get()) {
                return;
            }
        }
        if (videoUi != null) {
            videoUi.onAudioLevelChanged(level);
        }
    }

    @Override
    protected OneCameraCaptureSetting createCaptureSetting(CameraId cameraId) {
        // Settings scope for this camera id, passed to the capture setting.
        String LOG_ID = SettingsStore.getCameraScope(cameraId.getIdString());


        // A range whose two ends are both captureRate, so it carries a single value. If
        // createPreviewSize has not run yet, captureRate holds whatever the field held before.
        OneCameraCaptureSetting.CaptureOptions options = new OneCameraCaptureSetting.CaptureOptions.Builder()
                .setZoomRange(new Range<Integer>(this.captureRate, this.captureRate)).build();
        OneCameraCaptureSetting settings =
                OneCameraCaptureSetting.create(
                        OneCameraCaptureSetting.CaptureMode.HYPER_LAPSE,
                        pictureSize,
                        options,
                        cameraContext.getSettingsManager(),
                        getFeatureSupport(),
                        LOG_ID, cameraFacing);
        // flashMode is taken from the new setting, so the module's flash state matches what the
        // capture uses.
        flashMode = settings.getFlashModeSetting();
        return settings;
    }

    @Override
    protected boolean isMirrorEnabled() {
        return false;
    }

}
