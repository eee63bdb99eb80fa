/*
 * Runs the video capture mode. It picks a CamcorderProfile from the intent's quality extra or the
 * camera's default, chooses a preview size to match, and builds capture settings that are mirrored
 * when canSwitch allows it. It also creates a recording session whose callbacks drive the muting,
 * the shutter, the bar, the buttons and the video UI. createModeUi and createIntent must run
 * before createBurstFacade, because the session callbacks use videoUi and the recording config
 * reads the profile. Done and Retake only post events to the overlay event bus, and close cancels
 * any live session.
 */
package app.camera.module;

import overlay.OverlayHost;

import android.graphics.ImageFormat;
import android.media.CamcorderProfile;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;

import app.burst.RecordListener;
import app.burst.RecordingConfig;
import app.burst.StateListener;

import app.camera.util.CameraUtil;
import app.camera.util.ImageSize;

import app.camera.video.ModeUi;
import app.camera.video.VideoModeUi;
import video.VideoUiImpl;

import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;

import app.camera3.CameraAppUI;
import app.camera3.CameraContext;
import app.camera3.FeatureFlags;

import app.model.ResetEvent;
import app.model.ShownEvent;
import app.model.StopEvent;

import app.sensor.FeatureSupport;

import camera.burst.BurstLifecycle;
import camera.burst.CaptureCallbacksHolder;
import camera.burst.VideoControllerFactory;

import camera.util.CameraId;

import com.android.camera.ButtonManager;
import com.android.camera.VolumeMuteController;

import logging.Log2;

import common.Releasable;

/**
 * Video recording mode. It keeps at most one recording session, the CamcorderProfile that
 * createIntent picked, and the UI listener behind a weak reference.
 */
public class VideoModule extends BaseCameraModule implements CameraModule.RecordingHost {
    private static final Log2.LogTag TAG = new Log2.LogTag("ResModuleVideo");

    /**
     * Holds the session from the latest createBurstFacade. Each new call cancels and replaces it,
     * and close cancels and clears it.
     */
    private CaptureCallbacksHolder recordingSession;
    private CamcorderProfile camcorderProfile;
    /**
     * Kept weak so the module does not hold the UI listener alive. Each use checks both the
     * reference and its referent for null.
     */
    private WeakReference<app.camera.video.RecordListener> uiListener;

    /**
     * Assigned only by createModeUi, and a later call replaces it, so callbacks reach the newest
     * mode UI.
     */
    private VideoUiImpl videoUi;

    /**
     * Copies recording text updates into the status text. videoUi is dereferenced without a
     * check, so createModeUi must have run before any text is reported.
     */
    private StateListener statusListener = new StateListener() {
        // Near-limit changes are ignored here; only text updates reach the UI.
        @Override
        public void onNearLimitChanged(boolean nearLimit) {
        }

        @Override
        public void onRecordingTextChanged(String text) {
            videoUi.setStatusText(text);
        }
    };

    @Override
    public CaptureCallbacksHolder createBurstFacade(CameraModule.ModuleParams config) {
        // The session is built from the legacy store, not from the ModuleParams context that
        // createIntent reads.
        CameraContext context = config.getContext().getLegacyStore();
        OneCameraCaptureSetting captureSetting = config.getCaptureParams();
        // An earlier session is cancelled and dropped first, so the module holds at most one
        // session.
        if (recordingSession != null) {
            recordingSession.cancel();
            recordingSession = null;
        }

        final CameraContext finalContext = context;
        // The BurstLifecycle passes start and finish straight to the store's own burst lifecycle.
        recordingSession = VideoControllerFactory.create(context, captureSetting, new BurstLifecycle() {
                    public void onStart() {
                        context.getBurstLifecycle().onStart();
                    }

                    public void onFinish() {
                        context.getBurstLifecycle().onFinish();
                    }
                }, new RecordListener() {
                    // Both fields belong to this listener and so last for one session.
                    // muteController is made on start, and releasable is taken when the first
                    // frame arrives.
                    private Releasable releasable;
                    private VolumeMuteController muteController;

                    // Pause callbacks only log or do nothing, so pausing changes no UI or mute
                    // state here.
                    public void onRecordPaused(boolean paused) {
                        Log2.info(TAG, "onRecordingPaused() - paused:" + paused);
                    }

                    public void onBurstStarting() {
                        Log2.info(TAG, "onRecordingStarting");
                        // The same check runs in onBurstStopped, so with notification on a start
                        // followed by a stop gives the listener two toggles.
                        if (finalContext.shouldNotifyRecording() && uiListener != null && uiListener.get() != null) {
                            uiListener.get().onRecordingToggled();
                        }
                        // Muting lasts until onBurstStopped calls stopMuting on this same
                        // controller.
                        muteController = new VolumeMuteController(finalContext.getAndroidContext());
                        muteController.startMuting();
                        finalContext.getAppUi().setShutterButtonEnabled(false, false);
                    }

                    public void setPaused(boolean paused) {
                    }

                    public void onPauseRequested(boolean pausing) {
                        Log2.info(TAG, "onRecordingPausing() - pausing:" + pausing);
                    }

                    // On the first frame the store is marked as recording and the mode UI
                    // refreshed before videoUi is switched to active. videoUi gets the sensor
                    // orientation with false as its second argument.
                    public void onFrameReady(int sensorOrientation, boolean mirror) {
                        Log2.info(TAG, "onRecordingStarted");
                        finalContext.getAppUi().showBar();
                        finalContext.setRecording(true);
                        finalContext.invalidateModeUi(true);

                        videoUi.setRecordingOrientation(sensorOrientation, false);
                        videoUi.setRecordingActive(true);

                        // CAMERA_INTENT is hidden outright and shown again in onBurstStopped. The
                        // lens button is hidden through a Releasable kept for onBurstStopped to
                        // close.
                        finalContext.getButtonManager().hideButton(ButtonManager.ButtonItem.CAMERA_INTENT);
                        releasable = finalContext.getButtonManager().hideButtonAndGetRestore(ButtonManager.ButtonItem.GOOGLE_LENS,
                                true);
                        finalContext.getAppUi().enterRecordMode();
                    }

                    // Stop order: unmute, notify the listener, then clear the recording flag. The
                    // UI is restored only while the store is not destroyed, and the lens
                    // Releasable is closed either way.
                    public void onBurstStopped() {
                        Log2.info(TAG, "onRecordingStopped");
                        // Null if onBurstStarting never ran for this session.
                        if (muteController != null) {
                            muteController.stopMuting();
                        }

                        if (finalContext.shouldNotifyRecording() && uiListener != null && uiListener.get() != null) {
                            uiListener.get().onRecordingToggled();
                        }
                        finalContext.setRecording(false);
                        // For a destroyed store, only the mute state, the listener toggle and the
                        // recording flag are reset.
                        if (!finalContext.isDestroyed()) {
                            finalContext.invalidateModeUi(true);
                            videoUi.setRecordingActive(false);
                            finalContext.getButtonManager().showButton(ButtonManager.ButtonItem.CAMERA_INTENT);
                            finalContext.getAppUi().enterIntentReviewMode();
                        }

                        // Closed and then nulled, so a second stop callback finds nothing to
                        // close.
                        if (releasable != null) {
                            releasable.close();
                            releasable = null;
                        }
                    }

                    // Disables the shutter and hides the bar while stopping; onFrameReady is where
                    // the bar was shown.
                    public void onBurstStopping() {
                        Log2.info(TAG, "onRecordingStopping");
                        finalContext.getAppUi().setShutterButtonEnabled(false, false);
                        finalContext.getAppUi().hideBar();
                    }
                }
        );
        // camcorderProfile is set only in createIntent, so that method must run first or the
        // config is built with a null profile.
        recordingSession.setCallback(new RecordingConfig.Builder()
                .setProfile(camcorderProfile)
                .setStateListener(statusListener)
                .build());
        // The same instance stays in recordingSession for getBurstFacade until it is replaced or
        // closed.
        return recordingSession;
    }

    /**
     * Sets camcorderProfile as a side effect and returns the preview size chosen for it. For
     * example, a 1920x1080 profile makes getOptimalSize search the YUV_420_888 sizes with 1920 and
     * 1080 as the target width and height.
     */
    @Override
    public ImageSize createIntent(CameraModule.ModuleParams config) {
        ImageSize size;
        app.camera.module.CameraContext context = config.getContext();
        CameraId cameraId = config.getCameraId();
        CameraControl.CameraFacing facing = config.getFacing();
        CameraConfig cameraConfig = config.getCameraConfig();
        // getIntExtra falls back to 0 if the extra is present but not an int.
        if (context.getIntent().hasExtra("android.intent.extra.videoQuality")) {
            // The resolution manager returns a pair, and only its first element, cast to
            // CamcorderProfile, is kept.
            camcorderProfile = (CamcorderProfile) context.getResolutionManager().getVideoProfileByQuality(
                    cameraId, facing, context.getIntent().getIntExtra("android.intent.extra" +
                            ".videoQuality", 0)).first;
        } else {
            camcorderProfile = (CamcorderProfile) context.getResolutionManager().getDefaultVideoProfile(cameraId, facing).first;
        }
        List<ImageSize> previewSizes = cameraConfig.getOutputSizes(ImageFormat.YUV_420_888);
        // camcorderProfile is dereferenced directly, so the lookup above must give a non-null
        // profile.
        size = CameraUtil.getOptimalSize(previewSizes, camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);

        return size;
    }


    /**
     * The CAMERA_INTENT toggle follows the display state's availability and posts a ResetEvent
     * whenever its index changes. Grid lines and more-settings are hidden.
     */
    @Override
    public CameraAppUI.ModeOptions2 createUiConfig(CameraModule.ModuleParams config) {
        FeatureSupport displayState = config.getDisplayState();
        OverlayHost overlayHost = config.getOverlayHost();
        CameraConfig cameraConfig = config.getCameraConfig();
        CameraAppUI.ModeOptions2 options = new CameraAppUI.ModeOptions2();
        options.putToggleOption(ButtonManager.ButtonItem.CAMERA_INTENT,
                new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                        .setEnabled(displayState.isAvailable())
                        .setIndexListener(new ButtonManager.IndexListener() {
                            public void onIndexChanged(int index) {
                                overlayHost.getEventBus().post(new ResetEvent());
                            }
                        })
                        .build());
        options.showGridLines = false;
        options.showMoreSettings = false;
        // A null cameraConfig leaves the torch toggle disabled instead of throwing.
        options.putToggleOption(ButtonManager.ButtonItem.TORCH,
                new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                        .setEnabled(cameraConfig != null && cameraConfig.hasFlash())
                        .build());
        // Done and Retake are always enabled. Their handlers ignore the view and post ShownEvent
        // and StopEvent respectively.
        options.putButtonOption(ButtonManager.ActionButton.DONE,
                new CameraAppUI.ModeOptions2.ButtonOption.Builder()
                        .setEnabled(true)
                        .setListener(v -> VideoModule.onDoneClicked(overlayHost, v))
                        .build());
        options.putButtonOption(ButtonManager.ActionButton.RETAKE,
                new CameraAppUI.ModeOptions2.ButtonOption.Builder()
                        .setEnabled(true)
                        .setListener(v -> VideoModule.onRetakeClicked(overlayHost, v))
                        .build());
        return options;
    }

    private static void onDoneClicked(OverlayHost overlayHost, View view) {
        overlayHost.getEventBus().post(new ShownEvent());
    }

    private static void onRetakeClicked(OverlayHost overlayHost, View view) {
        overlayHost.getEventBus().post(new StopEvent());
    }

    /**
     * True only when the mirror feature flag is on, the camera faces front, and the mirror
     * preference, read with true as its default, holds. For example, a front camera with the flag
     * on and no stored preference gives true, and a back camera gives false whatever the settings.
     */
    @Override
    public boolean canSwitch(CameraControl.CameraFacing facing, CameraContext store) {
        if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.VIDEO_RECORD_MIRROR_SUPPORTED")
                && facing == CameraControl.CameraFacing.FRONT
                && store.getSettingsManager().getBoolean("default_scope", "pref_camera_mirror_key", true)) {
            return true;
        }
        return false;
    }

    /**
     * Any previous reference is cleared and replaced. A null listener yields a reference whose
     * get() is null, which the record callbacks treat as no listener.
     */
    @Override
    public void setRecordListener(app.camera.video.RecordListener listener) {
        if (uiListener != null) {
            uiListener.clear();
            uiListener = null;
        }
        uiListener = new WeakReference(listener);
    }

    /**
     * The base class closes first, then any live session is cancelled and dropped, and a repeated
     * close finds it already null.
     */
    @Override
    public void close() {
        super.close();
        if (recordingSession != null) {
            recordingSession.cancel();
            recordingSession = null;
        }
    }

    @Override
    public CamcorderProfile getProfile() {
        return camcorderProfile;
    }

    @Override
    public CaptureCallbacksHolder getBurstFacade() {
        return recordingSession;
    }

    /**
     * Each call returns a fresh state on which only shutterStyle is set, to 2.
     */
    @Override
    public CameraAppUI.ModeUiState getUiOptions() {
        CameraAppUI.ModeUiState state = new CameraAppUI.ModeUiState();
        state.shutterStyle = 2;
        return state;
    }

    /**
     * Mode is VIDEO_MIRROR when canSwitch holds for the configured facing and VIDEO otherwise. The
     * third argument is null, and the settings manager comes from the legacy store.
     */
    @Override
    public OneCameraCaptureSetting createCaptureParams(CameraModule.ModuleParams config) {
        ImageSize captureRequest = config.getCaptureRequest();
        FeatureSupport displayState = config.getDisplayState();
        String modeTag = config.getModeTag();
        return OneCameraCaptureSetting.create(canSwitch(config.getFacing(), config.getContext().getLegacyStore())
                        ? OneCameraCaptureSetting.CaptureMode.VIDEO_MIRROR
                        : OneCameraCaptureSetting.CaptureMode.VIDEO, captureRequest, null,
                config.getContext().getLegacyStore().getSettingsManager(), displayState, modeTag,
                config.getFacing());
    }

    /**
     * Must run before any recording callback or status text, because both use videoUi. Each call
     * replaces it with a new VideoUiImpl.
     */
    @Override
    public VideoModeUi createModeUi(CameraAppUI appUi, View view, ButtonManager buttonManager,
                         ModeUi.Listener callbacks) {
        videoUi = new VideoUiImpl(appUi, view, buttonManager, callbacks);
        return videoUi;
    }
}
