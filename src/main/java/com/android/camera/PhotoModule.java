package com.android.camera;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.android.camera.ui.CountDownView;
import com.android.camera.ui.OverlayView;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;
import app.camera.defaults.CameraDefaults;
import app.camera.defaults.HdrSettings;
import app.camera.util.BarCodeLabelUtils;
import app.camera.util.HighResUtil;
import app.camera.util.ImageSize;
import app.camera2.CameraControl;
import app.camera2.CameraException2;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.CameraAppUI;
import app.camera3.CameraContext;
import app.camera.defaults.SettingsStore;
import app.photo.BarCodeInfo;
import barcode.BarCode;
import camera.burst.CaptureCallbacksHolder;
import camera.util.CameraId;
import events.CameraEvents;
import logging.Log2;
import scene.CameraStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo mode: a still picture of the back or front camera on each shutter press, at the
 * picture size of the size settings. It is also the mode of the mode indexes that have no module
 * of their own, and the base of the macro mode.
 */
public class PhotoModule extends CaptureModule {
    private static final Log2.LogTag TAG = new Log2.LogTag("PhotoModule");

    /** The mode UI; the macro mode puts its own in here. */
    protected ModuleBase uiController;
    private OverlayView overlayView;

    public PhotoModule(CameraContext appContext, int moduleId) {
        super(appContext, moduleId);
    }

    /** The capture mode that the camera is set up for. */
    protected OneCameraCaptureSetting.CaptureMode getModeType() {
        return OneCameraCaptureSetting.CaptureMode.PHOTO;
    }

    /** The flash button of the mode, by the camera in use. */
    protected ButtonManager.ButtonItem getFlashMode() {
        return cameraFacing == CameraControl.CameraFacing.FRONT
                ? ButtonManager.ButtonItem.FLASH_FRONT : ButtonManager.ButtonItem.FLASH_BACK;
    }

    @Override
    protected OneCameraCaptureSetting createCaptureSetting(CameraId cameraId) {
        return OneCameraCaptureSetting.create(getModeType(), pictureSize, null,
                cameraContext.getSettingsManager(), getFeatureSupport(),
                SettingsStore.getCameraScope(cameraId.getIdString()), cameraFacing);
    }

    @Override
    protected ImageSize createPreviewSize(CameraId cameraId) throws CameraException2 {
        return cameraContext.getResolutionManager().getPictureSize(cameraId, cameraFacing);
    }

    @Override
    protected CaptureCallbacksHolder createBurstController(OneCameraCaptureSetting setting) {
        return null;
    }

    @Override
    protected SecondaryPreview createPreviewSurface(int previewWidth, int previewHeight) {
        return null;
    }

    @Override
    protected ModuleBase createModuleUi(CameraActivity activity, View modeRoot) {
        uiController = new PhotoUI(activity, modeRoot, null, null, null, null, null,
                getModeType(), scheduler);
        return uiController;
    }

    @Override
    protected void releaseModuleResources() {
        uiController = null;
        overlayView = null;
    }

    @Override
    public CameraAppUI.ModeOptions2 getModeOptions() {
        CameraAppUI.ModeOptions2 options = new CameraAppUI.ModeOptions2();
        options.putToggleOption(ButtonManager.ButtonItem.CAMERA,
                new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                        .setEnabled(getFeatureSupport().isBusy())
                        .setIndexListener(createCameraSwitchCallback())
                        .build());
        options.putToggleOption(getFlashMode(),
                new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                        .setEnabled(cameraFacing == CameraControl.CameraFacing.FRONT
                                || getFeatureSupport().isAvailable())
                        .build());
        // Timer and ratio sit in the top panel when there is one; HDR shows where the capture reads it.
        boolean moreSettings = isMoreSettingEnabled();
        options.putToggleOption(cameraFacing == CameraControl.CameraFacing.FRONT
                        ? ButtonManager.ButtonItem.COUNTDOWN_FRONT : ButtonManager.ButtonItem.COUNTDOWN_BACK,
                new CameraAppUI.ModeOptions2.ToggleOption.Builder().setEnabled(!moreSettings).build());
        options.putToggleOption(HighResUtil.setupRatioIcons(cameraFacing, null, null),
                new CameraAppUI.ModeOptions2.ToggleOption.Builder().setEnabled(!moreSettings).build());
        options.putToggleOption(ButtonManager.ButtonItem.HDR, new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                .setIndexListener(mode -> HdrSettings.setHdrMode(cameraContext.getAppContext(),
                        cameraContext.getSettingsStore(), mode))
                .setEnabled(getFeatureSupport().isFlashSupported())
                .build());
        options.showGridLines = true;
        options.showModeOptionsFlag = true;
        options.settingsEnabled = true;
        options.showMoreSettings = moreSettings;
        return options;
    }

    @Override
    public void onPreferenceChanged(SettingsStore settings, String key) {
        super.onPreferenceChanged(settings, key);
        // The picture size follows the ratio: the camera restarts with it.
        if (CameraDefaults.getPictureRatioKey(cameraFacing).equals(key)) {
            refreshPreviewState();
        }
    }

    @Override
    public CameraAppUI.ModeUiState getUiState() {
        CameraAppUI.ModeUiState state = new CameraAppUI.ModeUiState();
        state.shutterIcon = R.drawable.photo_shutter;
        return state;
    }

    public void setOverlayView(OverlayView overlayView) {
        this.overlayView = overlayView;
    }

    @Override
    public void onShutterButtonClick() {
        if (cameraControl == null) {
            Log2.w(TAG, "Not taking picture since Camera is closed.");
            CameraEvents.report(26);
            return;
        }
        if (!isModuleReady() || isCaptureIgnored("takePictureNow")) {
            Log2.w(TAG, "Not taking picture: module not ready or shutter ignored.");
            CameraEvents.report(26);
            return;
        }
        if (!startCountDown()) {
            takePicture();
        }
    }

    /**
     * With the timer set, the shot waits for the count down; the shutter or the cancel button
     * pressed meanwhile stops it. Returns whether the shot waits or was stopped.
     */
    private boolean startCountDown() {
        int seconds = cameraContext.getSettingsStore().getInteger("default_scope",
                CameraDefaults.getCountdownDurationKey(cameraFacing));
        if (!(uiController instanceof PhotoUI) || seconds <= 0) {
            return false;
        }
        PhotoUI ui = (PhotoUI) uiController;
        CameraAppUI appUi = cameraContext.getCameraAppUI();
        if (ui.isCountingDown()) {
            ui.cancelCountDown();
            appUi.resetToCapture();
            return true;
        }
        appUi.setCancelClickListener(v -> {
            ui.cancelCountDown();
            appUi.resetToCapture();
        });
        ui.setCountDownStatusListener(new CountDownView.CountDownListener() {
            @Override
            public void onRemainingSecondsChanged(int secondsLeft) {
            }

            @Override
            public void onCountDownFinished() {
                appUi.resetToCapture();
                if (cameraControl != null && isModuleReady()) {
                    takePicture();
                }
            }
        });
        appUi.returnToCancelMode();
        ui.startCountDown(seconds);
        return true;
    }

    private void takePicture() {
        acquireCpuBoost(3000);
        boolean mirror = cameraFacing == CameraControl.CameraFacing.FRONT
                && CameraDefaults.isMirrorKeyEnabled(cameraContext.getSettingsManager());
        CameraActivity2 captureRequest = createCaptureRequest(
                new PhotoCaptureParameters.PhotoCaptureParametersBuilder()
                        .setMirror(mirror)
                        .setCallback(this)
                        .build());
        int rotation = cameraContext.getOrientationManager().getState().getDegrees();
        CameraControl.PhotoRequest photo = new CameraControl.PhotoRequest(captureRequest.getTitle(),
                rotation, cameraContext.getLocationProvider().getLocation(),
                cameraContext.getAndroidContext().getExternalCacheDir(),
                cameraContext.getFatalErrorHandler(), this,
                data -> cameraContext.getFrameConsumer().accept(data),
                zoomValue, 0.0f, CameraControl.PhotoRequest.CaptureMode.NORMAL, false);
        saveCapturedImage(captureRequest, overlayView);
        if (cameraFacing == CameraControl.CameraFacing.FRONT) {
            cameraContext.getScreenFlashController().onCaptureStarted();
        }
        cameraControl.startCapture(photo, captureRequest);
    }

    @Override
    protected void onPreviewStarted() {
        super.onPreviewStarted();
        // The codes that the QR checker finds go to the UI; a tap on a code's card opens it.
        cameraControl.setResultListener(this::onBarCodes);
        cameraContext.getCameraAppUI().setBarCodeClickListener(
                barCode -> BarCodeLabelUtils.performAction(cameraContext.getActivity(), barCode));
    }

    /**
     * Shows the codes of a preview frame on the preview, moved from frame pixels to the
     * -1000..1000 space of the preview and turned upright as the preview shows the frame, and the
     * card of a single code.
     */
    private void onBarCodes(CameraStatus status) {
        if (!(uiController instanceof PhotoUI)) {
            return;
        }
        Matrix toPreview = new Matrix();
        toPreview.setRectToRect(new RectF(0, 0, status.frameInfo.width, status.frameInfo.height),
                new RectF(-1000, -1000, 1000, 1000), Matrix.ScaleToFit.FILL);
        toPreview.postRotate(status.frameInfo.orientation);
        List<BarCode> barCodes = new ArrayList<>();
        for (Object found : status.detections) {
            toPreview.mapRect(((BarCode) found).bounds);
            barCodes.add((BarCode) found);
        }
        ((PhotoUI) uiController).setBarCodeConvertData(barCodes);
        if (barCodes.size() == 1) {
            ToastHelper.showNotice(new BarCodeInfo(barCodes.get(0)), 3);
        }
    }

    /** A tap on a code shown on the preview opens it instead of focusing there. */
    @Override
    protected boolean handlePreviewTap(Point point) {
        BarCode barCode = uiController instanceof PhotoUI
                ? ((PhotoUI) uiController).getBarCodeAt(point) : null;
        if (barCode != null) {
            BarCodeLabelUtils.performAction(cameraContext.getActivity(), barCode);
            return true;
        }
        return super.handlePreviewTap(point);
    }
}
