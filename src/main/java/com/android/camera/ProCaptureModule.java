/*
 * Runs the professional manual-capture camera mode on top of CaptureModule, linking a
 * ProModeModule UI to the camera's ISO, exposure-time, focus and RAW settings. The capture setting
 * built in createCaptureSetting supplies the ISO, exposure and focus settings. Their listeners
 * feed updateFlashAndAutoMode, which dims and locks flash whenever ISO or exposure is manual.
 * Shutter presses go through an optional countdown and then takePicture, which picks RAW,
 * super-resolution or professional capture from settings and flags. Camera callbacks for torch,
 * faces, ISO and exposure time update the UI, and most of them return early while the shared
 * paused flag is set.
 */
package com.android.camera;

import java.util.concurrent.Executor;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.android.camera.ui.CountDownView;
import com.android.camera.ui.OverlayView;
import com.android.camera.ui.prosettings.ProControlItem;
import com.android.camera.ui.zoom.ZoomState;

import app.camera3.AppHolder;
import app.camera3.CameraContext;
import app.camera3.FeatureFlags;
import app.camera3.CameraAppUI;

import app.camera.CameraActivity2;
import app.camera.PhotoCaptureParameters;

import common.Releasable;
import observable.Setting;
import async.TaskExecutor;

import camera.control.CropRegionSupplier;
import camera.util.CameraId;
import events.CameraEvents;
import app.camera.face.Camera2FaceConverter;
import app.camera.face.FaceData;
import app.camera.face.FaceConverter;
import app.sensor.FeatureSupport;
import camera.focus.FocusController;
import supplier.ValueSupplier;

import app.camera2.CameraControl;
import app.camera2.CameraException2;
import app.camera2.OneCameraCaptureSetting;

import logging.Log2;
import camera.burst.CaptureCallbacksHolder;

import app.camera.defaults.CameraDefaults;
import app.camera.defaults.SettingsStore;

import app.camera.util.HapticFeedbackHelper;
import app.camera.util.ImageSize;
import util.IsoUtils;
import app.camera.util.ProOptionUtils;

import java.util.ArrayList;
import java.util.List;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;


public class ProCaptureModule extends CaptureModule implements CountDownView.CountDownListener, CameraControl.TorchListener, CameraControl.FaceListener, CameraControl.IsoListener, CameraControl.ExposureTimeListener {
    /**
     * Super-resolution picture size read from the camera config; when it equals pictureSize,
     * captures count as multi-frame.
     */
    private ImageSize cachedSize;
    /**
     * Handle returned by dimming the flash button. Non-null exactly while this module holds the
     * flash locked for manual ISO or exposure, which also makes isLocked report true.
     */
    private Releasable flashLock;
    private final Log2.LogTag log = new Log2.LogTag("ProCaptureModule");
    private ProModeModule proUi;
    /**
     * Receives captured frame bytes and forwards them to the context's frame consumer on the
     * scheduler. The paused flag is checked before scheduling and again on the executor, because
     * pause can happen between the two. A null scheduler drops the frame.
     */
    private final CameraControl.FrameDataListener photoCallback = new CameraControl.FrameDataListener() {
        @Override
        public void onFrameData(final byte[] data) {
            synchronized (ProCaptureModule.this.paused) {
                if (ProCaptureModule.this.paused.get()) {
                    return;
                }
            }
            Executor executor = ProCaptureModule.this.scheduler;
            if (executor != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (ProCaptureModule.this.paused) {
                            if (ProCaptureModule.this.paused.get()) {
                                return;
                            }
                        }
                        ProCaptureModule.this.cameraContext.getFrameConsumer().accept(data);
                    }
                });
            }
        }
    };
    private OverlayView overlayView = null;
    private ValueSupplier<Rect> cropRegionSupplier = null;
    private FaceConverter faceDetector = null;

    protected Setting<String> focusModeSetting = null;
    protected Setting<String> exposureTimeSetting = null;
    protected Releasable exposureTimeListener = null;
    protected Setting<String> isoSetting = null;
    protected Releasable isoListener = null;
    /**
     * Last auto states seen by updateFlashAndAutoMode. Null means not yet evaluated, so the next
     * call always applies the flash rules; pause resets both to null.
     */
    private Boolean lastExposureAuto = null;
    private Boolean lastIsoAuto = null;
    /**
     * Handle from proUi.openBuffer, held while a capture session is active and closed when the
     * state returns to STOPPED.
     */
    private Releasable rawSession = null;
    /**
     * Used to move failure handling onto the main thread when onCaptureFailed arrives on another
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * From a feature flag; super-resolution capture needs both this and highResolutionEnabled to
     * be true.
     */
    private boolean superResEnabled = false;
    private boolean highResolutionEnabled = false;

    @Override
    public void init(CameraActivity activity, boolean isSecureCamera, boolean isCaptureIntent) {
        super.init(activity, isSecureCamera, isCaptureIntent);
        // The cancel button ends a running countdown through endCaptureSession; it has no effect
        // when no countdown is active.
        this.cameraContext.getCameraAppUI().setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProCaptureModule.this.endCaptureSession();
            }
        });
    }

    public ProCaptureModule(CameraContext context, int captureType) {
        super(context, captureType);
        SettingsStore settings = context.getSettingsStore();
        // RAW and the locked folder exclude each other, so a locked-folder preference switches RAW
        // off before any capture setting is built.
        if (settings != null && settings.getBoolean("default_scope", "pref_locked_folder_key")) {
            settings.set("default_scope", "pref_pro_raw", false);
        }
        this.superResEnabled = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.PROCESS_PHOTO_SUPER_RES_IN_APP_MAIA");
    }

    @Override
    public void onShutterButtonClick() {
        // Guards run in order: camera open, camera available, module ready. Any failure logs the
        // reason and drops the click.
        if (this.cameraControl == null) {
            Log2.warn(this.log, "Ignore onShutterButtonClick since Camera is closed.");
            return;
        }
        synchronized (this.cameraAvailable) {
            if (!this.cameraAvailable.get()) {
                Log2.error(this.log, "ignore onShutterButtonClick since mCameraAvailableState is false");
                return;
            }
        }
        if (!isModuleReady()) {
            Log2.info(this.log, "ignore onShutterButtonClick since  Module State is not ready.");
            return;
        }
        ProModeModule proModeModule = this.proUi;
        // A second press during a countdown cancels it instead of starting another capture.
        if (proModeModule.isCountDownActive()) {
            endCaptureSession();
            return;
        }
        int countDown = this.cameraContext.getSettingsStore().getInteger("default_scope", CameraDefaults.getCountdownDurationKey(this.cameraFacing));
        // A positive countdown hands control to the UI timer; onCountDownFinished later calls
        // takePicture. A zero or negative value captures at once.
        if (countDown > 0) {
            proModeModule.setCountDownListener(this);
            proModeModule.onCaptureStarted(countDown);
            this.cameraContext.getCameraAppUI().returnToCancelMode();
            this.cameraContext.getCameraAppUI().hideModeOptions();
            return;
        }
        takePicture(false);
    }

    @Override
    public void onRemainingSecondsChanged(int tick) {
        if (this.cameraContext.isShutterSoundEnabled()) {
            // Only the last three ticks make a sound: tick 1 plays the final-second sound, and 2
            // and 3 play the increment sound. With a 10-second timer, ticks 10 through 4 are
            // silent.
            if (tick == 1) {
                this.cameraContext.getSoundPlayer().playSound(com.hmdglobal.app.camera.R.raw.timer_final_second, 0.6f);
            } else if (tick == 2 || tick == 3) {
                this.cameraContext.getSoundPlayer().playSound(com.hmdglobal.app.camera.R.raw.timer_increment, 0.6f);
            }
        }
    }

    @Override
    protected void runBeforeCameraClosed() {
        // Cancels any countdown and resets the UI before closing the listener handles. Nulling
        // them lets createCaptureSetting register fresh ones on the next open.
        endCaptureSession();
        this.proUi.onStartAction();
        if (this.exposureTimeListener != null) {
            this.exposureTimeListener.close();
            this.exposureTimeListener = null;
        }
        if (this.isoListener != null) {
            this.isoListener.close();
            this.isoListener = null;
        }
    }

    @Override
    protected ModuleBase createModuleUi(CameraActivity activity, View parent) {
        // The returned module also becomes proUi, which most later UI calls go through; flash
        // starts shown as not selected.
        this.proUi = new ProModeModule(activity, parent, this.mainMode);
        this.proUi.setFlashSelected(false);
        return this.proUi;
    }

    @Override
    protected boolean isExposeFlashEnabled() {
        return false;
    }

    @Override
    protected CaptureCallbacksHolder createBurstController(OneCameraCaptureSetting settings) {
        // Pro mode supplies no burst controller and no secondary preview surface, so both
        // factories return null.
        return null;
    }

    @Override
    protected SecondaryPreview createPreviewSurface(int width, int height) {
        return null;
    }

    @Override
    public void onImageCaptured(CameraActivity2 request) {
        super.onImageCaptured(request);
        ProModeModule ui = this.proUi;
        if (ui != null) {
            ui.onStopAction();
        }
    }

    @Override
    public void onCaptureFailed(CameraActivity2 request) {
        super.onCaptureFailed(request);
        Log2.error(this.log, "onPictureTakingFailed");
        // The UI reset must run on the main thread, so it runs inline when already there and is
        // posted otherwise.
        Runnable resetRunnable = () -> resetAfterFailure();
        if (Looper.getMainLooper().isCurrentThread()) {
            resetRunnable.run();
        } else {
            this.mainHandler.post(resetRunnable);
        }
    }

    @Override
    public boolean isCaptureIgnored(String action) {
        // Any capture limit other than NONE makes the capture be ignored.
        CaptureModule.CaptureLimit resMask = checkCaptureResources(action);
        return resMask != CaptureModule.CaptureLimit.NONE;
    }

    @Override
    protected void releaseModuleResources() {
        ProModeModule ui = this.proUi;
        if (ui != null) {
            // Puts the UI back to its current action's plane mode before dropping the reference.
            // Later calls that reach proUi assume a new UI was created.
            ui.setPlaneMode(ui.getAction());
            this.proUi = null;
        }
        this.cropRegionSupplier = null;
        this.faceDetector = null;
    }

    @Override
    protected ImageSize createPreviewSize(CameraId cameraId) throws CameraException2 {
        // Front cameras use the general picture size; other facings use the size chosen for
        // PROFESSION mode.
        if (this.cameraFacing == CameraControl.CameraFacing.FRONT) {
            return this.cameraContext.getResolutionManager().getPictureSize(cameraId, this.cameraFacing);
        }
        return this.cameraContext.getResolutionManager().getPictureSizeForMode(cameraId, this.cameraFacing, OneCameraCaptureSetting.CaptureMode.PROFESSION);
    }

    @Override
    protected boolean updateCameraCharacteristics() {
        // The crop supplier, face converter and cached super-resolution size are rebuilt only when
        // the base class reports a successful update.
        boolean result = super.updateCameraCharacteristics();
        if (result) {
            // The supplier reads zoomValue at each get, so the crop region follows later zoom
            // changes without being rebuilt.
            this.cropRegionSupplier = new CropRegionSupplier(this.cameraConfig.getActiveArraySize(), new ValueSupplier<Float>() {
                @Override
                public Float get() {
                    return Float.valueOf(ProCaptureModule.this.zoomValue);
                }
            });
            this.faceDetector = new Camera2FaceConverter(this.cameraConfig);
            this.cachedSize = this.cameraConfig.getSuperResolutionPictureSizes();
        }
        return result;
    }

    @Override
    public void onFocusStateChanged(CameraControl.AfState state, long frameNumber) {
        super.onFocusStateChanged(state, frameNumber);
        synchronized (this.paused) {
            if (this.paused.get()) {
                return;
            }
        }
        // Only INACTIVE needs handling, and only when the focus setting is not the
        // StabilizationMode.AUTO value. Passive scanning then shows the passive focus mark at the
        // center; otherwise the focus trigger is reset.
        switch (state) {
            case INACTIVE:
                if (this.focusModeSetting != null && !CameraControl.PhotoRequest.StabilizationMode.AUTO.getValue().equals(this.focusModeSetting.get())) {
                    FocusController controller = this.focusController;
                    if (controller != null) {
                        if (controller.isPassiveScanning()) {
                            controller.showPassiveFocusAtCenter();
                            break;
                        }
                        this.focusController.resetFocusTrigger();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public FeatureSupport getFeatureSupport() {
        // Returns a new object on each call. Zoom, flash and face detection report unsupported,
        // supportsMode is true only when the camera info has a camera for that lens type, and the
        // size list is empty.
        return new FeatureSupport() {
            @Override
            public boolean isAvailable() {
                return true;
            }

            @Override
            public boolean isZoomSupported() {
                return false;
            }

            @Override
            public boolean supportsMode(CameraControl.LensType lensType) {
                return ProCaptureModule.this.cameraInfo.findCameraByLensType(lensType) != null;
            }

            @Override
            public boolean isSceneMode() {
                return false;
            }

            @Override
            public boolean isFlashSupported() {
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
            public boolean isSlowMotion() {
                return false;
            }

            @Override
            public boolean isBusy() {
                return false;
            }

            @Override
            public boolean isFaceDetecting() {
                return false;
            }

            @Override
            public List<CameraControl.PhotoRequest.NightScene> getSupportedSizes() {
                return new ArrayList<>();
            }
        };
    }

    @Override
    protected boolean isMemoryLimited() {
        return false;
    }

    @Override
    protected void loadSounds() {
        // Preloads the shutter sound and both countdown sounds played in takePicture and
        // onRemainingSecondsChanged.
        this.cameraContext.getSoundPlayer().loadSound(com.hmdglobal.app.camera.R.raw.photo_shutter);
        this.cameraContext.getSoundPlayer().loadSound(com.hmdglobal.app.camera.R.raw.timer_increment);
        this.cameraContext.getSoundPlayer().loadSound(com.hmdglobal.app.camera.R.raw.timer_final_second);
    }

    @Override
    public void onFacesDetected(Face[] faces) {
        synchronized (this.paused) {
            if (this.paused.get()) {
                return;
            }
        }
        // Faces are processed only after updateCameraCharacteristics has created the converter and
        // crop supplier.
        if (this.faceDetector != null && this.cropRegionSupplier != null) {
            FocusController controller = this.focusController;
            // While focus is locked, faces are not shown, and an overlay already showing is
            // cleared with an empty list.
            if (controller != null && controller.isFocusLocked()) {
                if (isFaceDetected()) {
                    this.proUi.setFaces(new ArrayList<>());
                }
                return;
            }
            // Coordinate conversion runs on the computation scheduler and results arrive on the
            // main thread. The paused flag is checked again there because pause may happen during
            // conversion.
            Observable.<List<FaceData>>create(emitter -> emitFaces(faces, emitter)).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<FaceData>>() {
                @Override
                public void onComplete() {
                }

                @Override
                public void onNext(List<FaceData> list) {
                    synchronized (ProCaptureModule.this.paused) {
                        if (ProCaptureModule.this.paused.get()) {
                            return;
                        }
                    }
                    ProCaptureModule.this.proUi.setFaces(list);
                    // A non-empty face list cancels an active focus scan by resetting the focus
                    // trigger.
                    if (list.size() > 0) {
                        FocusController focus = ProCaptureModule.this.focusController;
                        if (focus != null && focus.isActiveScanning()) {
                            ProCaptureModule.this.focusController.resetFocusTrigger();
                        }
                    }
                }

                @Override
                public void onSubscribe(Disposable disposable) {
                }

                @Override
                public void onError(Throwable error) {
                }
            });
        }
    }

    // Converts the detected faces to preview coordinates and emits them once
    private void emitFaces(Face[] faces, ObservableEmitter emitter) {
        // If paused or if the converter or crop supplier is missing, nothing is emitted and the
        // stream never completes, so onNext is not called.
        synchronized (this.paused) {
            if (this.paused.get()) {
                return;
            }
        }
        FaceConverter converter = this.faceDetector;
        if (converter != null) {
            ValueSupplier<Rect> cropRegion = this.cropRegionSupplier;
            if (cropRegion != null) {
                // The crop region is read now, so it reflects the zoom at conversion time.
                emitter.onNext(converter.convertPreview(faces, this.pictureSize, cropRegion.get(), this.displayRotation));
                emitter.onComplete();
            }
        }
    }

    @Override
    protected void onPreviewStarted() {
        super.onPreviewStarted();
        ProModeModule ui = this.proUi;
        if (ui != null) {
            ui.hideAllBars();
        }
        // A pending pro-mode request from the app UI is consumed here, so the controls open once
        // per request.
        if (this.cameraContext.getCameraAppUI().consumeProModeRequest()) {
            this.proUi.showControls();
        }
        // Registers this module for torch, face, ISO and exposure-time callbacks; each preview
        // start registers them again.
        this.cameraControl.setTorchListener(this);
        this.cameraControl.setFaceListener(this);
        this.cameraControl.setIsoListener(this);
        this.cameraControl.setExposureTimeListener(this);
    }

    @Override
    public void onTorch(boolean needFlash) {
        Log2.debug(this.log, "onFlashStateChanged: needFlash = " + needFlash);
        if (this.proUi != null) {
            this.proUi.setFlashSelected(needFlash);
        }
    }

    @Override
    public void onIso(int iso) {
        synchronized (this.isoSetting) {
            // The measured ISO is shown only while the ISO setting is in auto (the ZoomMode.AUTO
            // value). The value is rounded with IsoUtils before it is shown.
            if (CameraControl.PhotoRequest.ZoomMode.AUTO.getValue().equals(this.isoSetting.get())) {
                if (this.proUi != null) {
                    this.proUi.updateSubRingLabel("pref_manual_pro_iso_key", String.valueOf(IsoUtils.roundIso(iso)));
                }
            }
        }
    }

    @Override
    public void onExposureTime(long exposureTime) {
        synchronized (this.exposureTimeSetting) {
            // Likewise, the sensor's exposure time is shown raw, and only while the exposure
            // setting equals the IsoMode.AUTO value.
            if (CameraControl.PhotoRequest.IsoMode.AUTO.getValue().equals(this.exposureTimeSetting.get())) {
                if (this.proUi != null) {
                    this.proUi.updateSubRingLabel("pref_manual_pro_exposure_time_key", String.valueOf(exposureTime));
                }
            }
        }
    }

    @Override
    public void onCountDownFinished() {
        // UI reset happens even when paused; only the capture itself is skipped.
        this.proUi.onCountDownFinished();
        this.cameraContext.getCameraAppUI().resetToCapture();
        this.cameraContext.getCameraAppUI().showModeOptions();
        synchronized (this.paused) {
            if (this.paused.get()) {
                return;
            }
        }
        takePicture(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Blocked keys are consumed so no other handler sees them.
        if (isKeyBlocked(keyCode)) {
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_CAMERA:
                // Center and camera keys cancel a running countdown. Otherwise they act as the
                // shutter only on the first press, because events with a repeat count above zero
                // are ignored.
                if (this.proUi.isCountDownActive()) {
                    endCaptureSession();
                    return true;
                }
                if (event.getRepeatCount() == 0) {
                    if (!isCaptureIgnored("onKeyDown " + keyCode)) {
                        onShutterButtonClick();
                    }
                }
                return true;
            // Volume keys are consumed and do nothing in this mode.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            // Key code 400 opens the pro controls only on a long press, but is consumed either
            // way.
            case 400:
                if (event.isLongPress()) {
                    this.proUi.showControls();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public CameraAppUI.ModeOptions2 getModeOptions() {
        FeatureSupport support = getFeatureSupport();
        CameraAppUI.ModeOptions2 options = new CameraAppUI.ModeOptions2();
        final boolean settingsHidden = isMoreSettingEnabled();
        // The countdown toggle is enabled only when the more-settings panel is not shown. The RAW
        // toggle is enabled only when the camera config has RAW output.
        options.putToggleOption(ButtonManager.ButtonItem.COUNTDOWN_BACK, new CameraAppUI.ModeOptions2.ToggleOption.Builder().setEnabled(!settingsHidden).build());
        options.putToggleOption(ButtonManager.ButtonItem.FLASH_BACK, new CameraAppUI.ModeOptions2.ToggleOption.Builder().setClickListener(clickResult -> onFlashClick(clickResult)).setEnabled(support.isAvailable()).build());
        options.putToggleOption(ButtonManager.ButtonItem.RAW, new CameraAppUI.ModeOptions2.ToggleOption.Builder().setEnabled(this.cameraConfig.hasRawOutput()).setIndexListener(value -> onRawChanged(value)).build());
        options.showGridLines = true;
        options.showModeOptionsFlag = true;
        options.settingsEnabled = true;
        options.showMoreSettings = settingsHidden;
        if (this.proUi != null) {
            this.proUi.populateOptions(this.cameraContext, this.cameraConfig);
        }
        return options;
    }

    @Override
    protected OneCameraCaptureSetting createCaptureSetting(CameraId cameraId) {
        // The pro controls store their values in the module scope (ProModeModule.onValueChanged).
        String prefScope = this.cameraContext.getModuleScope();
        SettingsStore settings = this.cameraContext.getSettingsStore();
        // Read before the capture setting is created, so isSuperResEnabled matches the session
        // built here.
        this.highResolutionEnabled = settings.getBoolean("default_scope", "pref_pro_high_resolution");
        final OneCameraCaptureSetting setting = OneCameraCaptureSetting.create(OneCameraCaptureSetting.CaptureMode.PROFESSION, this.pictureSize, null, settings, getFeatureSupport(), prefScope, this.cameraFacing);
        this.focusModeSetting = setting.getFocusMode();
        this.exposureTimeSetting = setting.getExposureTime();
        // Both listeners run on the scheduler. The handles are kept so runBeforeCameraClosed can
        // close them.
        this.exposureTimeListener = this.exposureTimeSetting.addListener(() -> onExposureTimeChanged(), this.scheduler);
        this.isoSetting = setting.getIsoMode();
        this.isoListener = this.isoSetting.addListener(() -> onIsoChanged(), this.scheduler);
        // Applies the initial ISO and exposure state at once instead of waiting for the first
        // change.
        updateFlashAndAutoMode(this.isoSetting.get(), this.exposureTimeSetting.get());
        applyExposureTime(this.exposureTimeSetting.get());
        return setting;
    }

    private void onIsoChanged() {
        synchronized (this.paused) {
            if (this.paused.get()) {
                return;
            }
        }
        // Recomputes flash locking with the current exposure value, since the rule depends on both
        // settings.
        updateFlashAndAutoMode(this.isoSetting.get(), this.exposureTimeSetting.get());
    }

    @Override
    protected boolean isFaceDetected() {
        if (this.proUi == null) {
            return false;
        }
        // True only while the UI is showing face detection; with no UI it is false.
        return this.proUi.isDetectionShowing();
    }

    @Override
    public void resume() {
        super.resume();
        if (this.isoSetting != null) {
            if (this.exposureTimeSetting != null) {
                // pause cleared the last auto states, so this re-evaluates and re-locks flash when
                // ISO or exposure is still manual.
                updateFlashAndAutoMode(this.isoSetting.get(), this.exposureTimeSetting.get());
            }
        }
        this.cameraContext.getCameraAppUI().setShutterButtonEnabled(true);
    }

    @Override
    protected int getMaxSessionCount() {
        // Super-resolution capture allows only one session at a time.
        return isSuperResEnabled() ? 1 : super.getMaxSessionCount();
    }

    @Override
    public void onCaptureState(CameraControl.SessionState state) {
        boolean sessionActive = state != CameraControl.SessionState.STOPPED;
        // A control lock is taken or released only when the state differs from capturing, so
        // repeated active states do not stack locks.
        if (this.capturing.get() != sessionActive) {
            if (sessionActive) {
                this.rawSession = this.proUi.openBuffer(this.cameraContext.getButtonManager());
            } else if (this.rawSession != null) {
                this.rawSession.close();
                this.rawSession = null;
            }
        }
        // Options cannot be tapped while a session is active.
        if (this.proUi != null) {
            this.proUi.setOptionsClickable(!sessionActive);
        }
        super.onCaptureState(state);
        if (!sessionActive) {
            // The shutter is re-enabled only once the session has stopped.
            this.cameraContext.getCameraAppUI().setShutterButtonEnabled(true);
        }
    }

    @Override
    protected int getPrefCameraId() {
        return this.cameraContext.getSettingsStore().getIntegerDefault("pref_camera_id_key");
    }

    @Override
    protected void startActiveFocusAt(int x, int y, boolean fromUser) {
        // In a manual focus mode a tap only resets the focus trigger, so the lens stays where the
        // user set it.
        if (this.focusModeSetting != null && !CameraControl.PhotoRequest.StabilizationMode.AUTO.getValue().equals(this.focusModeSetting.get())) {
            FocusController controller = this.focusController;
            if (controller != null) {
                controller.resetFocusTrigger();
            }
            return;
        }
        super.startActiveFocusAt(x, y, fromUser);
    }

    public void updateFlashAndAutoMode(String iso, String exposure) {
        // ISO counts as auto when it equals the ZoomMode.AUTO value, and exposure when it equals
        // the IsoMode.AUTO value.
        Boolean isoAuto = Boolean.valueOf(CameraControl.PhotoRequest.ZoomMode.AUTO.getValue().equals(iso));
        Boolean exposureAuto = Boolean.valueOf(CameraControl.PhotoRequest.IsoMode.AUTO.getValue().equals(exposure));
        // Nothing changes unless either auto state differs from the last call. Because the fields
        // start as null, the first call always continues.
        if (isoAuto.equals(this.lastIsoAuto) && exposureAuto.equals(this.lastExposureAuto)) {
            return;
        }
        this.lastIsoAuto = isoAuto;
        this.lastExposureAuto = exposureAuto;
        // Flash stays locked while ISO or exposure time is set manually
        if (!isoAuto.booleanValue() || !this.lastExposureAuto.booleanValue()) {
            // The lock is taken once. The flash sensor is stopped, the flash button is dimmed, and
            // the stored back flash mode is reset to its default.
            if (this.flashLock == null) {
                this.flashController.stopSensor();
                if (this.cameraContext == null) {
                    return;
                }
                ButtonManager controls = this.cameraContext.getButtonManager();
                if (controls != null) {
                    this.flashLock = controls.dimButton(ButtonManager.ButtonItem.FLASH_BACK);
                }
                SettingsStore settings = this.cameraContext.getSettingsStore();
                if (settings != null) {
                    settings.setToDefault("default_scope", "pref_camera_flashmode_back_key");
                    return;
                }
                return;
            }
            return;
        }
        // Both settings are auto again, so the flash sensor is restarted and the button lock
        // released.
        if (this.flashLock != null) {
            this.flashController.startSensor();
            this.flashLock.close();
            this.flashLock = null;
        }
    }

    @Override
    public boolean isLocked() {
        // A held flash lock counts as locked in addition to any base-class lock.
        return super.isLocked() || this.flashLock != null;
    }

    @Override
    public CameraAppUI.ModeUiState getUiState() {
        CameraAppUI.ModeUiState info = new CameraAppUI.ModeUiState();
        info.shutterStyle = 5;
        if (!this.mainMode) {
            // The title is shown only when this is not the main mode.
            info.titleRes = com.hmdglobal.app.camera.R.string.mode_pro_manual;
            info.showTitle = true;
        }
        return info;
    }

    @Override
    public void pause() {
        // Releases the flash lock and clears the remembered auto states, so resume applies the
        // flash rules again. The running session is stopped before the base class pauses.
        Releasable lock = this.flashLock;
        if (lock != null) {
            lock.close();
            this.flashLock = null;
        }
        this.lastIsoAuto = null;
        this.lastExposureAuto = null;
        stopRunningSession();
        super.pause();
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes open pro bars; only if none are showing does the mode list handle it.
        if (this.proUi.isShowing()) {
            this.proUi.hideAllBars();
            return true;
        }
        return this.cameraContext.getCameraAppUI().handleModeListBack();
    }

    @Override
    public void onOverlayChanged(OverlayView overlayView) {
        this.overlayView = overlayView;
    }

    @Override
    public ZoomState getZoomState() {
        FeatureSupport support = getFeatureSupport();
        // Multi-frame capture disables and locks zoom.
        boolean multiFrame = usesMultiFrame();
        boolean ultraWideSupported = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.PRO_ULTRA_WIDE_LENS_SUPPORTED");
        ZoomState config = new ZoomState();
        config.supported = !multiFrame;
        config.locked = multiFrame;
        if (ultraWideSupported) {
            config.zoomType = ZoomState.ZoomType.fromLensType(this.lensType);
            CameraControl.LensType wide = CameraControl.LensType.WIDE;
            // The wide lens button gets a listener only when a wide camera exists. The default
            // lens listener is always set when the feature flag is on.
            config.wideClickListener = support.supportsMode(wide) ? createLensClickListener(wide) : null;
            config.defaultClickListener = createLensClickListener(CameraControl.LensType.DEFAULT);
        }
        return config;
    }

    @Override
    public void onModeSelected(int moduleId) {
        CameraContext context = this.cameraContext;
        if (context != null && context.getCameraAppUI() != null) {
            this.cameraContext.closeModeOptions();
        }
        this.proUi.hideAllBars();
    }

    @Override
    public void onPreferenceChanged(SettingsStore settings, String key) {
        super.onPreferenceChanged(settings, key);
        // RAW capture and the locked folder exclude each other
        if ("pref_locked_folder_key".equals(key)) {
            if (settings.getBoolean("default_scope", "pref_locked_folder_key") && settings.getBoolean("default_scope", "pref_pro_raw")) {
                settings.set("default_scope", "pref_pro_raw", false);
                // Turning on the locked folder while RAW is on turns RAW off, then runs the same
                // restore as leaving RAW, so remembered high resolution comes back.
                applyCaptureOptions(settings, false);
            }
        } else if ("pref_pro_raw".equals(key) && settings.getBoolean("default_scope", "pref_locked_folder_key")
                && settings.getBoolean("default_scope", "pref_pro_raw")) {
            // Turning on RAW while the locked folder is on turns the locked folder off instead.
            settings.set("default_scope", "pref_locked_folder_key", false);
        }
    }

    private void takePicture(boolean needIgnoreShutterClick) {
        if (this.cameraControl == null) {
            Log2.warn(this.log, "Not taking picture since Camera is closed.");
            CameraEvents.report(26);
            return;
        }
        // With needIgnoreShutterClick false the capture-limit check is skipped, which is how both
        // callers in this module call it.
        if (!needIgnoreShutterClick || !isCaptureIgnored("takePictureNow")) {
            HapticFeedbackHelper.getInstance().vibrate();
            // Requests a CPU boost with the value 10000 for the capture work.
            acquireCpuBoost(10000);
            SettingsStore settings = this.cameraContext.getSettingsStore();
            boolean isRawActive = settings.getBoolean("default_scope", "pref_pro_raw");
            boolean useMultiFrame = usesMultiFrame();
            boolean isNoneScene = !AppHolder.getInstance().getSettingsStore().getBoolean("default_scope", "pref_camera_ai_scene_key");
            Boolean isMirror = this.cameraFacing == CameraControl.CameraFacing.FRONT ? CameraDefaults.isMirrorKeyEnabled(this.cameraContext.getSettingsStore()) : false;
            PhotoCaptureParameters.PhotoCaptureParametersBuilder builder = new PhotoCaptureParameters.PhotoCaptureParametersBuilder().setMirror(isMirror.booleanValue()).setNoneScene(isNoneScene).setEnvironment(this.cameraContext.getFatalErrorHandler());
            final CameraActivity2 request = createCaptureRequest(builder.setOrientation(this.cameraContext.getOrientationManager().getState().getDegrees()).setMultiFrame(useMultiFrame).setZoom(this.zoomValue).setCallback(this).build());
            int orientation = this.cameraContext.getOrientationManager().getState().getDegrees();
            // RAW takes priority, then super-resolution, then professional. For example, RAW on
            // with super-resolution enabled still gives RAW.
            CameraControl.PhotoRequest.CaptureMode mode = isRawActive ? CameraControl.PhotoRequest.CaptureMode.RAW : isSuperResEnabled() ? CameraControl.PhotoRequest.CaptureMode.SINGLE_ALGO : CameraControl.PhotoRequest.CaptureMode.PROFESSIONAL;
            request.setCaptureMode(mode);
            CameraControl.PhotoRequest command = new CameraControl.PhotoRequest(request.getTitle(), orientation, request.getLocation(), this.cameraContext.getAndroidContext().getExternalCacheDir(), this.cameraContext.getFatalErrorHandler(), this, this.photoCallback, this.zoomValue, 0.0f, mode, false);
            // Saving is set up before startCapture, so the request carries the overlay.
            saveCapturedImage(request, this.overlayView);
            this.cameraControl.startCapture(command, request);
            String ev = getExposureCompensationValue();
            String shutter = getExposureTimeValue();
            String wb = this.cameraContext.getSettingsStore().getString(this.cameraContext.getModuleScope(), "pref_manual_pro_white_balance_mode_key");
            String iso = this.isoSetting.get();
            String focus = this.focusModeSetting.get();
            // The current white balance, focus, ISO, shutter and EV values are passed to the frame
            // stats, which check them for non-auto settings.
            request.getFrameStats().checkNonAuto(wb, focus, iso, shutter, ev);
            if (this.cameraContext.getCameraAppUI() != null) {
                this.cameraContext.getCameraAppUI().refreshMoreSettings();
            }
            // The shutter sound, frame-ready call and plane-mode reset happen only when the UI's
            // recording duration is at least 500.
            if (this.proUi.getRecordingDuration() >= 500) {
                if (this.cameraContext.isShutterSoundEnabled()) {
                    this.cameraContext.getSoundPlayer().playSound(com.hmdglobal.app.camera.R.raw.photo_shutter, 0.6f);
                }
                this.proUi.onFrameReady(this.cameraFacing, this.cameraId, request.getTitle());
                this.proUi.setPlaneMode(0);
                return;
            }
            return;
        }
        Log2.warn(this.log, "Not taking picture since needIgnoreShutterClick.");
        CameraEvents.report(26);
    }

    private void applyCaptureOptions(SettingsStore settings, boolean rawActive) {
        // Leaving or entering RAW clears any remembered RAW state.
        settings.remove("default_scope", "pref_pro_raw_previous");
        float ratio = -1.0f;
        if (rawActive) {
            // Entering RAW turns high resolution off and remembers that it was on. The ratio stays
            // -1, so only the preview state is refreshed.
            if (settings.getBoolean("default_scope", "pref_pro_high_resolution", false)) {
                settings.set("default_scope", "pref_pro_high_resolution_previous", true);
                settings.set("default_scope", "pref_pro_high_resolution", false);
            }
        } else if (settings.getBoolean("default_scope", "pref_pro_high_resolution_previous", false)) {
            settings.remove("default_scope", "pref_pro_high_resolution_previous");
            settings.set("default_scope", "pref_pro_high_resolution", true);
            ratio = 1.0f;
        }
        applyZoomRatio(ratio);
    }

    private void applyExposureTime(String exposureTimeString) {
        long millisec;
        if (!CameraControl.PhotoRequest.IsoMode.AUTO.getValue().equals(exposureTimeString)) {
            // The setting string is parsed as a float, truncated to a long, then divided by
            // 1000000. For "33333333" that gives 33333332 / 1000000 = 33. Any value under 1000000
            // gives 0, the same as auto.
            millisec = ((long) Float.valueOf(exposureTimeString).floatValue()) / 1000000;
        } else {
            millisec = 0;
        }
        this.proUi.onTimerTick(millisec);
    }

    private String getExposureTimeValue() {
        String value = this.cameraContext.getSettingsStore().getString(this.cameraContext.getModuleScope(), "pref_manual_pro_exposure_time_key");
        if (CameraControl.PhotoRequest.IsoMode.AUTO.getValue().equals(value)) {
            // The auto value is passed through as is. A manual value is looked up in the
            // shutter-speed options, and that option's extra is returned, or null when no option
            // matches.
            return value;
        }
        ProControlItem proControlItem = ProOptionUtils.findByKey(ProOptionUtils.buildShutterSpeedOptions(this.cameraContext.getAndroidContext(), this.cameraConfig, this.cameraContext.getSettingsStore().getStringDefault("pref_manual_pro_exposure_time_key"), 0), value);
        if (proControlItem != null) {
            return proControlItem.extra;
        }
        return null;
    }

    private String getExposureCompensationValue() {
        // Looks up the stored EV key in the EV option list and returns that option's extra, or
        // null when no option matches.
        ProControlItem proControlItem = ProOptionUtils.findByKey(ProOptionUtils.buildEvOptions(this.cameraContext.getAndroidContext(), this.cameraConfig, this.cameraContext.getSettingsStore().getStringDefault("pref_manual_pro_exposure_compensation_key")), this.cameraContext.getSettingsStore().getString(this.cameraContext.getModuleScope(), "pref_manual_pro_exposure_compensation_key"));
        if (proControlItem != null) {
            return proControlItem.extra;
        }
        return null;
    }

    private boolean usesMultiFrame() {
        // Multi-frame applies when the picture size equals the cached super-resolution size, or
        // when super-resolution is enabled.
        return isCachedSizeMatching() || isSuperResEnabled();
    }

    private boolean isCachedSizeMatching() {
        return this.cachedSize != null && this.cachedSize.equals(this.pictureSize);
    }

    private boolean isSuperResEnabled() {
        // Needs both the feature flag read in the constructor and the high-resolution preference
        // read in createCaptureSetting.
        return this.superResEnabled && this.highResolutionEnabled;
    }

    private void onExposureTimeChanged() {
        synchronized (this.paused) {
            if (this.paused.get()) {
                return;
            }
        }
        String exposureTimeValue = this.exposureTimeSetting.get();
        updateFlashAndAutoMode(this.isoSetting.get(), exposureTimeValue);
        // Exposure compensation is enabled or disabled from the new exposure value, and the UI
        // timer gets the value converted by applyExposureTime.
        this.proUi.updateExposureCompEnabled(exposureTimeValue);
        applyExposureTime(exposureTimeValue);
    }

    private void applyZoomRatio(float ratio) {
        stopRunningSession();
        // A ratio of -1 means no zoom change, so only the preview state is refreshed; any other
        // ratio is applied as zoom.
        if (ratio == -1.0f) {
            refreshPreviewState();
        } else {
            applyZoom(ratio);
        }
    }

    private void stopRunningSession() {
        boolean isRunning;
        // The capturing flag is read under its lock, but stop runs outside the lock.
        synchronized (this.capturing) {
            isRunning = this.capturing.get();
        }
        if (isRunning) {
            this.cameraProxy.stop();
            // The STOPPED state is delivered directly, so the control lock from onCaptureState is
            // released.
            onCaptureState(CameraControl.SessionState.STOPPED);
        }
    }

    private void endCaptureSession() {
        // Does nothing unless a countdown is running. Otherwise it ends the countdown and restores
        // the capture UI and mode options.
        if (this.proUi.isCountDownActive()) {
            this.proUi.onCountDownFinished();
            this.cameraContext.getCameraAppUI().resetToCapture();
            this.cameraContext.getCameraAppUI().showModeOptions();
        }
    }

    private void onFlashClick(ButtonManager.ClickPolicy clickType) {
        // A tap on the disabled flash button shows the toast only when the flash is not locked by
        // this module and the sensor is active.
        if (clickType == ButtonManager.ClickPolicy.CLICK_WHEN_DISABLED && this.flashLock == null) {
            OverheatLock controller = this.flashController;
            if (controller != null && controller.isSensorActive()) {
                OverheatLock.showFlashDisabledToast();
            }
        }
    }

    private void onRawChanged(int oldType) {
        // An index value of 1 is treated as RAW on, and any other value as RAW off.
        applyCaptureOptions(this.cameraContext.getSettingsStore(), oldType == 1);
    }

    private void resetAfterFailure() {
        // After a failed capture the UI goes back to its start state, unless the module is paused.
        synchronized (this.paused) {
            if (this.paused.get()) {
                return;
            }
        }
        this.proUi.onStartAction();
    }

}
