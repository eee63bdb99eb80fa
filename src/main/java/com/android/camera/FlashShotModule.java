/*
 * Runs a flash-shot capture mode. Each shutter press decides whether to flash: always when flash
 * mode is ON; otherwise from isFaceDetected() on the front camera, or on the back camera from the
 * flashNeeded flag fed by torch callbacks. It then takes either one picture or a burst, sized from
 * UI tuning values, and starts it through cameraControl. On the front camera, detected faces are
 * converted off the main thread and drawn by FlashShotUI. The burstSession token and
 * lastBurstTimestamp tie burst progress, completion, failure and pause back to the shutter and
 * control blocking. Asynchronous steps recheck the shared destroyed flag before touching the UI.
 */
package com.android.camera;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.location.Location;
import android.view.View;

import app.camera3.AppHolder;
import app.camera3.CameraAppUI;
import app.camera3.CameraContext;
import app.camera3.FeatureFlags;

import camera.burst.BurstEvents;
import camera.burst.CaptureCallbacksHolder;

import com.android.camera.ui.ArcRulerView;
import com.android.camera.ui.OverlayView;
import com.android.camera.ui.PanelListener2;
import com.android.camera.ui.zoom.ZoomState;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import common.Releasable;
import observable.Setting;

import camera.control.CropRegionSupplier;

import app.camera2.CameraControl;
import app.camera2.CameraException2;
import app.camera2.OneCameraCaptureSetting;

import events.CameraEvents;

import app.camera.face.Camera2FaceConverter;
import app.camera.face.FaceConverter;
import app.camera.face.FaceData;

import app.sensor.FeatureSupport;

import camera.util.CameraId;

import logging.Log2;

import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;

import app.camera.defaults.CameraDefaults;
import app.camera.defaults.SuperPortraitSettings;
import app.camera.defaults.SettingsStore;

import supplier.ValueSupplier;

import trace.TraceSession;
import trace.Tracer2;

import app.tuning.UITuningController;

import app.camera.util.CameraUtil;
import app.camera.util.DebouncedUpdater;
import app.camera.util.FirebaseUtil;
import app.camera.util.HapticFeedbackHelper;
import app.camera.util.HighResUtil;
import app.camera.util.ImageSize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class FlashShotModule extends CaptureModule implements CameraControl.TorchListener, CameraControl.FaceListener {
    private final Log2.LogTag logTag = new Log2.LogTag("FlashShotCaptureModule");
    /**
     * Assigned in createModuleUi and set to null in releaseModuleResources, so asynchronous
     * callbacks null-check it before use.
     */
    private FlashShotUI flashUi;
    /**
     * Overlay passed to saveCapturedImage for each capture; replaced whenever onOverlayChanged
     * reports a new view.
     */
    private OverlayView captureCallback = null;
    /**
     * Built together with faceProcessor in updateCameraCharacteristics. Face conversion runs only
     * when both are non-null.
     */
    private ValueSupplier<Rect> faceZoomProvider = null;
    private FaceConverter faceProcessor = null;
    /**
     * Latest flash need reported through onTorch/onCaptureAllowedChanged. It is reset to false on
     * preview start and on pause, and takeFlashPicture reads it for back-camera shots.
     */
    private AtomicBoolean flashNeeded = new AtomicBoolean(false);
    /**
     * Gates the camera-switch toggle, isMultiCameraSupported and where getPrefCameraId reads the
     * camera id.
     */
    private boolean multiFrameEnabled = false;
    private boolean wideZoomEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Recomputed on every takeFlashPicture call: 1 means a single FLASH_SHOT, more than 1 means
     * FLASH_BURST.
     */
    private int burstCount;
    /**
     * Also recomputed per shot. A value above zero selects the burst shutter sound in
     * getShutterSoundResId.
     */
    private long burstDelay;
    /**
     * When true, a non-null burstSession blocks the shutter in both onShutterButtonClick and
     * isCaptureIgnored. Loaded from tuning in onPreviewStarted.
     */
    private boolean burstBlockFlag;
    /**
     * Session cap returned by getMaxSessionCount while the burst switch is on.
     */
    private int burstSessionLimit;
    private boolean aiPortraitEnabled = false;
    /**
     * Token that is non-null from 50% burst progress until the burst finishes saving, fails, or
     * the module pauses. Closing it runs the lambda set in onProgress; every release path closes
     * it and then nulls it.
     */
    private Releasable burstSession;
    /**
     * Opened through flashUi when the zoom ruler shows and closed when it hides or the module is
     * destroyed. The null check before opening keeps at most one open.
     */
    private Releasable superResSession;
    private boolean superResInApp = false;
    /**
     * Checks destroyed on the delivering thread and again inside the scheduled task, because the
     * module can be destroyed between posting and running; frame data reaches the frame consumer
     * only if both checks pass.
     */
    private final CameraControl.FrameDataListener rawPictureCallback = new CameraControl.FrameDataListener() {
        @Override
        public void onFrameData(final byte[] data) {
            synchronized (destroyed) {
                if (destroyed.get()) {
                    return;
                }
            }
            if (scheduler != null) {
                scheduler.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (destroyed) {
                            if (destroyed.get()) {
                                return;
                            }
                        }
                        cameraContext.getFrameConsumer().accept(data);
                    }
                });
            }
        }
    };

    /**
     * Start time in milliseconds of the most recent burst. A burst's onDone compares its own start
     * time with this value so that only the newest burst resets the UI.
     */
    private final AtomicLong lastBurstTimestamp = new AtomicLong(0);

    /**
     * These three holders are filled by createCaptureSetting. takeFlashPicture calls get() on
     * flashModeHolder and burstEnabledHolder directly, so the capture setting must be created
     * before the first shot.
     */
    private Setting<Boolean> aiPortraitSupplier = null;
    private Setting<CameraControl.PhotoRequest.FlashMode> flashModeHolder = null;
    private Setting<Boolean> burstEnabledHolder = null;

    public FlashShotModule(CameraContext context, int moduleMode) {
        super(context, moduleMode);
    }

    /**
     * Names the JPEG after the current time, attaches the current location, creates a photo
     * session through the capture session manager, and starts it at the current pictureSize.
     */
    private CameraActivity2 createBurstSession(CameraActivity2.SessionCallback callback) {
        long dateTaken = getCurrentTimeMillis();
        Location loc = cameraContext.getLocationProvider().getLocation();
        String title = CameraUtil.getInstance().createJpegName(dateTaken);
        CameraActivity2 session = getServices().getCaptureSessionManager().createPhotoSession(title, dateTaken, loc, callback);
        session.startSession(null, new ImageSize(pictureSize.getWidth(), pictureSize.getHeight()));
        return session;
    }

    /**
     * Shows the flash-disabled toast only for the CLICK_WHEN_DISABLED policy and only while
     * flashController exists and reports an active sensor. In every other case it does nothing.
     * The field is copied to a local so the null check and the call see the same object.
     */
    private void onClickWhenDisabled(ButtonManager.ClickPolicy clickPolicy) {
        if (clickPolicy != ButtonManager.ClickPolicy.CLICK_WHEN_DISABLED) {
            return;
        }
        OverheatLock flashController = this.flashController;
        if (flashController == null || !flashController.isSensorActive()) {
            return;
        }
        OverheatLock.showFlashDisabledToast();
    }

    /**
     * Returns no burst controller. This module tracks burst completion through the BurstEvents
     * callback built in takeFlashPicture.
     */
    @Override
    protected CaptureCallbacksHolder createBurstController(OneCameraCaptureSetting setting) {
        return null;
    }

    /**
     * Stores the new need first, so takeFlashPicture and restoreFlashState see it, then asks the
     * screen flash controller to update. The UI display is changed only when updateFlash returns
     * true.
     */
    @Override
    protected void onCaptureAllowedChanged(boolean needFlash) {
        synchronized (destroyed) {
            if (destroyed.get()) {
                return;
            }
        }
        Log2.v(logTag, "onFlashStateChangedImpl: needFlash = " + needFlash);
        synchronized (flashNeeded) {
            flashNeeded.set(needFlash);
        }
        if (cameraContext.getScreenFlashController().updateFlash(
                cameraContext.getResources(),
                cameraContext.getSettingsManager(), cameraFacing == CameraControl.CameraFacing.FRONT, moduleUi, needFlash)) {
            if (flashUi != null) {
                flashUi.onDisplayChanged(needFlash);
            }
        }
    }

    /**
     * Reapplies the stored need to the UI and the screen flash without comparing against a
     * previous state. On the front camera it first refreshes the FLASH_FRONT button.
     */
    @Override
    public void restoreFlashState() {
        boolean needFlash = flashNeeded.get();
        boolean isFront = cameraFacing == CameraControl.CameraFacing.FRONT;
        if (flashUi != null) {
            flashUi.onDisplayChanged(needFlash);
        }
        if (isFront) {
            cameraContext.getButtonManager().refreshItemState(ButtonManager.ButtonItem.FLASH_FRONT);
        }
        cameraContext.getScreenFlashController().updateFlash(
                cameraContext.getResources(),
                cameraContext.getSettingsManager(), isFront, moduleUi, needFlash);
    }

    /**
     * Scopes the setting to this camera id and caches its toggle, flash-mode and burst-switch
     * holders for later reads during capture.
     */
    @Override
    protected OneCameraCaptureSetting createCaptureSetting(CameraId cameraId) {
        String settingsScope = SettingsStore.getCameraScope(cameraId.getIdString());
        OneCameraCaptureSetting cameraSetting = OneCameraCaptureSetting.create(
                OneCameraCaptureSetting.CaptureMode.FLASH_SHOT,
                pictureSize, null, cameraContext.getSettingsManager(),
                this.getFeatureSupport(),
                settingsScope, cameraFacing);
        aiPortraitSupplier = cameraSetting.getToggleSetting();
        flashModeHolder = cameraSetting.getFlashModeSetting();
        burstEnabledHolder = cameraSetting.getFlashBurstSwitch();
        return cameraSetting;
    }

    @Override
    protected SecondaryPreview createPreviewSurface(int surfaceWidth, int surfaceHeight) {
        return null;
    }

    /**
     * Runs on a computation thread. It emits one converted list, using the crop region current at
     * this moment, and then completes. If the module is destroyed or either converter is null,
     * nothing is emitted, so the subscriber's onNext never runs.
     */
    private void processFaces(Face[] faces, ObservableEmitter observer) {
        synchronized (destroyed) {
            if (destroyed.get()) {
                return;
            }
        }
        if (faceProcessor != null && faceZoomProvider != null) {
            observer.onNext(faceProcessor.convert(faces, pictureSize, faceZoomProvider.get()));
            observer.onComplete();
        }
    }

    /**
     * Receives faces only on the front camera, where onPreviewStarted registers this listener.
     * While focus is locked, conversion is skipped; if a burst is also running, the drawn faces
     * are cleared with an empty list. Otherwise conversion happens on a computation thread,
     * drawing happens on the main thread, and any non-empty result also shows passive focus at the
     * center when focus is available.
     */
    @Override
    public void onFacesDetected(final Face[] faces) {
        synchronized (destroyed) {
            if (destroyed.get()) {
                return;
            }
        }
        if (faceProcessor != null && faceZoomProvider != null) {
            if (focusController != null && focusController.isFocusLocked()) {
                if (isBurstRunning()) {
                    List<FaceData> data = new ArrayList<>();
                    flashUi.showFaces(data);
                }
                return;
            }
            Observable.<List<FaceData>>create(emitter -> processFaces(faces, emitter)).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<FaceData>>() {
                @Override
                public void onSubscribe(Disposable disposable) {

                }

                @Override
                public void onNext(List<FaceData> faceList) {
                    // Rechecked on the main thread because destruction can happen between
                    // conversion and delivery.
                    synchronized (destroyed) {
                        if (destroyed.get()) {
                            return;
                        }
                    }
                    flashUi.showFaces(faceList);
                    if (faceList.size() > 0) {
                        if (focusController != null && focusController.isFocusAvailable()) {
                            focusController.showPassiveFocusAtCenter();
                        }
                    }
                }

                @Override
                public void onError(Throwable error) {

                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    /**
     * Registers the torch listener and clears flashNeeded so a stale need from an earlier preview
     * is not reused. On the front camera it also registers the face listener, then loads the burst
     * block flag and session limit from UI tuning.
     */
    @Override
    protected void onPreviewStarted() {
        super.onPreviewStarted();
        cameraControl.setTorchListener(this);
        synchronized (flashNeeded) {
            flashNeeded.set(false);
        }
        if (cameraFacing == CameraControl.CameraFacing.FRONT) {
            cameraControl.setFaceListener(this);
        }
        burstBlockFlag = UITuningController.getInstance().getUiTuning().quickThumbEnable;
        burstSessionLimit = UITuningController.getInstance().getUiTuning().quickThumbLevel;

        // With the debug flag on, stored overrides are written back into the shared tuning object
        // and clamped. A count of "0" becomes max(1, 0) = 1, a delay of "-20" becomes 0, and a
        // session limit is at least 1. Non-numeric strings are logged and leave tuning unchanged.
        if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.camera.ENABLE_IQ_TUNING_DEBUG")) {
            String force_flash_burst_num = cameraContext.getSettingsManager().getString("default_scope",
                    "pref_force_flash_burst_num_key", null);
            Log2.d(logTag, "force_flash_burst_num = " + force_flash_burst_num);
            if (force_flash_burst_num != null) {
                try {
                    // Count and interval go only into tuning. takeFlashPicture reads them at each
                    // shot, so they are not cached in fields here.
                    UITuningController.getInstance().getUiTuning().quickThumbThresholdCount = Math.max(1, Integer.valueOf(force_flash_burst_num));
                    Log2.d(logTag, "force flash_shot_burst_num = " + UITuningController.getInstance().getUiTuning().quickThumbThresholdCount);
                } catch(NumberFormatException e) {
                    Log2.e(logTag, "parsing force_flash_burst_num error = " + e);
                }
            }
            String force_flash_burst_delay = cameraContext.getSettingsManager().getString("default_scope",
                    "pref_force_flash_burst_delay_key", null);
            Log2.d(logTag, "force_flash_burst_delay = " + force_flash_burst_delay);
            if (force_flash_burst_delay != null) {
                try {
                    UITuningController.getInstance().getUiTuning().quickThumbIntervalMs = Math.max(0, Long.valueOf(force_flash_burst_delay));
                    Log2.d(logTag, "force flash_shot_burst_delay = " + UITuningController.getInstance().getUiTuning().quickThumbIntervalMs);
                } catch(NumberFormatException e) {
                    Log2.e(logTag, "parsing force_flash_burst_delay error = " + e);
                }
            }
            // The default is the current tuning value, so tuning changes only when the stored flag
            // differs from it.
            boolean force_flash_burst_block_flag = cameraContext.getSettingsManager().getBoolean("default_scope",
                    "pref_force_flash_burst_block_flag_key", burstBlockFlag);
            Log2.d(logTag, "force_flash_burst_block_flag = " + force_flash_burst_block_flag);
            if (force_flash_burst_block_flag != burstBlockFlag) {
                UITuningController.getInstance().getUiTuning().quickThumbEnable = force_flash_burst_block_flag;
                Log2.d(logTag, "force flash_shot_burst_block_flag = " + UITuningController.getInstance().getUiTuning().quickThumbEnable);
                burstBlockFlag = UITuningController.getInstance().getUiTuning().quickThumbEnable;
            }
            String force_flash_burst_session_limit = cameraContext.getSettingsManager().getString("default_scope",
                    "pref_force_flash_burst_session_limit_key", null);
            Log2.d(logTag, "force_flash_shot_burst_session_limit = " + force_flash_burst_session_limit);
            if (force_flash_burst_session_limit != null) {
                try {
                    UITuningController.getInstance().getUiTuning().quickThumbLevel = Math.max(1, Integer.valueOf(force_flash_burst_session_limit));
                    Log2.d(logTag, "force flash_shot_burst_session_limit = " + UITuningController.getInstance().getUiTuning().quickThumbLevel);
                    burstSessionLimit = UITuningController.getInstance().getUiTuning().quickThumbLevel;
                } catch(NumberFormatException e) {
                    Log2.e(logTag, "parsing force_flash_shot_burst_session_limit error = " + e);
                }
            }
        }

        Log2.d(logTag, "mBurstBlockFlag = " + burstBlockFlag
                + ", mBurstSessionLimit = " + burstSessionLimit);
    }

    /**
     * Builds fresh UI state on each call. The mode title is shown only when this module is not the
     * main mode.
     */
    @Override
    public CameraAppUI.ModeUiState getUiState() {
        CameraAppUI.ModeUiState uiState = new CameraAppUI.ModeUiState();
        uiState.shutterStyle = 6;
        if (!this.mainMode) {
            uiState.titleRes = R.string.mode_flash_shot;
            uiState.showTitle = true;
        }
        return uiState;
    }

    /**
     * Returns a new anonymous instance on each call. isBusy reports whether any front camera
     * exists, and getModeOptions uses it to enable the camera switch.
     */
    @Override
    public FeatureSupport getFeatureSupport() {
        return new FeatureSupport() {
            @Override
            public boolean isBusy() {
                return cameraInfo.hasCameraFacing(CameraControl.CameraFacing.FRONT);
            }

            // Together with isTimeLapse returning false, this makes getModeOptions build the flash
            // toggle disabled for both back and front facing.
            @Override
            public boolean isAvailable() {
                return false;
            }

            // True when cameraInfo has a camera for the lens type. getZoomState uses it to decide
            // whether to offer a wide-lens listener.
            @Override
            public boolean supportsMode(CameraControl.LensType lensType) {
                return cameraInfo.findCameraByLensType(lensType) != null;
            }

            @Override
            public boolean isFlashSupported() {
                return false;
            }

            @Override
            public boolean isFaceDetecting() {
                return false;
            }

            @Override
            public boolean isSceneMode() {
                return false;
            }

            @Override
            public boolean isPanorama() {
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
            public boolean isSlowMotion() {
                return false;
            }

            @Override
            public boolean isZoomSupported() {
                return false;
            }
        };
    }

    /**
     * Drops the UI and face helpers. Callbacks that run afterwards find them null and skip their
     * work.
     */
    @Override
    protected void releaseModuleResources() {
        Log2.v(logTag, "destroyAsync E");
        flashUi = null;
        faceZoomProvider = null;
        faceProcessor = null;
        Log2.v(logTag, "destroyAsync X");
    }

    /**
     * Unregisters the zoom listener first so the ruler cannot open a new superResSession, then
     * closes any open one before the base teardown.
     */
    @Override
    public void destroy() {
        cameraContext.getCameraAppUI().setZoomStateListener(null);
        if (superResSession != null) {
            superResSession.close();
            superResSession = null;
        }
        super.destroy();
    }

    /**
     * Enables the countdown and ratio toggles only while the more-settings panel is not shown. The
     * flash toggle routes clicks to onClickWhenDisabled, and the AI portrait toggle is added only
     * when both the feature flag and device support hold.
     */
    @Override
    public CameraAppUI.ModeOptions2 getModeOptions() {
        FeatureSupport featureSupport = getFeatureSupport();
        CameraAppUI.ModeOptions2 options = new CameraAppUI.ModeOptions2();
        boolean moreSettings = isMoreSettingEnabled();
        if (this.multiFrameEnabled) {
            options.putToggleOption(ButtonManager.ButtonItem.CAMERA, new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                    .setEnabled(featureSupport.isBusy())
                    .setIndexListener(createCameraSwitchCallback())
                    .build());
        }
        options.putToggleOption(cameraFacing == CameraControl.CameraFacing.BACK
                        ? ButtonManager.ButtonItem.COUNTDOWN_BACK
                        : ButtonManager.ButtonItem.COUNTDOWN_FRONT,
                new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                        .setEnabled(!moreSettings)
                        .build());
        options.putToggleOption(cameraFacing == CameraControl.CameraFacing.BACK
                        ? ButtonManager.ButtonItem.FLASH_BACK
                        : ButtonManager.ButtonItem.FLASH_FRONT,
                new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                        .setClickListener(policy -> onClickWhenDisabled(policy))
                        .setEnabled(cameraFacing == CameraControl.CameraFacing.BACK ? featureSupport.isAvailable() : featureSupport.isTimeLapse())
                        .build());
        options.putToggleOption(HighResUtil.setupRatioIcons(cameraFacing, null, null),
                new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                        .setEnabled(!moreSettings)
                        .build());
        if (aiPortraitEnabled && SuperPortraitSettings.isSupported()) {
            options.putToggleOption(ButtonManager.ButtonItem.AI_PORTRAIT, new CameraAppUI.ModeOptions2.ToggleOption.Builder()
                    .setEnabled(true)
                    .build());
        }
        options.showGridLines = true;
        options.showModeOptionsFlag = true;
        options.settingsEnabled = true;
        options.showMoreSettings = moreSettings;
        return options;
    }

    @Override
    protected boolean isMultiCameraSupported() {
        return multiFrameEnabled;
    }

    /**
     * For a failed burst, it unblocks the controls and releases the burst token so the shutter
     * accepts presses again. Failures in other modes only log.
     */
    @Override
    public void onCaptureFailed(CameraActivity2 session) {
        super.onCaptureFailed(session);
        Log2.e(logTag, "onPictureTakingFailed: ProcessMode = " + session.getCaptureMode() + ", Uri = " + session.getUri());
        CameraControl.PhotoRequest.CaptureMode processMode = session.getCaptureMode();
        switch (processMode) {
            case FLASH_BURST:
                if (flashUi != null) {
                    flashUi.blockControlForCapture(false);
                }
                if (burstSession != null) {
                    burstSession.close();
                    burstSession = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * True when a capture resource limit applies, or when burst blocking is on and a burst token
     * is still held.
     */
    @Override
    public boolean isCaptureIgnored(String caller) {
        return this.checkCaptureResources(caller) != CaptureModule.CaptureLimit.NONE || (burstBlockFlag && burstSession != null);
    }

    /**
     * The zoom ruler listener opens more settings through flashUi when the ruler shows and closes
     * them when it hides. The null checks keep the open and close calls paired.
     */
    @Override
    public void init(CameraActivity activity, boolean pendingActivity, boolean pendingCamera) {
        super.init(activity, pendingActivity, pendingCamera);

        cameraContext.getCameraAppUI().setZoomStateListener(new PanelListener2() {
            @Override
            public void onViewStateChanged(ArcRulerView view, PanelListener2.ViewState state) {
                switch(state) {
                    case SHOWING:
                        if (superResSession == null) {
                            superResSession = flashUi.openMoreSettings();
                        }
                        break;
                    case HIDED:
                        if (superResSession != null) {
                            superResSession.close();
                            superResSession = null;
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        Log2.v(logTag, "mIsSuperResInAppSupported: " + superResInApp);
    }

    @Override
    protected boolean supportsInitActions() {
        return true;
    }

    /**
     * Runs its guards in order: camera control present, camera available, module ready, no
     * blocking burst, not already capturing. takeFlashPicture then repeats the control check and
     * isCaptureIgnored.
     */
    @Override
    public void onShutterButtonClick() {
        if (cameraControl == null) {
            return;
        }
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

        if (burstBlockFlag && burstSession != null) {
            Log2.w(logTag, "ignore onShutterButtonClick since Burst is processing.");
            return;
        }

        boolean bCapturing = false;
        synchronized (capturing) {
            bCapturing = capturing.get();
        }
        if (bCapturing) {
            Log2.i(logTag, "Ignore onShutterButtonClick since capturing.");
            return;
        }

        takeFlashPicture();
    }

    @Override
    public void onOverlayChanged(OverlayView view) {
        this.captureCallback = view;
    }

    /**
     * Clears the flash need, releases any burst token and unblocks the controls, so a burst
     * interrupted by the pause does not leave the shutter or UI locked when the module resumes.
     */
    @Override
    public void pause() {
        super.pause();

        synchronized (flashNeeded) {
            flashNeeded.set(false);
        }
        if (burstSession != null) {
            burstSession.close();
            burstSession = null;
        }
        if (flashUi != null) {
            flashUi.blockControlForCapture(false);
        }
    }

    /**
     * supported and available are always opposites. With zoom on, the back camera gives
     * supported=true and available=false, and the front camera gives the reverse. Click listeners
     * are added only with zoom on: wide only if wide zoom is enabled and a wide camera exists, and
     * super-res as a 2x zoom on the default lens.
     */
    @Override
    public ZoomState getZoomState() {
        ZoomState zoomState = new ZoomState();
        zoomState.supported = zoomEnabled && cameraFacing != CameraControl.CameraFacing.FRONT;
        zoomState.available = !zoomEnabled || cameraFacing == CameraControl.CameraFacing.FRONT ;
        if (zoomEnabled) {
            zoomState.zoomType = ZoomState.ZoomType.fromLensType(this.lensType);
            if (wideZoomEnabled) {
                FeatureSupport fs = getFeatureSupport();
                zoomState.wideClickListener = fs.supportsMode(CameraControl.LensType.WIDE) ? createLensClickListener(CameraControl.LensType.WIDE) : null;
            }
            zoomState.defaultClickListener = createLensClickListener(CameraControl.LensType.DEFAULT);
            zoomState.superResClickListener = createLensZoomClickListener(CameraControl.LensType.DEFAULT, 2f);
        }
        return zoomState;
    }

    /**
     * When touchAeUpdater exists, the value is passed through it. Otherwise it is applied
     * immediately through onCaptureAllowedChanged.
     */
    @Override
    public void onTorch(boolean on) {
        Log2.v(logTag, "onFlashStateChanged: needFlash = " + on);

        DebouncedUpdater<Boolean> updater = touchAeUpdater;
        if (updater != null) {
            updater.setValue(on);
        } else {
            onCaptureAllowedChanged(on);
        }
    }

    /**
     * Turns off the flash display and resets the screen flash. onPreferenceChanged also calls this
     * when the front flash mode changes.
     */
    @Override
    public void onStop() {
        if (flashUi != null) {
            flashUi.onDisplayChanged(false);
        }
        cameraContext.getScreenFlashController().resetFlash(
                cameraContext.getResources(),
                cameraContext.getSettingsManager(), cameraFacing == CameraControl.CameraFacing.FRONT, moduleUi);
    }

    /**
     * Keeps the created UI in flashUi as well as returning it to the base class.
     */
    @Override
    protected ModuleBase createModuleUi(CameraActivity activity, View root) {
        return flashUi = new FlashShotUI(activity, root);
    }

    /**
     * A burst with a positive delay plays the burst sound. A burst with zero delay falls through
     * to the default branch, for example a 3-shot burst with delay 0 uses the base sound.
     */
    @Override
    protected int getShutterSoundResId(CameraControl.PhotoRequest.CaptureMode captureMode){
        switch (captureMode) {
            case FLASH_BURST:
                if (burstDelay > 0) {
                    return R.raw.camera_burst;
                }
            default:
                return super.getShutterSoundResId(captureMode);
        }
    }

    @Override
    public void onPreviewUIReady() {

    }

    /**
     * Rebuilds the face crop supplier and converter only when the base class reports changed
     * characteristics.
     */
    @Override
    protected boolean updateCameraCharacteristics() {
        boolean update = super.updateCameraCharacteristics();
        if (update) {
            // zoomValue is read on every get, so the crop region used for faces reflects the zoom
            // at conversion time, not at creation time.
            faceZoomProvider = new CropRegionSupplier(cameraConfig.getActiveArraySize(), new ValueSupplier<Float>() {
                @Override
                public Float get() {
                    return zoomValue;
                }
            });
            faceProcessor = new Camera2FaceConverter(cameraConfig);
        }
        return update;
    }

    /**
     * Uses the picture size from the resolution manager as the preview size.
     */
    @Override
    protected ImageSize createPreviewSize(CameraId cameraId) throws CameraException2 {
        return cameraContext.getResolutionManager().getPictureSize(cameraId, cameraFacing);
    }


    /**
     * For bursts, the work runs on the scheduler. Progress is truncated to a whole percent and
     * only exactly 50 acts: 0.5 gives 50, 0.499 gives 49 and is ignored. Any existing token is
     * closed and replaced. With blocking on, a processing toast is shown and the new token shows
     * it again when closed; otherwise the token only logs. A non-null token is what blocks the
     * shutter while burstBlockFlag is set.
     */
    @Override
    public void onProgress(CameraActivity2 session, float progress) {
        super.onProgress(session, progress);
        Log2.v(logTag, "onTakePictureProgress: ProcessMode = " + session.getCaptureMode() + ", Uri = " + session.getUri() + ", progress = " + progress);
        CameraControl.PhotoRequest.CaptureMode processMode = session.getCaptureMode();
        switch (processMode) {
            case FLASH_BURST:
                if (scheduler != null) {
                    scheduler.execute(new Runnable() {
                        private void logBurstToastClosed() {
                            Log2.v(logTag, "mBurstToastClosable closed.");
                        }

                        private void showProcessingToast() {
                            ToastHelper.showForDuration(R.string.processing_photo_toast, ToastHelper.ToastPosition.TOP, -5);
                        }
                        @Override
                        public void run() {
                            boolean destroyed;
                            synchronized (FlashShotModule.this.destroyed) {
                                destroyed = FlashShotModule.this.destroyed.get();
                            }
                            if (!destroyed) {
                                int pro = (int) (progress * 100);
                                if (pro == 50) {
                                    if (burstSession != null) {
                                        burstSession.close();
                                        burstSession = null;
                                    }
                                    if (burstBlockFlag) {
                                        ToastHelper.showForDuration(R.string.processing_photo_toast, ToastHelper.ToastPosition.TOP, -1);
                                        burstSession = () -> showProcessingToast();
                                    } else {
                                        burstSession = () -> logBurstToastClosed();
                                    }
                                }
                            }
                        }
                    });
                }

                break;
            default:
                break;
        }
    }

    /**
     * Applies the tuning limit only while the burst switch is on; otherwise there is no effective
     * limit.
     */
    @Override
    protected int getMaxSessionCount() {
        return burstEnabledHolder != null && burstEnabledHolder.get() ? burstSessionLimit : Integer.MAX_VALUE;
    }

    /**
     * Without multi-frame support, the camera id always comes from the default-scope setting.
     */
    @Override
    protected int getPrefCameraId() {
        if (multiFrameEnabled) {
            return super.getPrefCameraId();
        }
        return cameraContext.getSettingsManager().getInteger("default_scope", "pref_camera_id_key");
    }

    /**
     * Ratio changes refresh the preview, and a front flash mode change resets the screen flash
     * through onStop. An AI portrait change, when supported, is reported and announced with a
     * toast that uses a highlighted position when the feature turns on.
     */
    @Override
    public void onPreferenceChanged(final SettingsStore settings, final String key) {
        super.onPreferenceChanged(settings, key);
        if (key.equals("pref_camera_picture_ratio_back_key")
                || key.equals("pref_camera_picture_ratio_front_key")) {
            refreshPreviewState();
        } else if (key.equals("pref_camera_flashmode_front_key")) {
            onStop();
        } else if ("pref_ai_super_portrait".equals(key)) {
            if (aiPortraitEnabled && SuperPortraitSettings.isSupported()) {
                boolean isAiEnabled = CameraDefaults.isSuperPortraitEnabled(settings, cameraFacing);
                FirebaseUtil.reportAiPortraitState(isAiEnabled);
                ToastHelper.showForDuration(isAiEnabled ? R.string.ai_super_portrait_on : R.string.ai_super_portrait_off, isAiEnabled ? ToastHelper.ToastPosition.TOP_HIGHLIGHT : ToastHelper.ToastPosition.TOP, 2);
            }
        }
    }

    /**
     * Preloads both sounds that getShutterSoundResId can return.
     */
    @Override
    protected void loadSounds() {
        cameraContext.getSoundPlayer().loadSound(R.raw.photo_shutter);
        cameraContext.getSoundPlayer().loadSound(R.raw.camera_burst);
    }

    /**
     * Rechecks the camera and isCaptureIgnored and reports event 26 on either refusal. It then
     * gives haptic feedback, acquires a CPU boost, derives this shot's parameters, creates the
     * session, starts the capture and decorates the session, marking each step in a trace.
     */
    private void takeFlashPicture() {
        if (cameraControl == null) {
            Log2.i(logTag, "Not taking picture since Camera is closed.");
            CameraEvents.report(26);

            return;
        }

        if (isCaptureIgnored("takePictureNow")) {
            Log2.i(logTag, "Not taking picture since needIgnoreShutterClick.");
            CameraEvents.report(26);

            return;
        }
        TraceSession traceSession = Tracer2.getInstance().begin("takePictureNow");

        final HapticFeedbackHelper vibrator = HapticFeedbackHelper.getInstance();
        vibrator.vibrate();

        traceSession.mark("HapticFeedbackHelper.vibrate");
        acquireCpuBoost(3000);
        traceSession.mark("boostInDuration");

        boolean isFlashBurstEnabled = burstEnabledHolder.get();
        // With the burst switch on and a threshold of 3, burstCount is 3 and the mode is
        // FLASH_BURST. A threshold of 0 clamps to 1, giving FLASH_SHOT. With the switch off, the
        // count is 1 and the delay is 0.
        burstCount = isFlashBurstEnabled ? Math.max(1, UITuningController.getInstance().getUiTuning().quickThumbThresholdCount) : 1;
        burstDelay = isFlashBurstEnabled ? Math.max(0, UITuningController.getInstance().getUiTuning().quickThumbIntervalMs) : 0;
        Log2.v(logTag, "isFlashBurstEnabled = " + isFlashBurstEnabled +
                ", mBurstCount = " + burstCount + ", mBurstDelay = " + burstDelay);

        boolean isSuperResEnabled = HighResUtil.isSuperResolutionSelected(cameraContext);
        boolean isSelfieMode = cameraFacing == CameraControl.CameraFacing.FRONT && CameraDefaults.isMirrorKeyEnabled(cameraContext.getSettingsManager());
        // Multi-frame noise reduction applies only to single shots that are neither super
        // resolution nor mirrored selfies.
        boolean multiFrameNrEnabled = CameraDefaults.isMfnrEnabled(cameraContext.getSettingsManager()) && !isSuperResEnabled && !isSelfieMode && burstCount == 1;
        boolean isWideLens = lensType == CameraControl.LensType.WIDE;
        boolean aiPortraitActive = aiPortraitEnabled
                && SuperPortraitSettings.isSupported()
                && CameraDefaults.isSuperPortraitEnabled(cameraContext.getSettingsManager(), cameraFacing)
                && aiPortraitSupplier != null && aiPortraitSupplier.get();


        traceSession.mark("conditions ready");

        // Flash mode ON always flashes. Otherwise the front camera flashes for a detected face,
        // and the back camera uses the torch-reported need.
        boolean needFlash = CameraControl.PhotoRequest.FlashMode.ON.equals(flashModeHolder.get())
                || (cameraFacing == CameraControl.CameraFacing.FRONT ?
                isFaceDetected() : flashNeeded.get());

        traceSession.mark("needFlash = " + needFlash);

        CameraControl.PhotoRequest.CaptureMode processMode = burstCount > 1 ?
                CameraControl.PhotoRequest.CaptureMode.FLASH_BURST : CameraControl.PhotoRequest.CaptureMode.FLASH_SHOT;

        traceSession.mark("processMode = " + processMode);

        BurstEvents flashBurstCallback = null;
        if (processMode == CameraControl.PhotoRequest.CaptureMode.FLASH_BURST) {
            // Only the most recent burst may reset the burst UI when its saving completes.
            long checkTimeStamp = System.currentTimeMillis();
            Log2.v(logTag, "checkTimeStamp = " + checkTimeStamp);
            synchronized (lastBurstTimestamp) {
                lastBurstTimestamp.set(checkTimeStamp);
            }
            // Example: burst A starts at 1000 and burst B at 1500. A's onDone sees 1500, which is
            // not 1000, and is ignored, while B's onDone unblocks the UI and releases the token.
            // The UI reset is posted to the scheduler; the token is closed directly.
            flashBurstCallback = new BurstEvents() {
                @Override
                public void onFrame(int frameCount) {
                }

                @Override
                public void onDone() {
                    Log2.v(logTag, "onBurstSaveCompleted for checkTimestamp: " + checkTimeStamp);
                    boolean destroyed;
                    synchronized (FlashShotModule.this.destroyed) {
                        destroyed = FlashShotModule.this.destroyed.get();
                    }
                    if (!destroyed) {
                        long lastBurstCompletedCheckTimestamp;
                        synchronized (lastBurstTimestamp) {
                            lastBurstCompletedCheckTimestamp = lastBurstTimestamp.get();
                        }
                        Log2.v(logTag, "onBurstSaveCompleted: checkTimeStamp = " + checkTimeStamp + ", lastflashBurstTimeStamp = " + lastBurstCompletedCheckTimestamp);
                        if (checkTimeStamp != lastBurstCompletedCheckTimestamp) {
                            Log2.w(logTag, "onBurstSaveCompleted: checkTimeStamp fail, not lastflashBurstTimeStamp, ignored. checkTimestamp: " + checkTimeStamp);
                        } else {
                            if (scheduler != null) {
                                scheduler.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (FlashShotModule.this.destroyed) {
                                            if (FlashShotModule.this.destroyed.get()) {
                                                return;
                                            }
                                        }
                                        if (flashUi != null) {
                                            flashUi.refreshBottomBar();
                                            flashUi.blockControlForCapture(false);
                                        }
                                    }
                                });
                            }
                            if (burstSession != null) {
                                burstSession.close();
                                burstSession = null;
                            }
                        }
                    }
                }
            };
            // Controls stay blocked until onDone, onCaptureFailed or pause unblocks them.
            flashUi.blockControlForCapture(true);
        }

        // High resolution is requested only for single shots whose current zoom supports super
        // resolution.
        PhotoCaptureParameters pictureParams = new PhotoCaptureParameters.PhotoCaptureParametersBuilder()
                .setSelfie(isSelfieMode)
                .setSoundEnabled(true)
                .setSessionEnabled(SessionMediaManager.isSessionEnabled())
                .setMfnr(multiFrameNrEnabled)
                .setWideLens(isWideLens)
                .setHighRes(superResInApp && burstCount == 1 && HighResUtil.isSuperResolutionSupported(zoomValue))
                .setSuperRes(isSuperResEnabled)
                .setZoom(zoomValue)
                .setAiSuperPortrait(aiPortraitActive)
                .setCallback(this)
                .setBurstEvents(flashBurstCallback)
                .build();
        traceSession.mark("PhotoCaptureSessionParameters ready");

        // Bursts get a session titled and dated at this moment and prepared with the current
        // pictureSize. Single shots use the base createSession.
        CameraActivity2 session = burstCount > 1 ? createBurstSession(pictureParams) : createCaptureRequest(pictureParams);

        traceSession.mark("session ready");


        // The orientation is read at capture time so the JPEG matches the device's rotation at the
        // moment of the press.
        final int jpegOrientation = cameraContext.getOrientationManager().getState().getDegrees();

        traceSession.mark("orientation = " + jpegOrientation);

        // Set before startCapture because onProgress, onCaptureFailed and getShutterSoundResId
        // branch on this mode.
        session.setCaptureMode(processMode);

        traceSession.mark("session.setProcessMode done");

        // The final argument is true only for a front-camera shot that needs flash.
        CameraControl.PhotoRequest params = new CameraControl.PhotoRequest(
                session.getTitle(),
                jpegOrientation,
                session.getLocation(),
                cameraContext.getAndroidContext().getExternalCacheDir(),
                cameraContext.getFatalErrorHandler(),
                this,
                rawPictureCallback,
                zoomValue,
                0.0F,
                processMode, needFlash && cameraFacing == CameraControl.CameraFacing.FRONT);
        traceSession.mark("PhotoCaptureParameters ready");

        // The front camera notifies the screen flash controller on every capture, but shows the
        // selfie top screen flash only when flash is needed.
        if (cameraFacing == CameraControl.CameraFacing.FRONT) {
            cameraContext.getScreenFlashController().onCaptureStarted();
            traceSession.mark("skipScreenFlashState");
        }

        if (needFlash && cameraFacing == CameraControl.CameraFacing.FRONT) {
            cameraContext.getCameraAppUI().showSelfieTopScreenFlash();
        }

        traceSession.mark("mCamera.takePicture E");

        cameraControl.startCapture(params, session);

        traceSession.mark("mCamera.takePicture X");

        // Uses the overlay last reported through onOverlayChanged, which may be null.
        saveCapturedImage(session, captureCallback);

        traceSession.mark("decorateSessionAtCaptureTime done");

        // The frame stats take this capture's flash decision, picture ratio and lens.
        session.getFrameStats().decorateAtTimeCaptureRequestExtra(needFlash,
                cameraContext.getResolutionManager().getPictureRatio(cameraId, cameraFacing), lensType);

        traceSession.mark("decorateAtTimeCaptureRequestExtra done");

        // Closes the top panel after the capture has started, when the app UI exists.
        if (cameraContext.getCameraAppUI() != null) {
            cameraContext.getCameraAppUI().getMoreSettingsManager().onTopPanelClose();
            traceSession.mark("swipeClosePanel done");
        }

        traceSession.stop();
    }
}
