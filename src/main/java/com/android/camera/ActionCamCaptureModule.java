/*
 * Runs an action-cam video mode on top of VideoModule, opened on the WIDE lens. createPreviewSize
 * picks the video profile and capture rate and matches a YUV preview size to the profile's frame
 * size. createCaptureSetting then turns captureRate into the ACTION_CAM capture options and
 * records the resulting flash mode, so it only reflects the current profile if the preview size
 * step ran first. getModeOptions, getUiState, getZoomState and createModeConfig describe the UI:
 * camera switch, torch and wind-noise toggles, a mode title, no zoom and no touch focus.
 */
package com.android.camera;

import android.graphics.ImageFormat;
import android.media.CamcorderProfile;
import android.util.Pair;
import android.util.Range;

import com.android.camera.ui.zoom.ZoomState;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import app.camera.defaults.SettingsStore;

import camera.util.CameraId;

import java.util.List;

import app.burst.OzoManager;
import app.camera.util.CameraUtil;
import app.camera.util.ImageSize;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.CameraAppUI.ModeOptions2;
import app.camera3.CameraAppUI.ModeOptions2.ToggleOption;
import app.camera3.CameraAppUI.ModeUiState;
import app.camera3.CameraContext;
import app.camera3.FeatureFlags;
import app.sensor.FeatureSupport;

import logging.Log2;

public class ActionCamCaptureModule extends VideoModule{
  private final Log2.LogTag log = new Log2.LogTag("ActionCamCaptureModule");


  /**
   * Is one of three conditions that must all hold for the camera-switch toggle to be enabled, with
   * the feature support being busy and no burst running.
   */
  private boolean captureEnabled = false;

  public ActionCamCaptureModule(CameraContext context, int moduleIndex) {
    super(context, moduleIndex);
  }

  /**
   * Shows wind_on at the highlighted top position when enabling, and wind_off at the plain top
   * position otherwise, both with a duration of 2.
   */
  private void showWindNoiseToast(boolean enable) {
    int strId = enable ? R.string.wind_on : R.string.wind_off;
    ToastHelper.ToastPosition position = enable ?
            ToastHelper.ToastPosition.TOP_HIGHLIGHT :
            ToastHelper.ToastPosition.TOP;
    ToastHelper.showForDuration(strId, position, 2);
  }

  /**
   * Reacts only to CLICK_WHEN_DISABLED and ignores other policies. It shows the flash-disabled
   * toast if a flash controller exists with its sensor active, and the overheat toast otherwise.
   */
  private void handleDisabledClick(ButtonManager.ClickPolicy clickPolicy) {
    if (clickPolicy == ButtonManager.ClickPolicy.CLICK_WHEN_DISABLED) {
      if (flashController != null && flashController.isSensorActive()) {
        OverheatLock.showFlashDisabledToast();
      } else {
        ToastHelper.showForDuration(R.string.msg_device_overheat_toast, ToastHelper.ToastPosition.TOP, 2);
      }
    }
  }

  /**
   * Only index 1 counts as on, so 0 or any other index shows the off toast.
   */
  private void onWindNoiseChanged(int windNoise) {
    showWindNoiseToast(windNoise == 1);
  }

  @Override
  protected OneCameraCaptureSetting createCaptureSetting(CameraId cameraIndex) {
    String settingScope = SettingsStore.getCameraScope(cameraIndex.getIdString());

    // A positive captureRate becomes a fixed range whose lower and upper bounds are equal, so 30
    // gives [30, 30]. Zero or less passes null. The value is set in createPreviewSize.
    OneCameraCaptureSetting.CaptureOptions options =
        new OneCameraCaptureSetting.CaptureOptions.Builder()
            .setZoomRange(captureRate > 0 ?
                    new Range<>(captureRate, captureRate):null)
            .build();
    OneCameraCaptureSetting captureSetting = OneCameraCaptureSetting.create(
        OneCameraCaptureSetting.CaptureMode.ACTION_CAM,
        pictureSize,
        options,
        cameraContext.getSettingsStore(),
        getFeatureSupport(),
        settingScope,
        cameraFacing);
    // flashMode is refreshed on every build, so it matches the setting just returned.
    flashMode = captureSetting.getFlashModeSetting();
    return captureSetting;
  }

  @Override
  public ModeOptions2 getModeOptions() {
    FeatureSupport support = getFeatureSupport();
    // While a burst runs, the camera switch, the wind-noise toggle and the settings entry are all
    // disabled.
    boolean isRecoding = isBurstRunning();
    ModeOptions2 options = new ModeOptions2();

    options.putToggleOption(ButtonManager.ButtonItem.CAMERA, new ToggleOption.Builder()
            .setEnabled(support.isBusy() && captureEnabled && !isRecoding)
            .setIndexListener(createCameraSwitchCallback())
            .build());

    options.putToggleOption(ButtonManager.ButtonItem.TORCH, new ToggleOption.Builder()
            .setClickListener(this::handleDisabledClick)
            .setEnabled(support.isAvailable())
            .build());

    // Also needs wind-noise reduction to be enabled in OzoManager for the current Android context.
    options.putToggleOption(ButtonManager.ButtonItem.VIDEO_WIND_NOISE, new ToggleOption.Builder()
        .setEnabled(!isRecoding && OzoManager.getInstance(cameraContext.getAndroidContext()).isWnrEnabled())
        .setIndexListener(this::onWindNoiseChanged)
        .build());

    options.showGridLines = true;
    options.settingsEnabled = !isRecoding;
    options.showModeOptionsFlag = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.ENABLE_WATERMARK_VIDEO_SUPPORTED");
    options.showMoreSettings = isMoreSettingEnabled();
    return options;
  }

  /**
   * Turns mirroring off for every camera facing in this mode.
   */
  @Override
  protected boolean isMirrorEnabled(){
    return false;
  }

  @Override
  protected ImageSize createPreviewSize(CameraId cameraIndex) {
    // The pair carries the profile in first and the capture rate in second. The profile is kept
    // because its frame width and height choose the preview size below.
    Pair<CamcorderProfile, Integer> profileAndRate = cameraContext.getResolutionManager().getVideoProfile(cameraIndex, cameraFacing);
    camcorderProfile = profileAndRate.first;
    // Any lens other than DEFAULT forces a rate of 0, which makes createCaptureSetting pass a null
    // range.
    captureRate = (lensType != CameraControl.LensType.DEFAULT) ? 0 : profileAndRate.second;
    Log2.debug(log, "peekPictureSize() - mCaptureRate :" + captureRate);

    // Only YUV_420_888 output sizes are candidates. getOptimalSize picks among them using the
    // profile's videoFrameWidth and videoFrameHeight.
    List<ImageSize> frameSizes = cameraConfig.getOutputSizes(ImageFormat.YUV_420_888);
    return CameraUtil.getOptimalSize(
            frameSizes,
            camcorderProfile.videoFrameWidth,
            camcorderProfile.videoFrameHeight);
  }

  @Override
  protected int getPrefCameraId() {
    // Reads the camera id with getIntegerDefault under the shared key "pref_camera_id_key".
    return cameraContext.getSettingsStore().getIntegerDefault("pref_camera_id_key");
  }

  @Override
  public void init(CameraActivity cameraActivity, boolean keepMainUi, boolean isReload) {
    // Every init in this mode goes through initModule with LensType.WIDE, whatever lens a previous
    // mode used.
    this.initModule(cameraActivity, keepMainUi, isReload, CameraControl.LensType.WIDE);
  }


  @Override
  public ModeUiState getUiState() {
    ModeUiState state = new ModeUiState();
    state.shutterStyle = 2;
    // The action-cam title is shown only when the module is not the main mode. Shutter style 2
    // applies either way.
    if (!mainMode)
    {
      state.titleRes = R.string.mode_action_cam;
      state.showTitle = true;
    }
    return state;
  }

  @Override
  public ZoomState getZoomState() {
    ZoomState zoomState = new ZoomState();
    // Marks zoom as unsupported while leaving available true.
    zoomState.supported = false;
    zoomState.available = true;
    return zoomState;
  }


  @Override
  protected ModeConfig createModeConfig() {
    // Turns off normal mode and touch focus, and turns on the hint.
    ModeConfig config = new ModeConfig();
    config.normalMode = false;
    config.showHint = true;
    config.allowTouchFocus = false;
    return config;
  }
}
