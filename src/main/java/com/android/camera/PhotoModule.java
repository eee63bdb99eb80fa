package com.android.camera;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.CamcorderProfile;
import android.util.Pair;
import android.view.View;

import com.android.camera.ui.CountDownView;
import com.android.camera.ui.OverlayView;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import java.util.HashMap;

import app.burst.RecordListener;
import app.burst.StateListener;
import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;
import app.camera.RecordingConfig;
import app.camera.defaults.CameraDefaults;
import app.camera.defaults.HdrSettings;
import app.camera.util.AssistantController;
import app.camera.util.BarCodeLabelUtils;
import app.camera.util.HighResUtil;
import app.camera.util.ImageSize;
import app.camera.util.VideoUtils;
import app.camera2.CameraControl;
import app.camera2.CameraException2;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.CameraAppUI;
import app.camera3.CameraContext;
import app.camera3.DialogManager;
import app.camera.defaults.SettingsStore;
import app.capture.DefaultSensorInfo;
import app.photo.BarCodeInfo;
import barcode.BarCode;
import camera.burst.BurstEvents;
import camera.burst.BurstLifecycle;
import camera.burst.CaptureCallbacksHolder;
import camera.burst.PhotoBurstFacade;
import camera.burst.VideoControllerFactory;
import camera.util.CameraId;
import events.CameraEvents;
import logging.Log2;
import scene.CameraStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo mode: a still picture of the back or front camera on each shutter press, at the
 * picture size of the size settings. It is also the mode of the mode indexes that have no module
 * of their own, and the base of the macro mode. A long press on the shutter takes a burst or
 * records a video until the shutter is let go, as the "Long press on shutter" setting says.
 */
public class PhotoModule extends CaptureModule implements ShutterButton.ShutterLongPressListener {
    private static final Log2.LogTag TAG = new Log2.LogTag("PhotoModule");

    /** The mode UI; the macro mode puts its own in here. */
    protected ModuleBase uiController;
    private OverlayView overlayView;
    /** While a held shutter records, the camera is open for video. */
    private volatile boolean videoMode;
    /** The camera reopens for video; the recording starts when it is ready. */
    private volatile boolean recordOnReady;
    private boolean shutterHeld;
    private CamcorderProfile camcorderProfile;
    private int captureRate;

    /** Hears the shutter let go after a long press. */
    private final ShutterButton.ShutterListener releaseListener = new ShutterButton.ShutterListener() {
        @Override
        public void onShutterButtonPressed(boolean pressed) {
        }

        @Override
        public void onShutterButtonClick() {
        }

        @Override
        public void onShutterButtonReleased() {
            onLongPressReleased();
        }

        @Override
        public void onShutterCoordinate(ShutterButton.TouchCoordinate coordinate) {
        }
    };

    /** Hears the images of a burst session as they are saved, and its end. */
    private final BurstEvents burstEvents = new BurstEvents() {
        @Override
        public void onFrame(int frameIndex) {
            scheduler.execute(() -> {
                if (uiController instanceof PhotoUI) {
                    ((PhotoUI) uiController).setBurstCount(frameIndex);
                }
            });
        }

        @Override
        public void onDone() {
            scheduler.execute(() -> {
                if (uiController instanceof PhotoUI) {
                    ((PhotoUI) uiController).showBurstUi(false);
                }
            });
        }
    };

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
        // The options' AE lock flag is the one that isBurstEnabled reads: the camera gets a burst
        // taker for a held shutter.
        OneCameraCaptureSetting.CaptureOptions options =
                new OneCameraCaptureSetting.CaptureOptions.Builder().setAeLocked(true).build();
        OneCameraCaptureSetting setting = OneCameraCaptureSetting.create(getModeType(), pictureSize, options,
                cameraContext.getSettingsManager(), getFeatureSupport(),
                SettingsStore.getCameraScope(cameraId.getIdString()), cameraFacing);
        if (!videoMode) {
            return setting;
        }
        // A held shutter's recording runs the photo settings in a video session.
        HashMap<Short, Object> overrides = new HashMap<>();
        overrides.put((short) -255, OneCameraCaptureSetting.CaptureMode.VIDEO);
        return OneCameraCaptureSetting.copyWithOverrides(setting, overrides);
    }

    @Override
    protected ImageSize createPreviewSize(CameraId cameraId) throws CameraException2 {
        if (videoMode) {
            Pair<CamcorderProfile, Integer> profile = cameraContext.getResolutionManager()
                    .getVideoProfile(cameraId, cameraFacing);
            camcorderProfile = profile.first;
            captureRate = profile.second;
        }
        return cameraContext.getResolutionManager().getPictureSize(cameraId, cameraFacing);
    }

    @Override
    protected CaptureCallbacksHolder createBurstController(OneCameraCaptureSetting setting) {
        BurstLifecycle lifecycle = new BurstLifecycle() {
            @Override
            public void onStart() {
                cameraContext.getDialogManager().lockOrientation();
            }

            @Override
            public void onFinish() {
                cameraContext.getDialogManager().unlockOrientation();
            }
        };
        if (videoMode) {
            CaptureCallbacksHolder recorder = VideoControllerFactory.create(cameraContext, setting, lifecycle,
                    new LongPressRecordListener());
            recorder.setCallback(new app.burst.RecordingConfig.Builder()
                    .setProfile(camcorderProfile)
                    .setCaptureRate(captureRate)
                    .setStateListener(new StateListener() {
                        @Override
                        public void onRecordingTextChanged(String text) {
                            if (uiController instanceof PhotoUI) {
                                ((PhotoUI) uiController).setRecordingTime(text);
                            }
                        }

                        @Override
                        public void onNearLimitChanged(boolean nearLimit) {
                        }
                    })
                    .build());
            return recorder;
        }
        return new PhotoBurstFacade(cameraContext, lifecycle, this);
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
    public void resume() {
        super.resume();
        CameraAppUI appUi = cameraContext.getCameraAppUI();
        appUi.setShutterLongPressSupported(true);
        appUi.addShutterLongListener(this);
        appUi.addShutterListener(releaseListener);
    }

    @Override
    public void pause() {
        CameraAppUI appUi = cameraContext.getCameraAppUI();
        appUi.setShutterLongPressSupported(false);
        appUi.removeShutterLongListener(this);
        appUi.removeShutterListener(releaseListener);
        shutterHeld = false;
        recordOnReady = false;
        videoMode = false;
        super.pause();
    }

    /**
     * Starts a burst, or reopens the camera for a recording that starts once it is ready, as the
     * long press setting says; either ends when the shutter is let go. Other values leave the
     * press to be a click.
     */
    @Override
    public boolean onShutterButtonLongPressed() {
        boolean video = getString(R.string.pref_camera_long_press_on_shutter_record_video).equals(getLongPressAction());
        if (!(video || isBurstMode(this)) || burstController == null || videoMode || !isBurstAvailable()) {
            return false;
        }
        shutterHeld = true;
        if (video) {
            videoMode = true;
            recordOnReady = true;
            refreshPreviewState();
        } else {
            startLongPressCapture();
        }
        return true;
    }

    private String getString(int id) {
        return cameraContext.getAndroidContext().getString(id);
    }

    /** The "Long press on shutter" setting. */
    private String getLongPressAction() {
        return cameraContext.getSettingsStore().getString("default_scope", "pref_camera_long_press_on_shutter_key");
    }

    /** The held shutter's burst or recording, with the session ProcessorFactory chooses. */
    private void startLongPressCapture() {
        DialogManager.DialogState dialogState = cameraContext.getDialogManager().getState();
        if (!videoMode && uiController instanceof PhotoUI) {
            ((PhotoUI) uiController).showBurstUi(true);
        }
        ProcessorFactory factory = new ProcessorFactory(this, getCurrentTimeMillis(), dialogState);
        burstController.startBurst(factory::createRequest, dialogState, cameraFacing,
                DefaultSensorInfo.create(cameraContext.getDialogManager(), cameraConfig).getSensorData().getDegrees());
    }

    private void onLongPressReleased() {
        if (!shutterHeld) {
            return;
        }
        shutterHeld = false;
        if (isBurstRunning()) {
            burstController.stopBurst();
        } else if (videoMode && !recordOnReady) {
            leaveVideoMode();
        }
    }

    private void leaveVideoMode() {
        videoMode = false;
        refreshPreviewState();
    }

    @Override
    protected void onCameraReadyStateChanged(boolean readyForCapture, boolean alpha) {
        super.onCameraReadyStateChanged(readyForCapture, alpha);
        // The camera reopened for a held shutter: record, or go back when it was let go meanwhile.
        if (readyForCapture && recordOnReady && isModuleReady()) {
            recordOnReady = false;
            scheduler.execute(() -> {
                if (shutterHeld) {
                    startLongPressCapture();
                } else {
                    leaveVideoMode();
                }
            });
        }
    }

    /** The recording of a held shutter: the recording time on screen while it runs. */
    private final class LongPressRecordListener implements RecordListener {
        @Override
        public void setPaused(boolean paused) {
        }

        @Override
        public void onRecordPaused(boolean paused) {
        }

        @Override
        public void onBurstStarting() {
        }

        @Override
        public void onPauseRequested(boolean paused) {
        }

        @Override
        public void onFrameReady(int imageOrientation, boolean hasClosable) {
            if (uiController instanceof PhotoUI) {
                ((PhotoUI) uiController).showRecordingUi(true, null);
            }
        }

        @Override
        public void onBurstStopping() {
        }

        @Override
        public void onBurstStopped() {
            if (uiController instanceof PhotoUI) {
                ((PhotoUI) uiController).showRecordingUi(false, null);
            }
            leaveVideoMode();
        }
    }

    /* What ProcessorFactory asks the module it chooses a long press's session for. */

    static boolean isVideoMode(PhotoModule module) {
        return module.videoMode;
    }

    static boolean isBurstMode(PhotoModule module) {
        return module.getString(R.string.pref_camera_long_press_on_shutter_burstshots).equals(module.getLongPressAction());
    }

    static BurstEvents getBurstCallback(PhotoModule module) {
        return module.burstEvents;
    }

    /** A burst session: it saves each image of the burst. */
    static CameraActivity2 createBurstRequest(PhotoModule module, PhotoCaptureParameters params) {
        CameraActivity2 request = module.createCaptureRequest(params);
        request.setCaptureMode(CameraControl.PhotoRequest.CaptureMode.BURST);
        return request;
    }

    /** The session of a held shutter's recording, with the audio of the audio setting. */
    static CameraActivity2 createVideoRequest(PhotoModule module, long timestamp, DialogManager.DialogState dialogState) {
        CamcorderProfile profile = module.camcorderProfile;
        RecordingConfig config = new RecordingConfig.Builder()
                .setProfile(profile)
                .setAudioEnabled(module.cameraContext.getSettingsStore().getBoolean("default_scope",
                        "pref_ozo_audio_key", true))
                .build();
        module.getServices().getCaptureSessionManager().addListener(module.savedListener);
        CameraActivity2 session = module.getServices().getCaptureSessionManager().createVideoSession(
                VideoUtils.formatFileName(module.cameraContext.getAndroidContext(), timestamp), timestamp,
                module.cameraContext.getLocationProvider().getLocation(), config);
        session.setCaptureMode(CameraControl.PhotoRequest.CaptureMode.VIDEO);
        session.startSessionWithBitmap(null, new ImageSize(profile.videoFrameWidth, profile.videoFrameHeight), null);
        return session;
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
     * pressed meanwhile stops it. A voice capture counts down from the assistant's timer. Returns
     * whether the shot waits or was stopped.
     */
    private boolean startCountDown() {
        int seconds = AssistantController.getInstance().isVoiceLaunch()
                ? AssistantController.getInstance().getTimerSeconds()
                : cameraContext.getSettingsStore().getInteger("default_scope",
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
