/*
 * Configures a rear-camera video module for DIV_TIMELAPSE recording. createPreviewSize takes a
 * hyperlapse camcorder profile and capture rate from the resolution manager and picks the YUV
 * preview size that fits the profile's frame. createCaptureSetting then builds the capture request
 * with that rate. The module fixes its mode options, zoom state, shutter icons and mode config,
 * and it sends recording time and level updates to the DivTimeLapseUI it creates.
 */
package com.android.camera;

import android.graphics.ImageFormat;
import android.media.CamcorderProfile;
import android.util.Pair;
import android.util.Range;
import android.view.View;

import com.android.camera.ui.zoom.ZoomState;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import app.burst.TimestampListener;

import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;

import app.camera3.CameraAppUI;
import app.camera3.CameraContext;
import app.camera3.FeatureFlags;

import app.camera.defaults.SettingsStore;

import camera.util.CameraId;

import logging.Log2;

import app.sensor.FeatureSupport;

import java.util.List;

import app.camera.util.CameraUtil;
import app.camera.util.ImageSize;

public class DivTimeLapseCaptureModule extends VideoModule {
    private final Log2.LogTag LOG = new Log2.LogTag("DivTimeLapseCaptureModule");

    public DivTimeLapseCaptureModule(CameraContext context, int moduleIndex) {
        super(context, moduleIndex);
    }

    @Override
    protected boolean isFrontCamera() {
        return false;
    }

    @Override
    protected void updateBatteryLevel(int audioLevel) {
        // While destroyed is set, level updates are dropped. The lock makes the check
        // consistent with whatever sets the flag under the same monitor.
        synchronized (destroyed) {
            if (destroyed.get()) {
                return;
            }
        }
        if (videoUi != null) {
            videoUi.onAudioLevelChanged(audioLevel);
        }
    }

    @Override
    protected OneCameraCaptureSetting createCaptureSetting(CameraId cameraId) {
        // The setting scope is keyed by the camera id string.
        String mCurrentSetting = SettingsStore.getCameraScope(cameraId.getIdString());

        // Both ends of the range are captureRate, the value createPreviewSize stores from the
        // hyperlapse profile.
        OneCameraCaptureSetting.CaptureOptions captureOption =
                new OneCameraCaptureSetting.CaptureOptions.Builder()
                .setZoomRange(new Range<>(captureRate, captureRate))
                .build();

        OneCameraCaptureSetting request = OneCameraCaptureSetting.create(
                OneCameraCaptureSetting.CaptureMode.DIV_TIMELAPSE, pictureSize,
                captureOption,
                cameraContext.getSettingsStore(), getFeatureSupport(),
                mCurrentSetting, cameraFacing);
        // The flash mode is taken from the built request so the module's flash state matches it.
        flashMode = request.getFlashModeSetting();
        return request;
    }

    @Override
    public CameraAppUI.ModeOptions2 getModeOptions() {
        FeatureSupport featureSupport = getFeatureSupport();
        boolean burstRunning = isBurstRunning();
        CameraAppUI.ModeOptions2 modeOptions = new CameraAppUI.ModeOptions2();
        // The camera switch is enabled only while isBusy() is true and no burst is running;
        // settings are also disabled during a burst.
        modeOptions.putToggleOption(ButtonManager.ButtonItem.CAMERA,
                new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                        .setEnabled(featureSupport.isBusy() && !burstRunning)
                        .setIndexListener(createCameraSwitchCallback())
                        .build());

        modeOptions.putToggleOption(ButtonManager.ButtonItem.TORCH,
                new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                        .setClickListener(this::handleTorchClick)
                        .setEnabled(featureSupport.isAvailable())
                        .build());
        modeOptions.showGridLines = true;
        modeOptions.settingsEnabled = !burstRunning;

        // The mode options flag follows the watermark video feature flag.
        modeOptions.showModeOptionsFlag = FeatureFlags.getInstance().isSupported(
                "com.hmdglobal.feature.camera.ENABLE_WATERMARK_VIDEO_SUPPORTED");
        modeOptions.showMoreSettings = isMoreSettingEnabled();
        return modeOptions;
    }

    private void handleTorchClick(ButtonManager.ClickPolicy result) {
        // Only taps on a disabled torch react. A toast is shown: the flash-disabled one if the
        // flash controller's sensor is active, otherwise the overheat one for 2 units at the top.
        if (result == ButtonManager.ClickPolicy.CLICK_WHEN_DISABLED) {
            if (flashController != null && flashController.isSensorActive()) {
                OverheatLock.showFlashDisabledToast();
            } else {
                ToastHelper.showForDuration(R.string.msg_device_overheat_toast, ToastHelper.ToastPosition.TOP, 2);
            }
        }
    }

    @Override
    protected boolean isMirrorEnabled() {
        return false;
    }

    @Override
    protected ImageSize createPreviewSize(CameraId cameraId) {
        // The pair's first value becomes the camcorder profile and its second the capture rate;
        // both are stored on the module for later use.
        Pair<CamcorderProfile, Integer> threeTuple = cameraContext.getResolutionManager().getHyperlapseProfile(
                cameraId, cameraFacing, false, true);
        camcorderProfile = threeTuple.first;
        captureRate = threeTuple.second;
        Log2.d(LOG, "peekPictureSize() - mCaptureRate :" + captureRate);
        List<ImageSize> imageSizes = cameraConfig.getOutputSizes(ImageFormat.YUV_420_888);
        // Returns the YUV_420_888 output size that CameraUtil judges best for the profile's video
        // frame width and height.
        return CameraUtil.getOptimalSize(imageSizes,
                camcorderProfile.videoFrameWidth,
                camcorderProfile.videoFrameHeight);
    }

    @Override
    public CameraAppUI.ModeUiState getUiState() {
        CameraAppUI.ModeUiState modeUiState = new CameraAppUI.ModeUiState();
        modeUiState.shutterIcon = R.drawable.super_slow_start_to_recording;
        modeUiState.shutterBackgroundIcon = R.drawable.timelapse_circular_timer;
        // The timelapse title is shown only when this is not the main mode.
        if (!mainMode) {
            modeUiState.titleRes = R.string.mode_timelapse;
            modeUiState.showTitle = true;
        }
        return modeUiState;
    }

    @Override
    public ZoomState getZoomState() {
        FeatureSupport featureSupport = getFeatureSupport();
        ZoomState zoomState = new ZoomState();
        // Zoom is supported except on the front camera, but it is always locked.
        zoomState.supported = cameraFacing != CameraControl.CameraFacing.FRONT;
        zoomState.available = true;
        zoomState.locked = true;
        zoomState.zoomType = ZoomState.ZoomType.fromLensType(lensType);

        // The wide lens shortcut is offered only when the feature support reports WIDE; the
        // default lens shortcut is always present.
        zoomState.wideClickListener = featureSupport.supportsMode(CameraControl.LensType.WIDE)
                ? createLensClickListener(CameraControl.LensType.WIDE) : null;
        zoomState.defaultClickListener = createLensClickListener(CameraControl.LensType.DEFAULT);

        return zoomState;
    }

    @Override
    protected ModuleBase createVideoUi(CameraActivity activity, View fragmentRoot) {
        // Stored in videoUi so that level updates and the timestamp listener can reach the UI.
        videoUi = new DivTimeLapseUI(activity, fragmentRoot,
                recordingState, captureTrigger);
        return videoUi;
    }

    @Override
    protected TimestampListener getPreviewConfig() {
        return new TimestampListener() {
            @Override
            public void onTimestamp(long millis) {
                // videoUi is read once into a local, so the null check and the call use the same
                // reference.
                VideoModuleUi uiCommon = videoUi;
                if (uiCommon != null) {
                    uiCommon.onRecordingTimeChanged(millis);
                }
            }
        };
    }

    @Override
    protected CameraControl.PhotoRequest.CaptureMode getRecordingMode() {
        return CameraControl.PhotoRequest.CaptureMode.DIV_TIMELAPSE;
    }

    @Override
    protected ModeConfig createModeConfig() {
        ModeConfig modeConfig = new ModeConfig();
        // Recording start and stop hints are shown, and touch focus is turned off for this mode.
        modeConfig.startHint = R.drawable.super_slow_start_to_recording;
        modeConfig.stopHint = R.drawable.super_slow_stop_to_recording;
        modeConfig.normalMode = false;
        modeConfig.showHint = true;
        modeConfig.allowTouchFocus = false;
        return modeConfig;
    }
}
