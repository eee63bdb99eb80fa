/*
 * Adapts the shared video recording flow to slow-motion capture by overriding VideoModule hooks.
 * The constructor decides once whether the front camera may be used, and that flag gates both the
 * camera-switch toggle and the preferred camera id. createPreviewSize picks a camcorder profile
 * and a frame rate range for 240 fps from the camera's high-speed sizes and stores them.
 * createCaptureSetting then passes that range into the SLOW_MOTION capture setting, so fpsRange is
 * null there unless createPreviewSize ran first. The remaining overrides fix UI choices: no
 * mirroring, no zoom, no touch focus and no secondary preview surface.
 */
package com.android.camera;

import android.media.CamcorderProfile;
import android.util.Pair;
import android.util.Range;

import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import app.camera2.CameraConfig;
import app.camera2.CameraException2;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;

import app.camera3.CameraAppUI;
import app.camera3.CameraContext;

import app.camera.defaults.SettingsStore;

import camera.util.CameraId;

import logging.Log2;

import app.sensor.FeatureSupport;

import app.camera.util.CameraUtil;
import app.camera.util.ImageSize;

import java.util.List;

/**
 * The camera class for slow motion video capture.
 */
public class SlowMotionModule extends VideoModule {

    private final Log2.LogTag logTag =
            new Log2.LogTag("SlowMotionCaptureModule");

    private boolean frontCameraSupported = false;

    /**
     * Set only by createPreviewSize; null until then.
     */
    private Range<Integer> fpsRange;


    public SlowMotionModule(CameraContext cameraContext, int moduleId) {
        super(cameraContext, moduleId);
        // Query camera for supported modes.
        CameraId frontCameraId = cameraContext.getCameraInfo().findFirstCameraFacing(CameraControl.CameraFacing.FRONT);
        if (frontCameraId != null) {
            try {
                CameraConfig frontCameraConfig =  cameraContext.getCameraInfo().getCameraConfig(frontCameraId);
                // The front camera counts as supported only when its config reports logical
                // multi-camera support. A missing config or a thrown CameraException2 leaves the
                // flag false.
                if (frontCameraConfig != null && frontCameraConfig.supportsLogicalMultiCamera() ) {
                    frontCameraSupported = true;
                } else {
                    Log2.info(logTag,
                            "Front camera is not supported.");
                }
            } catch (CameraException2 ex) {
                Log2.error(logTag, "Constructor - Exception: ", ex);
            }
        }
    }

    // This is only used when CLICK_WHEN_DISABLED is allowed
    private void handleDisabledClick(ButtonManager.ClickPolicy policy) {
        // Clicks under any other policy are ignored. If flashController reports an active sensor,
        // the flash-disabled toast is shown; otherwise the overheat message is shown at the top.
        if (policy == ButtonManager.ClickPolicy.CLICK_WHEN_DISABLED) {
            OverheatLock c = flashController;
            if (c != null && c.isSensorActive()) {
                OverheatLock.showFlashDisabledToast();
            } else {
                ToastHelper.showForDuration(R.string.msg_device_overheat_toast,
                        ToastHelper.ToastPosition.TOP, 2);
            }
        }
    }

    @Override
    protected boolean isWidePreviewPreferred() {
        return true;
    }

    @Override
    protected OneCameraCaptureSetting createCaptureSetting(CameraId cameraId) {
        // Camera-scope setting string for this camera id, passed on as the resolution limit of the
        // capture setting.
        String maxResolutionLimitWithUserSetting = SettingsStore.getCameraScope(
                cameraId.getIdString());
        OneCameraCaptureSetting.CaptureOptions options =
                new OneCameraCaptureSetting.CaptureOptions.Builder()
                        .setZoomRange(fpsRange)
                        .build();
        OneCameraCaptureSetting captureSetting =
                OneCameraCaptureSetting.create(
                        OneCameraCaptureSetting.CaptureMode.SLOW_MOTION,
                        pictureSize,
                        options,
                        cameraContext.getSettingsManager(),
                        getFeatureSupport(),
                        maxResolutionLimitWithUserSetting,
                        cameraFacing);
        // Side effect: the inherited flash mode field is refreshed from each new capture setting.
        flashMode = captureSetting.getFlashModeSetting();
        return captureSetting;
    }

    @Override
    protected SecondaryPreview createPreviewSurface(int width, int height) {
        // Null means this mode sets up no secondary preview surface.
        return null;
    }

    @Override
    public CameraAppUI.ModeOptions2 getModeOptions() {
        FeatureSupport support = getFeatureSupport();
        // The camera switch is enabled only when the feature support reports busy, the front
        // camera is supported and no burst is running. Settings are likewise disabled while a
        // burst runs.
        boolean recording = isBurstRunning();
        CameraAppUI.ModeOptions2 options = new CameraAppUI.ModeOptions2();
        options.putToggleOption(ButtonManager.ButtonItem.CAMERA,
                new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                        .setEnabled(support.isBusy() && frontCameraSupported && !recording)
                        .setIndexListener(createCameraSwitchCallback())
                        .build());
        // The torch toggle's enabled state follows isAvailable, and its click listener acts only
        // under the CLICK_WHEN_DISABLED policy.
        options.putToggleOption(ButtonManager.ButtonItem.TORCH,
                new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                        .setClickListener(this::handleDisabledClick)
                        .setEnabled(support.isAvailable())
                        .build());
        options.showGridLines = true;
        options.settingsEnabled = !recording;
        options.showMoreSettings = isMoreSettingEnabled();
        return options;
    }

    @Override
    protected ImageSize createPreviewSize(CameraId cameraId) {

        List<Pair<ImageSize, Range<Integer>>> sizes = cameraConfig.getHighSpeedVideoSizes();

        // Pick the profile and frame rate range for 240 fps capture.
        Pair<CamcorderProfile, Range<Integer>> info = cameraContext.getResolutionManager().getVideoProfileForFps(
                cameraId, sizes, 240);
        // Stores the chosen profile and range in fields for later calls such as
        // createCaptureSetting.
        camcorderProfile = info.first;
        fpsRange = info.second;
        // captureRate is the lower bound of the chosen range; a range of [120, 240] gives 120. The
        // preview size is the output size for format 35 that best matches the profile's frame
        // width and height.
        captureRate = (Integer)fpsRange.getLower();
        return CameraUtil.getOptimalSize(cameraConfig.getOutputSizes(35),
                camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);

    }

    @Override
    protected int getPrefCameraId() {
        // Without front camera support, the id comes from the integer default of
        // pref_camera_id_key instead of the inherited preference.
        if (frontCameraSupported) {
            return super.getPrefCameraId();
        }
        // Use app specific global settings instead for SlowMotion mode when
        // the device only support back camera.
        return cameraContext.getSettingsManager().getIntegerDefault("pref_camera_id_key");
    }

    @Override
    protected boolean isMirrorEnabled() {
        return false;
    }


    @Override
    protected boolean shouldReuseCameraDevice() {
        // The open camera device is closed rather than reused when the mode opens its camera.
        return false;
    }

    @Override
    public CameraAppUI.ModeUiState getUiState(){
        CameraAppUI.ModeUiState defaultState = new CameraAppUI.ModeUiState();
        defaultState.shutterIcon = R.drawable.slow_motion_start_to_recording;
        // Outside the main mode the slow-motion title is set and shown; in the main mode only the
        // shutter icon is set.
        if (!mainMode) {
            defaultState.titleRes = R.string.mode_slow_motion;
            defaultState.showTitle = true;
        }
        return defaultState;
    }

    @Override
    public com.android.camera.ui.zoom.ZoomState getZoomState() {
        com.android.camera.ui.zoom.ZoomState state = new com.android.camera.ui.zoom.ZoomState();
        state.supported = false;
        state.available = true;

        return state;
    }

    @Override
    protected VideoModule.ModeConfig createModeConfig() {
        VideoModule.ModeConfig config = new VideoModule.ModeConfig();
        config.startHint = R.drawable.slow_motion_start_to_recording;
        config.stopHint = R.drawable.slow_motion_stop_to_recording;
        // Marks this as a non-normal mode with its own start and stop drawables, no hint and touch
        // focus turned off.
        config.normalMode = false;
        config.showHint = false;
        config.allowTouchFocus = false;
        return config;
    }
}
