/*
 * Runs a night photo mode: it picks a night-processing engine for the open camera, builds the
 * mode's option toggles, and carries each shutter press through countdown, capture, progress
 * display and save. createCaptureSetting chooses the NightEngine and binds the night level and
 * exposure settings to the view. takeNightPicture then builds the request and hands it to
 * cameraControl. Progress and save callbacks drive the view's progress plane, and checkTickDone
 * polls until no save sessions remain before ending it. Flags such as captureActive, ignoreShutter
 * and flashOn are shared between the main thread and camera callbacks and are mostly written under
 * their own monitors, and most callbacks return early once destroyed is set.
 */
package com.android.camera;

import app.camera.CaptureEvents;
import app.camera.util.ImageSize;
import camera.burst.CaptureCallbacksHolder;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.syronix.android.lowlight.SyroNixUtils;
import com.syronix.android.lowlight.NightShotProxy;
import com.android.camera.ui.BottomBarTimerController;
import com.android.camera.ui.CountDownView;
import com.android.camera.ui.OverlayView;
import com.android.camera.widget.ToastHelper;
import com.hmdglobal.app.camera.R;

import app.camera3.AppHolder;
import app.camera3.CameraContext;
import app.camera3.FeatureFlags;
import app.camera3.CameraAppUI.ModeOptions2;
import app.camera3.CameraAppUI.ModeUiState;

import app.camera.CameraActivity2;
import events.CameraEvents;
import app.camera.PhotoCaptureParameters;

import com.google.common.primitives.Ints;

import common.Releasable;
import observable.Setting;
import async.Scheduler;

import app.camera2.CameraConfig;

import camera.control.CropRegionSupplier;

import camera.util.CameraId;

import app.camera.face.Camera2FaceConverter;
import app.camera.face.FaceConverter;
import app.camera.face.FaceData;

import app.sensor.FeatureSupport;

import camera.focus.FocusController;

import supplier.ValueSupplier;

import app.camera2.CameraControl;
import app.camera2.CameraControl.CameraFacing;
import app.camera2.CameraControl.FocusState;
import app.camera2.CameraControl.LensType;
import app.camera2.CameraControl.PhotoRequest;
import app.camera2.CameraException2;
import app.camera2.OneCameraCaptureSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.Log2;

import app.camera.defaults.CameraDefaults;
import app.camera.defaults.HdrSettings;
import app.camera.defaults.SettingsStore;
import app.camera.defaults.SuperPortraitSettings;



import app.camera.capture.PhotoCaptureState;

import app.camera.util.AsyncTasks;
import util.BackgroundThreads;
import app.camera.util.CameraUtil;
import app.camera.util.HighResUtil;
import app.camera.util.FirebaseUtil;
import app.motion.MotionPictureHelper;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;


public class NightCaptureModule extends CaptureModule implements
        CountDownView.CountDownListener,
        CaptureModeBase.ModeListener,
        CameraControl.TorchListener,
        CameraControl.FaceListener,
        CameraControl.AeLockListener, CameraEvents.ModeListener, CaptureEvents.Listener {

    /**
     * Delay in milliseconds between checkTickDone polls while save sessions are still active.
     */
    private static final int TIME_IN_X_SECOND = 1000;

    /**
     * Engine chosen by createCaptureSetting for the open camera, or null for a plain PHOTO/NORMAL
     * capture. The capture callbacks branch on its per-engine flags, so it must be set before a
     * capture starts.
     */
    private NightEngine nightEngine = null;

    /**
     * Returns a new FeatureSupport on each call. Its methods read the module's fields when they
     * are called, so results follow later changes to facing and to the support flags.
     */
    @Override
    public FeatureSupport getFeatureSupport() {
        return new FeatureSupport() {

            @Override
            public boolean isAvailable() {
                // Always false here, so in getModeOptions the flash toggle depends only on
                // isTimeLapse.
                return false;
            }

            @Override
            public boolean isBusy() {
                // Reports whether a front camera exists and a front night engine flag is on;
                // getModeOptions uses it to enable the camera-switch toggle.
                return isMultiCameraSupported();
            }

            @Override
            public boolean supportsMode(LensType lensType) {
                return cameraInfo.findCameraByLensType(lensType) != null;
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
            public boolean isSlowMotion() {
                return false;
            }

            @Override
            public boolean isFaceDetecting() {
                return false;
            }

            @Override
            public boolean isTimeLapse() {
                // True only on the front camera; getModeOptions uses this to decide whether the
                // flash toggle is added.
                return cameraFacing == CameraFacing.FRONT;
            }

            @Override
            public List<PhotoRequest.NightScene> getSupportedSizes() {
                // SUPER_NIGHT is always listed; DARK_VISION and TRIPOD follow only when
                // updateCameraCharacteristics found them supported. onPreviewStarted passes this
                // list to the view.
                List<PhotoRequest.NightScene> supportedNightScene = new ArrayList<>();
                supportedNightScene.add(PhotoRequest.NightScene.SUPER_NIGHT);
                if (darkVisionSupported) {
                    supportedNightScene.add(PhotoRequest.NightScene.DARK_VISION);
                }
                if (nightTripodSupported) {
                    supportedNightScene.add(PhotoRequest.NightScene.TRIPOD);
                }

                return supportedNightScene;
            }

            @Override
            public boolean isZoomSupported() {
                return false;
            }

            @Override
            public boolean isSceneMode() {
                return false;
            }
        };
    }

    protected int getCaptureFrameCount() {
        // With no engine selected, a capture counts as one frame. SYRONIX is the only engine that
        // asks for 5.
        return nightEngine != null ? nightEngine.getFrameCount() : 1;
    }

    @Override
    public void cancelAbnormalThreads() {
        BackgroundThreads.getInstance().cancelAbnormalThreads();
    }

    /**
     * Creates the night view and the bottom-bar timer hint. Later setup and capture code uses both
     * fields without checking them until releaseModuleResources clears nightView.
     */
    @Override
    protected ModuleBase createModuleUi(CameraActivity app, View moduleRoot) {
        nightView = new NightModule(app, moduleRoot);
        nightView.setModeListener(this);
        nightHintView = new BottomBarTimerController(moduleRoot);

        return nightView;
    }

    @Override
    protected boolean updateCameraCharacteristics() {
        // The capability flags are cleared before the base update, so a failed update leaves them
        // all off instead of keeping values from a previous camera.
        rawHdrSupported = false;
        darkVisionSupported = false;
        nightTripodSupported = false;
        boolean result = super.updateCameraCharacteristics();
        if (result) {
            // The crop region is computed from the active array size and the zoomValue read at
            // each get, so face rectangles follow later zoom changes.
            faceRectSupplier = new CropRegionSupplier(cameraConfig.getActiveArraySize(), new ValueSupplier<Float>() {
                @Override
                public Float get() {
                    return zoomValue;
                }
            });
            faceDetector = createFaceDetector();

            rawHdrSupported = cameraConfig.hasRawOutput()
                    && FeatureFlags.get().isEnabled("com.hmdglobal.feature.camera.RAW_HDR_SUPPORTED");
            Log2.info(logTag, "mIsRawHDRSupported = " + rawHdrSupported);
            // Dark vision and tripod each need HAL night processing, their own feature flag and
            // sensor support; getSupportedSizes and getModeOptions read the results.
            darkVisionSupported = FeatureFlags.get().isEnabled("com.hmdglobal.feature.camera.PROCESS_NIGHT_IN_HAL")
                    && FeatureFlags.get().isEnabled("com.hmdglobal.feature.camera.NIGHT_DARK_VISION_SUPPORTED")
                    && cameraConfig.supportsDarkVision();
            Log2.info(logTag, "mIsDarkVisionSupported = " + darkVisionSupported);
            nightTripodSupported = FeatureFlags.get().isEnabled("com.hmdglobal.feature.camera.PROCESS_NIGHT_IN_HAL")
                    && FeatureFlags.get().isEnabled("com.hmdglobal.feature.camera.NIGHT_TRIPOD_SUPPORTED")
                    && cameraConfig.supportsNightTripod();
            Log2.info(logTag, "mIsNightTripodSupported = " + nightTripodSupported);

            // Copied to a local so the null check and the call use the same reference.
            final BottomBarTimerController hintView = nightHintView;
            if (hintView != null) {
                hintView.setCaptureSettings(cameraId, cameraConfig.getSensorType());
            }
        }

        return result;
    }

    @Override
    public void init(CameraActivity app,
                            boolean isDpUiOpened,
                            boolean shouldPlaySwitchCameraAnimation) {
        super.init(app, isDpUiOpened, shouldPlaySwitchCameraAnimation);

        // Ultra-wide super resolution needs both in-app super-resolution flags; takeNightPicture
        // combines this with the lens type.
        superResUwSupported = FeatureFlags.get().isEnabled("com.hmdglobal.feature.camera.PROCESS_PHOTO_SUPER_RES_IN_APP_MAIA")
                && FeatureFlags.get().isEnabled("com.hmdglobal.feature.camera.PROCESS_UW_PHOTO_SUPER_RES_IN_APP_MAIA");
        Log2.info(logTag, "mIsSuperResInAppForUWSupported: " + superResUwSupported);

        // The cancel button aborts a night capture through cancelNightCapture.
        cameraContext.getCameraAppUI().setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelNightCapture();
            }
        });
        // The session manager listener registered here delivers the save callbacks such as
        // onUriSaved; releaseModuleResources removes it.
        getServices().getCaptureSessionManager().addListener(this);

        initTouchAeUpdater();
    }

    /**
     * Uses shutter style 3, and shows the super night title only when this module is not the main
     * mode.
     */
    @Override
    public ModeUiState getUiState() {
        ModeUiState state = new ModeUiState();
        state.shutterStyle = 3;
        if (!mainMode) {
            state.titleRes = R.string.mode_super_night;
            state.showTitle = true;
        }
        return state;
    }

    /**
     * Assembles the option toggles from the current facing and support flags. It also sets
     * nightModeVisible, which showNightModeToast reads later.
     */
    @Override
    public ModeOptions2 getModeOptions() {
        final FeatureSupport supported = getFeatureSupport();
        final ModeOptions2 options = new ModeOptions2();
        final boolean isHomeMode = isMoreSettingEnabled();

        // Countdown and ratio toggles are disabled in home mode, where the more-settings entry is
        // shown instead.
        options.putToggleOption(cameraFacing == CameraFacing.BACK ?
                        ButtonManager.ButtonItem.COUNTDOWN_BACK : ButtonManager.ButtonItem.COUNTDOWN_FRONT,
                new ModeOptions2.ToggleOption.Builder()
                        .setEnabled(!isHomeMode)
                        .build());

        options.putToggleOption(HighResUtil.setupRatioIcons(cameraFacing, null, null),
                new ModeOptions2.ToggleOption.Builder()
                        .setEnabled(!isHomeMode)
                        .build());

        // Camera switching is enabled only when isBusy reports a front camera with a front night
        // engine.
        options.putToggleOption(ButtonManager.ButtonItem.CAMERA, new ModeOptions2.ToggleOption.Builder()
                .setEnabled(supported.isBusy())
                .setIndexListener(createCameraSwitchCallback())
                .build());

        // The night scene toggle appears only when tripod or dark vision is supported; with
        // SUPER_NIGHT alone there is nothing to choose.
        nightModeVisible = nightTripodSupported || darkVisionSupported;
        if (nightModeVisible) {
            final ButtonManager.ButtonItem id = ButtonManager.ButtonItem.NIGHT_MODE;
            final List<Integer> values = new ArrayList<>();

            // When exactly one of the two scenes is unsupported, its drawable ID goes into
            // skipIndices; when both are supported the array is empty.
            if (!nightTripodSupported) {
                values.add(R.drawable.ic_night_mode_tripod);
            } else if (!darkVisionSupported) {
                values.add(R.drawable.ic_night_mode_dark);
            }

            id.skipIndices = Ints.toArray(values);
            options.putToggleOption(id, new ModeOptions2.ToggleOption.Builder()
                    .setEnabled(true)
                    .build());
        }

        // Because isAvailable is always false, this runs only on the front camera, so FLASH_FRONT
        // is the only flash toggle ever added here.
        if (supported.isAvailable() || supported.isTimeLapse()) {
            final ButtonManager.ButtonItem id =
                    cameraFacing == CameraFacing.FRONT ? ButtonManager.ButtonItem.FLASH_FRONT : ButtonManager.ButtonItem.FLASH_BACK;
            options.putToggleOption(id, new ModeOptions2.ToggleOption.Builder()
                    .setClickListener(clickResult -> NightCaptureModule.this.handleFlashClick(clickResult))
                    .setEnabled(true)
                    .build());
        }

        // Both AI portrait toggles are added, each enabled only for its own facing, and both end
        // in applyBeautyLevel.
        if (SuperPortraitSettings.isSupported()) {
            final ButtonManager.ButtonItem l = ButtonManager.ButtonItem.AI_PORTRAIT;
            options.putToggleOption(l, new ModeOptions2.ToggleOption.Builder()
                    .setIndexListener(value -> onAiPortraitClick(value))
                    .setEnabled(cameraFacing == CameraFacing.BACK)
                    .build());

            final ButtonManager.ButtonItem frontControlId = ButtonManager.ButtonItem.AI_PORTRAIT_FRONT;
            options.putToggleOption(frontControlId, new ModeOptions2.ToggleOption.Builder()
                    .setIndexListener(value -> onAiPortraitFrontClick(value))
                    .setEnabled(cameraFacing == CameraFacing.FRONT)
                    .build());
        }

        options.showGridLines = true;
        options.showModeOptionsFlag = true;
        options.settingsEnabled = true;
        options.showMoreSettings = isHomeMode;

        return options;
    }

    @Override
    protected void onPreviewStarted() {
        super.onPreviewStarted();
        // The scene list is refreshed on each preview start, since the support flags may have
        // changed with the camera.
        final NightModule view = nightView;
        if (view != null) {
            view.onStartAction();
            nightView.updateSceneModes(getFeatureSupport().getSupportedSizes());
        }
        // Front camera: torch callbacks drive the screen flash. Back camera: the flash is forced
        // off in both the flag and the view.
        cameraControl.setFaceListener(this);
        if (cameraFacing == CameraFacing.FRONT) {
            cameraControl.setTorchListener(this);
        } else {
            synchronized (flashOn) {
                flashOn.set(false);
            }
            if (nightView != null) {
                nightView.setFlashSelected(false);
            }
        }

        // A new preview starts with shutter clicks accepted; onAeLock may set the flag again
        // later.
        synchronized (ignoreShutter) {
            ignoreShutter.set(false);
        }

        // Only engines without the progress UI (SYRONIX) register for AE lock callbacks.
        if (nightEngine != null && !nightEngine.showsProgressUi()) {
            cameraControl.setAeLockListener(this);
        }

        // The night selfie SDK is only used on the front camera when aura portrait is on and HAL
        // night is off. This matches the front-facing SYRONIX choice in createCaptureSetting.
        if (cameraFacing == CameraFacing.FRONT && isNightShotEnabled()) {
            if (nightShot == null) {
                nightShot = NightShotProxy.getInstance();
                nightShot.setProgressCallback(() -> NightCaptureModule.this.scheduleRefresh());
            }

            // Loads the night selfie model off the main thread.
            AsyncTasks.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        Log2.debug(logTag, "Pre-init night selfie sdk");
                        String modelPath = SyroNixUtils.copyModel(cameraContext.getContext());
                        final NightShotProxy shot = nightShot;
                        if (shot != null) {
                            shot.init(cameraContext.getContext(), modelPath);
                        }
                        Log2.debug(logTag, "night selfie sdk initialized");
                    }
                }
            );
        }
    }

    /**
     * Detaches the progress callback before releasing the night selfie SDK, then unregisters from
     * the session manager. After nightView is cleared, callbacks that null-check it skip their UI
     * work.
     */
    @Override
    protected void releaseModuleResources() {
        if (nightShot != null) {
            nightShot.setProgressCallback(null);
            nightShot.release();
            nightShot = null;
        }
        getServices().getCaptureSessionManager().removeListener(this);
        nightView = null;
        faceRectSupplier = null;
        faceDetector = null;
    }

    /**
     * The shutter is allowed only while every module of the view is enabled, and never after the
     * view is released.
     */
    @Override
    protected boolean isShutterEnableAllowed() {
        return nightView != null && nightView.isEnabledOnAllModules();
    }

    /**
     * The module counts as locked while a countdown runs.
     */
    @Override
    public boolean isLocked() {
        return nightView != null && nightView.isCountDownRunning();
    }

    @Override
    protected boolean isScreenFlashActive() {
        return cameraContext.getScreenFlashController().isFlashing();
    }

    @Override
    public com.android.camera.ui.zoom.ZoomState getZoomState() {
        com.android.camera.ui.zoom.ZoomState state = new com.android.camera.ui.zoom.ZoomState();
        // supported is true only on the back camera and available only on the front. Lens buttons
        // are wired only when the ultra-wide flag is on and a wide lens exists; the super-res
        // button zooms the default lens to 2.0.
        state.supported = cameraFacing != CameraFacing.FRONT;
        state.available = cameraFacing == CameraFacing.FRONT;

        if (FeatureFlags.get().isEnabled("com.hmdglobal.feature.camera.SUPER_NIGHT_UW_LENS_SUPPORTED")
                && cameraConfig != null && cameraInfo.findCameraByLensType(LensType.WIDE) != null) {
            final FeatureSupport moduleFeatureSupport = getFeatureSupport();
            state.zoomType = com.android.camera.ui.zoom.ZoomState.ZoomType.fromLensType(lensType);
            state.wideClickListener = moduleFeatureSupport.supportsMode(LensType.WIDE) ? createLensClickListener(LensType.WIDE) : null;
            state.defaultClickListener = createLensClickListener(LensType.DEFAULT);
            state.superResClickListener = createLensZoomClickListener(LensType.DEFAULT, 2.0f);
        }
        return state;
    }

    /**
     * Burst capture is not used in this mode, so no controller is created.
     */
    @Override
    protected CaptureCallbacksHolder createBurstController(final OneCameraCaptureSetting capSetting) {
        return null;
    }

    /**
     * Preview uses the still picture size for this camera and facing, so preview and capture share
     * one aspect ratio.
     */
    @Override
    protected ImageSize createPreviewSize(final CameraId camera) throws CameraException2 {
        return cameraContext.getResolutionManager().getPictureSize(camera, cameraFacing);
    }

    @Override
    protected SecondaryPreview createPreviewSurface(int width, int height) {
        return null;
    }

    protected boolean isVideoSupported() {
        return false;
    }

    @Override
    public boolean isBurstAvailable() {
        return false;
    }

    /**
     * True when a front camera exists and either front night engine flag is on; the FeatureSupport
     * isBusy result returns this.
     */
    @Override
    protected boolean isMultiCameraSupported() {
        return cameraInfo.hasCameraFacing(CameraFacing.FRONT) && (portraitAuraSupported || halNightSupported);
    }

    /**
     * Torch requests go through the touch-AE updater when one exists; otherwise they apply at once
     * through onCaptureAllowedChanged.
     */
    @Override
    public void onTorch(boolean needFlash) {
        Log2.info(logTag, "onFlashStateChanged: needFlash = " + needFlash);
        if (touchAeUpdater != null) {
            touchAeUpdater.setValue(needFlash);
        } else {
            onCaptureAllowedChanged(needFlash);
        }
    }

    /**
     * Clears the view's flash selection and resets the screen flash; onPreferenceChanged also
     * calls this when the front flash mode changes.
     */
    @Override
    public void onStop() {
        if (nightView != null) {
            nightView.setFlashSelected(false);
        }

        cameraContext.getScreenFlashController().resetFlash(cameraContext.getResources(), cameraContext.getSettingsStore(),
                cameraFacing == CameraFacing.FRONT, moduleUi);
    }

    @Override
    protected void onCaptureAllowedChanged(final boolean needFlash) {
        // Skipped after destroy, so a late torch callback does not touch released UI.
        if (destroyed.get()) {
            return;
        }

        Log2.info(logTag, "onFlashStateChangedImpl: needFlash = " + needFlash);
        synchronized (flashOn) {
            flashOn.set(needFlash);
        }
        // The view's flash state changes only when the screen flash controller reports that it
        // applied the update.
        if (cameraContext.getScreenFlashController().updateFlash(cameraContext.getResources(), cameraContext.getSettingsStore(),
                cameraFacing == CameraFacing.FRONT,
                moduleUi, needFlash) && nightView != null) {
            nightView.setFlashSelected(needFlash);
        }
    }

    /**
     * Re-applies the stored flashOn value to the view, the front flash button and the screen flash
     * controller.
     */
    @Override
    public void restoreFlashState() {
        boolean needFlash = flashOn.get();
        boolean isFrontCamera = (cameraFacing == CameraFacing.FRONT);
        if (nightView != null) {
            nightView.setFlashSelected(needFlash);
        }

        if (isFrontCamera) {
            cameraContext.getButtonManager().refreshItemState(ButtonManager.ButtonItem.FLASH_FRONT);
        }
        cameraContext.getScreenFlashController().updateFlash(cameraContext.getResources(),
                cameraContext.getSettingsStore(),
                isFrontCamera, moduleUi, needFlash);
    }

    @Override
    protected OneCameraCaptureSetting createCaptureSetting(final CameraId camera) {
        final String capturePrefScope = SettingsStore.getCameraScope(camera.getIdString());
        // Engine priority. On the front camera HAL night wins over aura portrait. On the back
        // camera the order is HAL, then the ArcSoft, Morpho and SyroNix-HDR flags. If no flag
        // matches, the engine stays null and a plain PHOTO capture is set up.
        nightEngine = null;
        if (cameraFacing == CameraFacing.FRONT) {
            if (halNightSupported) {
                nightEngine = NightEngine.HAL;
            } else if (portraitAuraSupported) {
                nightEngine = NightEngine.SYRONIX;
            }
        } else {
            if (FeatureFlags.get().isEnabled("com.hmdglobal.feature.camera.PROCESS_NIGHT_IN_HAL")) {
                nightEngine = NightEngine.HAL;
            } else if (FeatureFlags.get().isEnabled("com.hmdglobal.feature.camera.PROCESS_NIGHT_IN_APP_ALCYONE")) {
                nightEngine = NightEngine.ARCSOFT;
            } else if (FeatureFlags.get().isEnabled("com.hmdglobal.feature.camera.PROCESS_NIGHT_IN_APP_MAIA")) {
                nightEngine = NightEngine.MORPHO;
            } else if (FeatureFlags.get().isEnabled("com.hmdglobal.feature.camera.PROCESS_HDR_NIGHT_IN_APP_AURA")) {
                nightEngine = NightEngine.SYRONIX_HDR;
            }
        }

        // The engine's capture mode selects the session pipeline; with no engine the setting falls
        // back to PHOTO.
        final OneCameraCaptureSetting setting = OneCameraCaptureSetting.create(
                nightEngine != null ? nightEngine.captureMode : OneCameraCaptureSetting.CaptureMode.PHOTO,
                pictureSize,
                null, cameraContext.getSettingsStore(), getFeatureSupport(), capturePrefScope, cameraFacing);

        // aeLockState holds the flash mode setting only on the front camera. takeNightPicture
        // reads it only behind a front-camera check, so the null left on the back camera is never
        // dereferenced there.
        aeLockState = null;
        if (cameraFacing == CameraFacing.FRONT) {
            aeLockState = setting.getFlashModeSetting();
        }

        // The initial level sync is posted to the view's root so that it runs on the UI thread
        // after setup, and the hint starts inactive.
        nightModeLevel = setting.getAutoNightIndex();
        final ModuleBase ui = nightView;
        if (ui != null) {
            ui.rootView.post(() -> NightCaptureModule.this.syncModeLevel());
            nightHintView.setActive(false);
        }
        if (nightModeLevel != null) {
            // The returned Releasable is closed in runBeforeCameraClosed, which stops level-change
            // callbacks after the camera closes.
            superNightLock = nightModeLevel.addListener(() -> NightCaptureModule.this.onModeLevelChanged(), scheduler);
        }

        aiSuperPortraitState = setting.getAiSuperPortraitSetting();
        exposureRange = setting.getExposureCompensation();
        nightView.setValueCallback(exposureRange);
        nightView.setSecondaryCallback(nightModeLevel);

        // The hint timer follows the night level and exposure settings on the module scheduler.
        nightHintView.bindTimer(nightModeLevel, exposureRange, scheduler);
        nightHintView.setCaptureSettings(cameraId, cameraConfig.getSensorType());

        return setting;
    }

    private void handleFlashClick(final ButtonManager.ClickPolicy clickResult) {
        // A click on the disabled flash control only shows the flash-disabled hint while power is
        // low. Enabled clicks need no extra handling here.
        if (clickResult == ButtonManager.ClickPolicy.CLICK_WHEN_DISABLED) {
            final OverheatLock v = flashController;
            if (v != null && v.isSensorActive()) {
                OverheatLock.showFlashDisabledToast();
            }
        }
    }

    private final Log2.LogTag logTag = new Log2.LogTag("NightCaptureModule");

    /**
     * Read once at construction. Together with halNightSupported it decides the front engine, the
     * use of the night selfie SDK and camera switching.
     */
    private final boolean portraitAuraSupported =
            FeatureFlags.get().isEnabled("com.hmdglobal.feature.camera.PROCESS_NIGHT_PORTRAIT_IN_APP_AURA");
    /**
     * HAL night on the front camera needs the HAL night processing, YUV output and AI super
     * portrait flags all enabled.
     */
    private final boolean halNightSupported =
            FeatureFlags.get().isEnabled("com.hmdglobal.feature.camera.PROCESS_NIGHT_IN_HAL")
                    && FeatureFlags.get().isEnabled("com.hmdglobal.feature.camera.NIGHT_IN_HAL_YUV_OUTPUT_SUPPORTED")
                    && FeatureFlags.get().isEnabled("com.hmdglobal.feature.camera.AI_SUPER_PORTRAIT_SUPPORTED");
    private NightModule nightView;

    /**
     * Overlay last reported by onOverlayChanged; takeNightPicture passes it to saveCapturedImage.
     */
    private OverlayView faceRectSupplierView = null;
    private ValueSupplier<Rect> faceRectSupplier = null;
    private FaceConverter faceDetector = null;

    private boolean superResUwSupported = false;
    private boolean rawHdrSupported = false;
    private boolean darkVisionSupported = false;
    private boolean nightTripodSupported = false;

    /**
     * Set while a background GC started by isCaptureIgnored runs, so repeated heap-limit hits do
     * not queue more GC tasks.
     */
    protected final AtomicBoolean gcRunning = new AtomicBoolean(false);

    /**
     * Set by onAeLock and reset on preview start and pause; takeNightPicture reads it to decide
     * whether a SYRONIX capture is tracked.
     */
    private final AtomicBoolean ignoreShutter = new AtomicBoolean(false);
    /**
     * True from the start of a tracked capture until checkTickDone or destroy clears it; onKeyDown
     * uses it to consume Back during a HAL capture.
     */
    private final AtomicBoolean captureActive = new AtomicBoolean(false);
    /**
     * Last requested flash state, written by onCaptureAllowedChanged and cleared for the back
     * camera; restoreFlashState re-applies it.
     */
    private final AtomicBoolean flashOn = new AtomicBoolean(false);

    private Setting<PhotoRequest.FlashMode> aeLockState = null;
    private Setting<Boolean> aiSuperPortraitState = null;
    private Setting<Integer> exposureRange = null;
    private Setting<Integer> nightModeLevel = null;
    private boolean nightModeVisible = false;
    /**
     * Handle for the night level listener; flashLock is the restore handle from dimming the front
     * flash button during focus.
     */
    private Releasable superNightLock = null;
    private Releasable flashLock = null;
    private BottomBarTimerController nightHintView = null;

    private NightShotProxy nightShot;

    /**
     * Each engine pairs the setting mode used to configure the session with the mode written into
     * the photo request. The helper methods give per-engine behaviour, so callers need no
     * engine-specific branches.
     */
    private enum NightEngine {
        HAL(OneCameraCaptureSetting.CaptureMode.NIGHT_IN_HAL, PhotoRequest.CaptureMode.NIGHT_IN_HAL),
        ARCSOFT(OneCameraCaptureSetting.CaptureMode.NIGHT_IN_APP_ARCSOFT, PhotoRequest.CaptureMode.NIGHT_IN_APP_ARCSOFT),
        MORPHO(OneCameraCaptureSetting.CaptureMode.NIGHT_IN_APP_MORPHO, PhotoRequest.CaptureMode.NIGHT_IN_APP_MORPHO),
        SYRONIX(OneCameraCaptureSetting.CaptureMode.NIGHT_SELFIE_IN_APP, PhotoRequest.CaptureMode.NIGHT_IN_APP_SYRONIX),
        SYRONIX_HDR(OneCameraCaptureSetting.CaptureMode.NIGHT_IN_APP_SYRONIX_HDR, PhotoRequest.CaptureMode.NIGHT_IN_APP_SYRONIX_HDR);

        OneCameraCaptureSetting.CaptureMode captureMode;
        PhotoRequest.CaptureMode requestMode;

        NightEngine(OneCameraCaptureSetting.CaptureMode captureMode, PhotoRequest.CaptureMode requestMode) {
            this.captureMode = captureMode;
            this.requestMode = requestMode;
        }

        /**
         * SYRONIX is the only engine without the progress UI. It relies on the AE lock listener
         * and the ignore-shutter flag instead.
         */
        public boolean showsProgressUi() {
            return this != SYRONIX;
        }

        public int getFrameCount() {
            switch (this) {
                case SYRONIX:
                    return 5;
                default:
                    return 1;
            }
        }

        /**
         * True for SYRONIX_HDR and the two other in-app engines listed; progress callbacks for HAL
         * and SYRONIX do not move the view's progress.
         */
        public boolean reportsProgress() {
            switch (this) {
                case SYRONIX_HDR:
                case ARCSOFT:
                case MORPHO:
                    return true;
            }

            return false;
        }

        /**
         * HAL resets the capture indicator in onStarted, and every other engine does it in
         * onStopped through resetsOnPictureTaken.
         */
        public boolean resetsOnCaptureReady() {
            switch (this) {
                case HAL:
                    return true;
            }

            return false;
        }

        public boolean resetsOnPictureTaken() {
            switch (this) {
                case SYRONIX_HDR:
                case MORPHO:
                case ARCSOFT:
                case SYRONIX:
                    return true;
            }

            return false;
        }
    }

    /**
     * Frame bytes go to the frame consumer on the module scheduler. destroyed is checked again
     * inside the task because the module can be destroyed between queuing and running. Without a
     * scheduler the frame is dropped.
     */
    private final CameraControl.FrameDataListener jpegCallback = new CameraControl.FrameDataListener() {
        @Override
        public void onFrameData(final byte[] data) {
            synchronized (destroyed) {
                if (destroyed.get()) {
                    return;
                }
            }

            Scheduler taskExecutor = scheduler;
            if (taskExecutor != null) {
                taskExecutor.execute(new Runnable() {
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
     * Handler on the main looper; failure handling, save checks, the shutter sound and the tick
     * poll run through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Polls until the save queue has no pending images.
    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            checkTickDone();
        }
    };

    /**
     * When the night selfie SDK is enabled, its proxy is acquired at construction with a progress
     * callback that refreshes the view. onPreviewStarted acquires it again on the front camera if
     * releaseModuleResources dropped it.
     */
    public NightCaptureModule(CameraContext context, int moduleId) {
        super(context, moduleId);

        if (isNightShotEnabled()) {
            nightShot = NightShotProxy.getInstance();
            nightShot.setProgressCallback(() -> NightCaptureModule.this.scheduleRefresh());
        }
    }

    /**
     * Package-level accessor that lets NightUiRefreshTask read the current view, which is null
     * after release.
     */
    static NightModule nightViewOf(NightCaptureModule module) {
        return module.nightView;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Blocked keys are consumed without any action.
        if (isKeyBlocked(keyCode)) {
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // With the HAL engine, Back is consumed only while a capture is tracked, so the
                // user cannot leave mid-capture; other engines use the default handling.
                if (nightEngine == NightEngine.HAL) {
                    synchronized (captureActive) {
                        return captureActive.get();
                    }
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            }
            case 400: {
                // A long press of this key ends the view's action; the key is consumed either way.
                if (event.isLongPress()) {
                    nightView.onStopAction();
                }
                return true;
            }
            // Volume keys are consumed here and never start a capture in this mode.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP: {
                return true;
            }
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                // With no view module enabled, the key cancels. Otherwise only the first press,
                // not auto-repeats, takes a picture, and only if resource limits allow.
                if (!nightView.isEnabledOnAnyModule()) {
                    cancelNightCapture();
                } else if (event.getRepeatCount() == 0 && !isCaptureIgnored("onKeyDown " + keyCode)) {
                    onShutterButtonClick();
                }
                return true;
            }
        }

        return false;
    }

    /**
     * May run on any thread from the SDK progress callback, so the refresh is posted to the
     * activity's UI thread.
     */
    private void scheduleRefresh() {
        nightView.activityRef.get().runOnUiThread(new NightUiRefreshTask(this));
    }

    @Override
    public void onFacesDetected(final Face[] faces) {
        synchronized (destroyed) {
            if (destroyed.get()) {
                return;
            }
        }

        // Face conversion needs both helpers, which exist only between a successful
        // characteristics update and releaseModuleResources.
        if (faceDetector == null || faceRectSupplier == null) {
            return;
        }

        // While focus is locked, new faces are ignored and any shown face boxes are cleared.
        final FocusController controller = focusController;
        if (controller != null && controller.isFocusLocked()) {
            if (isFaceDetected()) {
                nightView.setFaces(new ArrayList<>());
            }
            return;
        }

        final NightCaptureModule module = this;

        // Conversion runs on the computation scheduler and results arrive on the main thread.
        // Errors are dropped, so a failed conversion leaves the previous boxes.
        Observable.<List<FaceData>>create(
             emitter -> module.computeFaceFrames(faces, emitter)
            ).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()
            ).subscribe(new Observer<List<FaceData>>() {
                @Override
                public void onSubscribe(final Disposable disposable) {
                }

                @Override
                public void onNext(List<FaceData> foundFaces) {
                    synchronized (destroyed) {
                        if (destroyed.get()) {
                            return;
                        }
                    }
                    nightView.setFaces(foundFaces);
                    // Finding a face during an active focus scan resets the focus trigger.
                    if (foundFaces.size() > 0 &&
                            focusController != null &&
                            focusController.isActiveScanning()) {
                        focusController.resetFocusTrigger();
                    }
                }

                @Override
                public void onComplete() {
                }

                @Override
                public void onError(Throwable error) {
                }
            });
    }

    /**
     * Emits one converted face list and completes. If the module is destroyed or a helper was
     * released meanwhile, nothing is emitted and the stream never completes.
     */
    private void computeFaceFrames(final Face[] faces, final ObservableEmitter callback) {
        synchronized (destroyed) {
            if (destroyed.get()) {
                return;
            }
        }

        final FaceConverter converter = faceDetector;
        if (converter != null) {
            final ValueSupplier<Rect> supplier = faceRectSupplier;
            if (supplier != null) {
                callback.onNext(converter.convertPreview(faces, pictureSize, supplier.get(), displayRotation));
                callback.onComplete();
            }
        }
    }

    /**
     * Clearing captureActive stops a later checkTickDone from ending the action a second time. The
     * view's progress is first set to getAction(), the value onProgress reaches at progress 1.0.
     */
    @Override
    public void destroy() {
        boolean wasCapturing;
        synchronized (captureActive) {
            wasCapturing = captureActive.getAndSet(false);
        }
        if (wasCapturing) {
            nightView.setPlaneMode(nightView.getAction());
        }
        ToastHelper.hideCurrent();

        super.destroy();
    }

    /**
     * Restarts the view's action, shows the night capture toast and resets the capture indicator;
     * the public onCaptureFailed makes sure this runs on the main thread.
     */
    private void onCaptureFailed() {
        synchronized (destroyed) {
            if (destroyed.get()) {
                return;
            }
        }

        nightView.startAction();
        ToastHelper.showForDuration(R.string.night_capture_toast, ToastHelper.ToastPosition.TOP, 0);

        resetCaptureState();
    }

    /**
     * Both AI portrait toggles treat index 1 as on and any other index as off.
     */
    private void onAiPortraitClick(final int value) {
        applyBeautyLevel(value == 1);
    }

    private void onAiPortraitFrontClick(final int value) {
        applyBeautyLevel(value == 1);
    }

    /**
     * On: stores beauty level -1 under the facing's beauty key. When motion pictures are supported
     * and switched on, it also turns motion off, clears the HDR keys and a super portrait key, and
     * recomputes the HDR button preference. Off: writes level 0 to the pref_beauty_level key on
     * either facing.
     */
    private void applyBeautyLevel(final boolean bogus) {
        if (bogus) {
            final String key;
            final SettingsStore t;
            if (cameraFacing == CameraFacing.FRONT) {
                key = "pref_beauty_level_front";
                t = cameraContext.getSettingsStore();
            } else {
                key = "pref_beauty_level";
                t = cameraContext.getSettingsStore();
            }

            t.set("default_scope", key, -1);

            if (MotionPictureHelper.getSupportLevel() != -1
                    && cameraContext.getSettingsStore().getBoolean("default_scope", "pref_camera_motion")) {
                cameraContext.getSettingsStore().set("default_scope", "pref_camera_motion", 0);
                cameraContext.getSettingsStore().remove("default_scope", "pref_camera_hdr_key");
                cameraContext.getSettingsStore().remove("default_scope", "pref_camera_hdr_switch_key");

                HdrSettings.updateHdrButtonPref(cameraContext.getContext(), cameraContext.getSettingsStore());

                String superPortraitKey = cameraFacing == CameraFacing.FRONT ? "pref_ai_super_portrait" : "pref_ai_super_portrait_front";
                cameraContext.getSettingsStore().remove("default_scope", superPortraitKey);
            }
        } else {
            cameraContext.getSettingsStore().set("default_scope", "pref_beauty_level", 0);
        }
    }

    /**
     * Reports the camera's readiness to the capture state and stops any screen flash animation;
     * onStarted calls it after each capture start.
     */
    private void checkCameraReady() {
        boolean isCameraReady = isCameraReady();
        Log2.info(logTag, "onCaptureReady: isCameraReady = " + isCameraReady);
        onCameraCaptureStateChanged(isCameraReady, true);
        stopScreenFlashAnimation();
    }

    @Override
    public void onThumbnail(Uri uri, Bitmap preview, int orientationDegree, long startTime) {
    }

    @Override
    public void onJpeg(byte[] jpegData, int orientationDegree) {
    }

    /**
     * AE lock callbacks, which onPreviewStarted registers only for engines without progress UI,
     * say whether shutter clicks should be ignored; takeNightPicture reads the flag.
     */
    @Override
    public void onAeLock(boolean ignoreShutterClick) {
        synchronized (destroyed) {
            if (destroyed.get()) {
                return;
            }
        }
        synchronized (ignoreShutter) {
            ignoreShutter.set(ignoreShutterClick);
        }
    }

    @Override
    public void onBitmap(final Bitmap preview) {
    }

    @Override
    public void onStopped() {
        // Engines other than HAL reset the capture indicator here, then the capture state is
        // reported as changed.
        if (nightEngine != null && nightEngine.resetsOnPictureTaken()) {
            resetCaptureState();
        }

        cameraContext.notifyCaptureStateChanged(true);
    }

    @Override
    public void onStarted() {
        // Only HAL resets on start; all engines then re-check readiness.
        if (nightEngine != null && nightEngine.resetsOnCaptureReady()) {
            resetCaptureState();
        }
        checkCameraReady();
    }

    /**
     * Shows the capture indicator again and stops the screen flash animation.
     */
    private void resetCaptureState() {
        updateCaptureIndicator(true);
        stopScreenFlashAnimation();
    }

    @Override
    public void onImageCaptured(CameraActivity2 request) {
        Log2.info(logTag, "onQuickExpose: " + request);
        super.onImageCaptured(request);
    }

    @Override
    public void onUriQueued(Uri uri) {
    }

    @Override
    public void onUriDone(Uri uri) {
    }

    @Override
    public void onUriStarted(Uri uri) {
    }

    @Override
    public void onUriPending(Uri uri) {
    }

    @Override
    public void onUriRemoved(Uri uri) {
    }

    @Override
    public void onUriRetry(Uri uri, int deltaMs) {
    }

    @Override
    public void onUriFailed(Uri uri, int deltaMs) {
    }

    @Override
    public void onSessionFailed(Uri uri, int deltaMs) {
    }

    /**
     * Each saved image triggers a tick check on the main thread; once no sessions remain,
     * checkTickDone ends the tracked capture.
     */
    @Override
    public void onUriSaved(Uri uri) {
        final Handler handler = mainHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getServices().getCaptureSessionManager().getActiveSessionCount();
                    checkTickDone();
                }
            });
        }
    }

    @Override
    public void onCaptureFailed(final CameraActivity2 request) {
        super.onCaptureFailed(request);
        Log2.error(logTag, "onPictureTakingFailed");
        // Failure callbacks may arrive on any thread; the UI handling runs inline on the main
        // thread or is posted there.
        final Runnable runnable = () -> onCaptureFailed();
        if (Looper.getMainLooper().isCurrentThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Shows the night capture toast unless the module was destroyed.
     */
    @Override
    public void onSaved(Uri uri, CameraActivity2 request) {
        Log2.info(logTag, "onPictureSaved: " + uri);
        synchronized (destroyed) {
            if (destroyed.get()) {
                return;
            }
        }

        ToastHelper.showForDuration(R.string.night_capture_toast, ToastHelper.ToastPosition.TOP, 0);
    }

    @Override
    public void onProgress(final CameraActivity2 request, float progress) {
        super.onProgress(request, progress);
        Log2.info(logTag, "onTakePictureProgress: " + progress);
        // Only engines that report progress update the view. The plane value is getAction() scaled
        // by progress and truncated, so with getAction() at 100 and progress 0.25 it becomes 25.
        if (nightEngine != null && nightEngine.reportsProgress()) {
            synchronized (destroyed) {
                if (destroyed.get()) {
                    return;
                }
            }

            nightView.setPlaneMode((int) (nightView.getAction() * progress));
            // At exactly 0.5 the current preview becomes the request's thumbnail; the float
            // comparison is exact, so a reported 0.49 or 0.51 sets none.
            if (progress == 0.5f && request != null) {
                Bitmap bitmap = cameraContext.getCameraAppUI().getPreviewBitmap();
                int orientationDegrees = cameraContext.getOrientationManager().getState().getDegrees();
                if (cameraFacing == CameraFacing.FRONT) {
                    boolean areMirrorSelfieOn = CameraDefaults.isMirrorKeyEnabled(cameraContext.getSettingsStore());
                    Log2.info(logTag, "areMirrorSelfieOn: " + areMirrorSelfieOn);
                    // With mirror selfie off, the preview is flipped: on the y axis for device
                    // orientation 90 or 270, on the x axis otherwise.
                    if (!areMirrorSelfieOn) {
                        final Matrix matrix = new Matrix();
                        if (orientationDegrees == 90 || orientationDegrees == 270) {
                            matrix.postScale(1, -1);
                        } else {
                            matrix.postScale(-1, 1);
                        }
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                                matrix, false);
                    }
                }
                request.setThumbnail(bitmap, orientationDegrees);
            }
        }
    }

    /**
     * Builds the request from current settings, prepares the flash and progress UI, starts the
     * capture and queues saving. Each early guard reports the same event and returns: camera
     * closed, processing unfinished, or ignoreShutterClick set while resource limits block
     * capture.
     */
    private void takeNightPicture(boolean ignoreShutterClick) {
        if (cameraControl == null) {
            Log2.warn(logTag, "Not taking picture since Camera is closed.");
            CameraEvents.report(26);
            return;
        }

        if (!nightView.isEnabledOnAllModules()) {
            Log2.warn(logTag, "Not taking picture since processing is not done.");
            CameraEvents.report(26);
            return;
        }

        if (ignoreShutterClick && isCaptureIgnored("takePictureNow")) {
            Log2.warn(logTag, "Not taking picture since needIgnoreShutterClick.");
            CameraEvents.report(26);
            return;
        }

        // Cancel abnormal background threads before taking pictures.
        BackgroundThreads.getInstance().cancelAbnormalThreads();
        boolean needIgnoreShutterClick;
        synchronized (ignoreShutter) {
            needIgnoreShutterClick = ignoreShutter.get();
        }
        // Progress tracking (captureActive, progress bar) starts for every engine except SYRONIX,
        // and for SYRONIX only while ignore-shutter is set. With no engine, it never starts.
        boolean needFlash = nightEngine != null && (nightEngine.showsProgressUi() || needIgnoreShutterClick);
        boolean isFrontCamera = cameraFacing == CameraFacing.FRONT;

        // Front flash is locked when the front flash mode is ON or the screen flash is active; on
        // the back camera the short-circuit skips aeLockState.
        boolean lockFlash = isFrontCamera
                && (PhotoRequest.FlashMode.ON.equals(aeLockState.get()) || isScreenFlashActive());

        // Boost the CPU for up to 10 s while the picture is taken.
        acquireCpuBoost(10000);
        boolean uw = lensType == LensType.WIDE;
        // && binds tighter than ||, so super resolution is set for HAL when the zoom allows it, or
        // on the ultra-wide lens when the in-app flag is on.
        boolean isSuperResUw = nightEngine == NightEngine.HAL && HighResUtil.isSuperResolutionSupported(zoomValue);
        // A front capture is marked selfie and mirrored only when the mirror setting is on.
        boolean isFrontCamera2 = isFrontCamera && CameraDefaults.isMirrorKeyEnabled(cameraContext.getSettingsStore());
        boolean aiSuperPortrait = SuperPortraitSettings.isSupported()
                && CameraDefaults.isSuperPortraitEnabled(cameraContext.getSettingsStore(), cameraFacing)
                && aiSuperPortraitState != null && aiSuperPortraitState.get();
        CameraActivity2 request = createCaptureRequest(new PhotoCaptureParameters.PhotoCaptureParametersBuilder()
                .setSelfie(isFrontCamera2)
                .setMirror(isFrontCamera2)
                .setOrientation(cameraContext.getOrientationManager().getState().getDegrees())
                .setCameraInfo(cameraInfo)
                .setUltraWide(uw)
                .setSuperRes(isSuperResUw || uw && superResUwSupported)
                .setZoom(zoomValue)
                .setCallback(this)
                .setAiSuperPortrait(aiSuperPortrait)
                .build());
        int orientationDegrees = cameraContext.getOrientationManager().getState().getDegrees();
        NightEngine engine = nightEngine;
        PhotoRequest.CaptureMode mode = engine != null ? engine.requestMode : PhotoRequest.CaptureMode.NORMAL;
        request.setCaptureMode(mode);

        // supportsHwSuperPortrait returns true in this class, so this equals lockFlash unless a
        // subclass overrides it.
        boolean enableHwSuperPortrait = lockFlash && supportsHwSuperPortrait();

        PhotoRequest photoRequest = new PhotoRequest(request.getTitle(), orientationDegrees,
                request.getLocation(), cameraContext.getContext().getExternalCacheDir(), cameraContext.getFatalErrorHandler(),
                this, jpegCallback,
                zoomValue,
                0.0f,
                mode, enableHwSuperPortrait);
        // Stays empty unless hardware super portrait is on; in that case it holds the front ratio
        // setting, and the view gets both values.
        String flashModeForCapture = "";
        if (enableHwSuperPortrait) {
            flashModeForCapture = cameraContext.getSettingsStore().getString("default_scope", "pref_camera_picture_ratio_front_key");
        }
        nightView.onCaptureStateChanged(enableHwSuperPortrait, flashModeForCapture);

        // Front captures notify the screen flash controller; the selfie top flash shows when the
        // flash is locked, and also for tracked HAL captures.
        if (cameraFacing == CameraFacing.FRONT) {
            cameraContext.getScreenFlashController().onCaptureStarted();
        }

        if (lockFlash) {
            cameraContext.getCameraAppUI().showSelfieTopScreenFlash();
        }

        // captureActive is set before the capture starts, so Back handling and checkTickDone see
        // it. The frame stats record the night scene and the level (-1 without a level setting),
        // and the view's progress starts at 0.
        if (needFlash) {
            synchronized (captureActive) {
                captureActive.set(true);
            }
            PhotoCaptureState s = request.getFrameStats();
            s.setCameraInfo(cameraContext.getSettingsStore().getString("default_scope", "pref_camera_night_mode_key"),
                (nightModeLevel != null ? nightModeLevel.get() : -1));
            nightView.onFrameReady(cameraFacing, cameraId, cameraConfig.getSensorType());
            nightView.setPlaneMode(0);

            if (nightEngine == NightEngine.HAL) {
                cameraContext.getCameraAppUI().showSelfieTopScreenFlash();
            }
        }

        cameraControl.startCapture(photoRequest, request);
        if (cameraContext.isShutterSoundEnabled()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cameraContext.getSoundPlayer().playSound(R.raw.photo_shutter, 0.6f);
                    Log2.info(logTag, "takePictureNow : SoundPlayer() play done");
                }
            });
        }
        // Saving is queued with the last overlay; resolution stats are added to the same request
        // afterwards.
        saveCapturedImage(request, faceRectSupplierView);

        request.getFrameStats().setResolution(((PhotoCaptureParameters) request.getParameters()).getBeautifyMode(),
                cameraContext.getResolutionManager().getPictureRatio(cameraId, cameraFacing), lensType);

        if (cameraContext.getCameraAppUI() != null) {
            cameraContext.getCameraAppUI().refreshMoreSettings();
        }
    }

    /**
     * The capture UI is restored before the destroyed check, so a countdown ending after destroy
     * still brings the controls back but takes no picture.
     */
    @Override
    public void onCountDownFinished() {
        cameraContext.getCameraAppUI().resetToCapture();
        cameraContext.getCameraAppUI().showModeOptions();
        synchronized (destroyed) {
            if (destroyed.get()) {
                return;
            }
        }
        takeNightPicture(false);
    }

    @Override
    public void onShutterButtonClick() {
        // Clicks are dropped while the camera is closed or unavailable, the module is not ready,
        // or the view is still processing.
        if (cameraControl == null) {
            Log2.warn(logTag, "Ignore onShutterButtonClick since Camera is closed.");
            return;
        }
        synchronized (cameraAvailable) {
            if (!cameraAvailable.get()) {
                Log2.error(logTag, "ignore onShutterButtonClick since mCameraAvailableState is false");
                return;
            }
        }

        if (!isModuleReady()) {
            Log2.verbose(logTag, "ignore onShutterButtonClick since  Module State is not ready.");
            return;
        }

        if (!nightView.isEnabledOnAllModules()) {
            Log2.warn(logTag, "Ignore onShutterButtonClick since processing is not done.");
            return;
        }

        if (!nightView.isEnabledOnAnyModule()) {
            cancelNightCapture();
            return;
        }

        // A countdown setting above zero hides the mode options and starts the timer, and
        // onCountDownFinished then takes the picture; zero or less shoots at once.
        int timerSeconds = cameraContext.getSettingsStore().getInteger("default_scope", CameraDefaults.getCountdownDurationKey(cameraFacing));
        if (timerSeconds > 0) {
            cameraContext.getCameraAppUI().returnToCancelMode();
            cameraContext.getCameraAppUI().hideModeOptions();
            nightView.setCountDownListener(this);
            nightView.onCountDown(timerSeconds);
        } else {
            takeNightPicture(false);
        }
    }

    @Override
    protected void loadSounds() {
        cameraContext.getSoundPlayer().loadSound(R.raw.photo_shutter);
        cameraContext.getSoundPlayer().loadSound(R.raw.timer_increment);
        cameraContext.getSoundPlayer().loadSound(R.raw.timer_final_second);
    }

    /**
     * Ticks play at 3 and 2 seconds left and a final sound at 1; other counts are silent, and
     * nothing plays when shutter sound is off.
     */
    @Override
    public void onRemainingSecondsChanged(int secondsLeft) {
        if (!cameraContext.isShutterSoundEnabled()) {
            return;
        }
        if (secondsLeft == 1) {
            cameraContext.getSoundPlayer().playSound(R.raw.timer_final_second, 0.6f);
        } else if (secondsLeft == 2 || secondsLeft == 3) {
            cameraContext.getSoundPlayer().playSound(R.raw.timer_increment, 0.6f);
        }
    }

    /**
     * On the front camera the flash button is dimmed while autofocus is not INACTIVE and restored
     * when it returns to INACTIVE. The null checks keep a single dim handle and close it only
     * once.
     */
    @Override
    public void onFocusStateChanged(CameraControl.AfState focusState, long frameNumber) {
        super.onFocusStateChanged(focusState, frameNumber);

        if (cameraFacing != CameraFacing.FRONT) {
            return;
        }

        if (focusState != CameraControl.AfState.INACTIVE) {
            if (null != flashLock) {
                return;
            }

            flashLock = cameraContext.getButtonManager().dimButtonAndGetRestore(ButtonManager.ButtonItem.FLASH_FRONT, false);
        } else {
            if (null == flashLock) {
                return;
            }

            flashLock.close();
            flashLock = null;
        }
    }

    public boolean supportsHwSuperPortrait() {
        return true;
    }

    /**
     * Any resource limit other than NONE blocks the capture. On the heap-size limit a background
     * GC and finalization also start unless one is running, but the current capture is still
     * refused.
     */
    @Override
    public boolean isCaptureIgnored(String tag) {
        CaptureLimit exceed = checkCaptureResources(tag);

        if (exceed == CaptureLimit.OVER_HEAP_SIZE) {
            boolean isGCRunning;
            synchronized (gcRunning) {
                isGCRunning = gcRunning.get();
            }
            if (!isGCRunning) {
                synchronized (gcRunning) {
                    gcRunning.set(true);
                }
                AsyncTasks.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (destroyed) {
                            if (destroyed.get()) {
                                return;
                            }
                        }

                        try {
                            System.gc();
                            System.runFinalization();
                        } catch (Exception e) {
                            Log2.error(logTag, "Run GC Exception: " + e);
                        } finally {
                            synchronized (gcRunning) {
                                gcRunning.set(false);
                            }
                        }
                    }
                });
            }
        }
        return exceed != CaptureLimit.NONE;
    }

    public int getShutterDelay() {
        return 2800;
    }

    /**
     * Ratio changes refresh the preview, a front flash mode change resets the screen flash through
     * onStop, AI portrait changes report and toast the new state, and night mode changes rewrite
     * the tripod and dark keys.
     */
    @Override
    public void onPreferenceChanged(SettingsStore settingsStore, final String key) {
        super.onPreferenceChanged(settingsStore, key);
        if (key.equals("pref_camera_picture_ratio_back_key") || key.equals("pref_camera_picture_ratio_front_key")) {
            refreshPreviewState();
        }
        else if(key.equals("pref_camera_flashmode_front_key")) {
            onStop();
        } else {
            if ("pref_ai_super_portrait".equals(key)) {
                if (SuperPortraitSettings.isSupported()) {
                    boolean isSuperPortraitOn = CameraDefaults.isSuperPortraitEnabled(settingsStore, cameraFacing);
                    FirebaseUtil.reportAiPortraitState(isSuperPortraitOn);
                    ToastHelper.showForDuration(isSuperPortraitOn ?
                            R.string.ai_super_portrait_on : R.string.ai_super_portrait_off,
                            isSuperPortraitOn
                                    ? ToastHelper.ToastPosition.TOP_HIGHLIGHT : ToastHelper.ToastPosition.TOP, 2);
                }
            }
            else if("pref_camera_night_mode_key".equals(key)) {
                applyNightModeSetting();
            }
        }
    }

    /**
     * Maps the chosen scene onto the tripod and dark vision keys, each scene turning on at most
     * one of them, and toasts the scene. An unknown or absent scene removes both keys and shows no
     * toast.
     */
    private void applyNightModeSetting() {
        SettingsStore settings = cameraContext.getSettingsStore();
        if (settings == null) {
            return;
        }

        final String nightScene = settings.getString("default_scope", "pref_camera_night_mode_key");
        int toastId;
        if (PhotoRequest.NightScene.SUPER_NIGHT.getValue().equals(nightScene)) {
            settings.set("default_scope", "pref_camera_night_mode_tripod_key", PhotoRequest.ToggleOption.OFF.getValue());
            settings.set("default_scope", "pref_camera_night_mode_dark_key", PhotoRequest.ToggleSetting.OFF.getValue());
            toastId = R.string.night_mode_super_night;
        } else if (PhotoRequest.NightScene.DARK_VISION.getValue().equals(nightScene)) {
            settings.set("default_scope", "pref_camera_night_mode_tripod_key", PhotoRequest.ToggleOption.OFF.getValue());
            settings.set("default_scope", "pref_camera_night_mode_dark_key", PhotoRequest.ToggleSetting.ON.getValue());
            toastId = R.string.night_mode_dark_vision;
        } else if (PhotoRequest.NightScene.TRIPOD.getValue().equals(nightScene)) {
            settings.set("default_scope", "pref_camera_night_mode_tripod_key", PhotoRequest.ToggleOption.ON.getValue());
            settings.set("default_scope", "pref_camera_night_mode_dark_key", PhotoRequest.ToggleSetting.OFF.getValue());
            toastId = R.string.night_mode_tripod;
        } else {
            settings.remove("default_scope", "pref_camera_night_mode_tripod_key");
            settings.remove("default_scope", "pref_camera_night_mode_dark_key");
            return;
        }

        ToastHelper.showForDuration(toastId, ToastHelper.ToastPosition.TOP_HIGHLIGHT, 2);
    }

    /**
     * Does nothing while any view module is enabled; otherwise it restarts the action and returns
     * the app UI to capture with mode options shown.
     */
    private void cancelNightCapture() {
        if (nightView.isEnabledOnAnyModule()) {
            return;
        }

        nightView.onStartAction();
        cameraContext.getCameraAppUI().resetToCapture();
        cameraContext.getCameraAppUI().showModeOptions();
    }

    /**
     * Before the camera closes: cancel any night capture, restart the action, release the level
     * listener and hint timer, clear the front scene prefs and restore the dimmed flash button.
     */
    @Override
    protected void runBeforeCameraClosed() {
        cancelNightCapture();

        nightView.startAction();

        if (superNightLock != null) {
            superNightLock.close();
            superNightLock = null;
            ToastHelper.showForDuration(R.string.night_mode_super_night, ToastHelper.ToastPosition.TOP_HIGHLIGHT, 0);
            ToastHelper.showForDuration(R.string.night_mode_dark_vision, ToastHelper.ToastPosition.TOP_HIGHLIGHT, 0);
            ToastHelper.showForDuration(R.string.night_mode_tripod, ToastHelper.ToastPosition.TOP_HIGHLIGHT, 0);
        }

        if (nightHintView != null) {
            nightHintView.release();
        }

        if (cameraFacing == CameraFacing.FRONT) {
            clearNightModePrefs();
        }

        if (flashLock != null) {
            flashLock.close();
            flashLock = null;
        }
    }

    /**
     * Clears the view's capture state, accepts shutter clicks again, restores the dimmed flash
     * button and removes the night scene prefs for either facing.
     */
    @Override
    public void pause() {
        super.pause();
        if (nightView != null) {
            nightView.onCaptureStateChanged(false, null);
        }

        synchronized (ignoreShutter) {
            ignoreShutter.set(false);
        }

        if (flashLock != null) {
            flashLock.close();
            flashLock = null;
        }

        clearNightModePrefs();
    }

    /**
     * Removing the three keys returns scene, tripod and dark vision to their defaults the next
     * time they are read.
     */
    private void clearNightModePrefs() {
        SettingsStore settings = cameraContext.getSettingsStore();
        if (settings == null) {
            return;
        }

        settings.remove("default_scope", "pref_camera_night_mode_key");
        settings.remove("default_scope", "pref_camera_night_mode_tripod_key");
        settings.remove("default_scope", "pref_camera_night_mode_dark_key");
    }

    @Override
    public void onOverlayChanged(final OverlayView faceRectSupplierView) {
        this.faceRectSupplierView = faceRectSupplierView;
    }

    protected Camera2FaceConverter createFaceDetector() {
        return new Camera2FaceConverter(cameraConfig);
    }

    /**
     * With no active save sessions it clears captureActive and, if that flag was set, ends the
     * view's action. Otherwise it replaces any pending poll with one a second later, so at most
     * one poll is queued.
     */
    private void checkTickDone() {
        if (getServices().getCaptureSessionManager().getActiveSessionCount() == 0) {
            boolean needProcess;
            synchronized (captureActive) {
                needProcess = captureActive.getAndSet(false);
            }

            if (needProcess) {
                nightView.onStopAction();
            }
        } else if (mainHandler != null) {
            mainHandler.removeCallbacks(tickTask);
            mainHandler.postDelayed(tickTask, TIME_IN_X_SECOND);
        }
    }

    /**
     * A non-positive argument gives a fixed 1500 ms. Otherwise the argument is treated as an
     * epoch-millisecond time and the result is the time left until 1800 ms after it, floored at 0;
     * an argument 500 ms before now gives 1300.
     */
    public long getCaptureUiDelay(long milliSecondsSinceVideoStop) {
        if (milliSecondsSinceVideoStop <= 0) {
            return 1500L;
        } else {
            return Math.max(0, milliSecondsSinceVideoStop
                    + 1800L - System.currentTimeMillis());
        }
    }

    /**
     * The night selfie SDK is used only when aura portrait is on and HAL night is off.
     */
    private boolean isNightShotEnabled() {
        return portraitAuraSupported && !halNightSupported;
    }

    /**
     * Pushes the current level to the view, using 0 when there is no level setting.
     */
    private void syncModeLevel() {
        if (nightView != null) {
            final int level = nightModeLevel != null ? nightModeLevel.get() : 0;
            nightView.updateNightMode(level);
        }
    }

    /**
     * Runs on the scheduler when the level changes. The hint is active only at level 2, and a
     * scene toast may follow.
     */
    private void onModeLevelChanged() {
        nightHintView.setActive(nightModeLevel.get() == 2);
        showNightModeToast();
        if (nightView != null) {
            nightView.updateNightMode(nightModeLevel.get());
        }
    }

    /**
     * Toasts only when the night toggle is visible, the chosen scene is AUTO and a level exists.
     * Levels 1, 3 and 2 map to super night, dark vision and tripod; other levels show nothing.
     */
    private void showNightModeToast() {
        if (!nightModeVisible) {
            return;
        }

        SettingsStore settings = cameraContext.getSettingsStore();
        if (settings == null) {
            return;
        }

        String nightScene = settings.getString("default_scope", "pref_camera_night_mode_key");
        if (!PhotoRequest.NightScene.AUTO.getValue().equals(nightScene)) {
            return;
        }

        Integer level = nightModeLevel != null ? nightModeLevel.get() : null;
        if (level == null) {
            return;
        }

        final int toastTextId;
        if (level == 1) {
            toastTextId = R.string.night_mode_super_night;
        } else if (level == 3) {
            toastTextId = R.string.night_mode_dark_vision;
        } else if (level == 2) {
            toastTextId = R.string.night_mode_tripod;
        } else {
            return;
        }

        ToastHelper.showForDuration(toastTextId, ToastHelper.ToastPosition.TOP_HIGHLIGHT, 2);
    }

}
