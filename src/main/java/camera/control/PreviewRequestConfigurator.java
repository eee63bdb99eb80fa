/*
 * Builds the repeating preview request for one capture session and keeps it in step with settings.
 * The constructor binds a supplier or fixed value for each CaptureRequest key onto an ImageData,
 * lets the vendor settings applier add its own, wraps the data in a command, and pairs that
 * command with the capture session in a CommandScheduler that serves as the request action. The
 * request action is subscribed to the relevant settings so that a change re-runs it. A
 * FocusController is then built from the same data and action, and its AE and AF region suppliers
 * are bound. All subscriptions go into the caller's CompositeDisposable, which owns their
 * lifetime.
 */
package camera.control;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Build;
import android.util.Range;

import com.arcsoft.common.SpotType;
import com.google.common.util.concurrent.MoreExecutors;
import com.hmdglobal.app.camera.R;

import java.util.concurrent.Executors;

import app.camera.face.HardwareLevelSelector;
import app.camera.focus.FocusController;
import app.camera.focus.FocusListener;
import app.camera.focus.MeteringSettings;
import app.camera.util.AppContext;
import app.camera.util.GyroUtil;
import app.camera.vendor.CaptureSettingsApplier;
import app.camera.vendor.CaptureSettingsApplierFactory;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.camera2.OneCameraCaptureSetting.CaptureMode;
import app.camera3.FeatureFlags;
import app.tuning.TuningController2;
import camera.capture2.Command;
import camera.capture2.CaptureSession;
import camera.capture2.CommandFactory;
import camera.capture2.CommandScheduler;
import observable.BooleanValueProvider;
import async.CompositeDisposable;
import common.Releasable;
import observable.Setting;
import app.session.CaptureRequestBuilder;
import app.session.ImageData;
import observable.Settings2;
import supplier.ValueSupplier;
import vendortags.Utils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PreviewRequestConfigurator {
    private final CaptureSettingsApplier settingsApplier;
    /**
     * This is the shared request action, the CommandScheduler around the command. Every listener
     * registered here and in bindFocusCallbacks calls it, so it must be assigned before
     * bindFocusCallbacks runs.
     */
    private final Runnable requestAction;
    private final FocusListener focusListener;
    private final CaptureRequestBuilder.ImageReceiver requestBuilder;
    private final ValueSupplier<MeteringRectangle[]> afRegions;
    private final ValueSupplier<MeteringRectangle[]> aeRegions;

    /**
     * Order matters: request keys come first, then mode-specific keys, then the vendor applier,
     * then the command, listeners and focus controller. The region keys come last because their
     * suppliers come from the controller.
     */
    public PreviewRequestConfigurator(final CompositeDisposable disposables, final String cameraId, final CameraConfig config, final app.session.CaptureSession cameraSession,
                                      final CaptureRequestBuilder.ImageReceiver builder, final CaptureSession captureSession, final CommandFactory commandFactory,
                                      final OneCameraCaptureSetting setting, Setting<Float> zoomRatio, Setting<Integer> sharpnessSetting, Setting<CameraControl.SessionState> sessionState,
                                      BooleanValueProvider<Boolean> aeLock, BooleanValueProvider<Boolean> flashOn, BooleanValueProvider<Boolean> focusLock,
                                      Setting<Boolean> afLocked, ValueSupplier<Rect> cropRegion, ValueSupplier<Integer> sensorIndex, int captureId) {
        // flashMode, hdrPlusMode and effect are subscribed below without null checks.
        // whiteBalance, focusMode, isoMode, exposureTime, exposureCompensation and rawHdr are
        // subscribed only when non-null.
        Setting<CameraControl.PhotoRequest.FlashMode> flashMode = setting.getFlashModeSetting();
        Setting<CameraControl.PhotoRequest.HdrPlusMode> hdrPlusMode = setting.getHdrModeSetting();
        Setting<Range<Integer>> fpsRange = setting.getPreviewFpsRange();
        Setting<CameraControl.PhotoRequest.WhiteBalance> whiteBalance = setting.getWhiteBalanceSetting();
        Setting<String> focusMode = setting.getFocusMode();
        Setting<String> isoMode = setting.getIsoMode();
        Setting<String> exposureTime = setting.getExposureTime();
        Setting<Integer> exposureCompensation = setting.getExposureCompensation();
        // Exposure compensation passes through only while exposureTime equals IsoMode.AUTO's
        // value, and is 0 otherwise. This is null when there is no compensation setting, and then
        // the zoom-ratio-scaled supplier below is bound instead.
        AutoGatedSupplier exposureSupplier = exposureCompensation != null ? new AutoGatedSupplier(exposureCompensation, exposureTime) : null;
        Setting<CameraControl.ColorEffect> effect = setting.getEffectSetting();
        BooleanValueProvider<Integer> focusIndex = setting.getFocusIndex();
        BooleanValueProvider<Integer> exposureIndex = setting.getExposureIndex();
        BooleanValueProvider<Integer> sharpnessIndex = setting.getSharpnessIndex();
        Setting<Integer> rawHdr = setting.getRawHdrSetting();

        // This ImageData is both the source the command is built from and the request builder that
        // getRequestBuilder returns.
        ImageData data = new ImageData(builder);

        // The focusMode-driven AF path is used only when that setting exists and the AF flag for the
        // mode's family (video or photo) is true. The else branch re-checks the same flags, so
        // with AF unsupported CONTROL_AF_MODE is never bound.
        if (focusMode != null && (setting.getCaptureMode().isVideoFamily() && config.supportsContinuousVideoAf() ||
                !setting.getCaptureMode().isVideoFamily() && config.supportsContinuousPictureAf())) {
            // AfModeSupplier reads focusMode as its mode name, afLocked as its lock and aeLock as
            // its ready flag.
            data.set(CaptureRequest.CONTROL_AF_MODE, new AfModeSupplier(focusMode, afLocked, aeLock, setting.getCaptureMode()));
            // LENS_FOCUS_DISTANCE is bound only on this path, so without a focusMode setting the
            // lens distance is not driven.
            data.set(CaptureRequest.LENS_FOCUS_DISTANCE, new ZoomStringSupplier(focusMode));
        } else {
            if (setting.getCaptureMode().isVideoFamily()) {
                if (config.supportsContinuousVideoAf()) {
                    // AeModeSupplier takes afLocked as its recording flag and aeLock as its
                    // enabled setting; both family branches bind the same supplier.
                    data.set(CaptureRequest.CONTROL_AF_MODE, new AeModeSupplier(afLocked, aeLock, setting));
                }
            } else {
                if (config.supportsContinuousPictureAf()) {
                    data.set(CaptureRequest.CONTROL_AF_MODE, new AeModeSupplier(afLocked, aeLock, setting));
                }
            }
        }
        data.set(CaptureRequest.FLASH_MODE, new TorchModeSupplier(flashMode, flashOn));
        data.set(CaptureRequest.CONTROL_AE_MODE, new AeFlashModeSupplier(config, flashMode, hdrPlusMode, flashOn, setting));
        if (exposureSupplier != null) {
            data.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureSupplier);
        } else {
            // Fallback when there is no compensation setting: the zoom-ratio setting, multiplied
            // by the computed maxEv, gives the step count.
            data.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, new ExposureCompensationSupplier(config, setting.getZoomRatio()));
        }
        // The FPS range is bound only if the setting holds a value at construction; this
        // constructor does not bind it later.
        if (fpsRange != null && fpsRange.get() != null) {
            data.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
        }
        // The hardware level is chosen once for the capture mode and wrapped as a constant
        // setting, so the control mode, scene mode and face detection suppliers all see the same
        // level.
        ValueSupplier<CameraConfig.HardwareLevel> deviceLevel = Settings2.of(HardwareLevelSelector.select(config, setting.getCaptureMode()));
        int extendedScene = getExtendedSceneMode(setting.getCaptureMode());
        // Extended scene needs a mapped mode and a capability list that contains it. For example,
        // LOGIC_CAM_PORTRAIT_IN_HAL maps to BOKEH_CONTINUOUS, but without that entry in the list
        // the scene-mode suppliers are used instead.
        boolean extendedSceneSupported = extendedScene != CaptureRequest.CONTROL_EXTENDED_SCENE_MODE_DISABLED && config.getExtendedSceneModeCapabilities() != null && config.getExtendedSceneModeCapabilities().contains(extendedScene);
        if (extendedSceneSupported) {
            // These keys are set as fixed values, not suppliers, so no setting change alters them
            // here.
            data.setValue(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_EXTENDED_SCENE_MODE);
            data.setValue(CaptureRequest.CONTROL_EXTENDED_SCENE_MODE, extendedScene);
        } else {
            data.set(CaptureRequest.CONTROL_MODE, new ControlModeSupplier(deviceLevel, effect));
            data.set(CaptureRequest.CONTROL_SCENE_MODE, new SceneModeSupplier(deviceLevel));
        }
        data.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, new HardwareLevelSupplier(deviceLevel));
        data.set(CaptureRequest.CONTROL_EFFECT_MODE, new SceneEffectSupplier(effect));

        data.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);

        data.set(CaptureRequest.CONTROL_AWB_MODE, new WhiteBalanceSupplier(whiteBalance, sharpnessIndex));

        // The manual ISO and shutter keys need both strings. While either string is at its AUTO
        // value, each supplier returns null, or 100 for the boost.
        if (isoMode != null && exposureTime != null) {
            data.set(CaptureRequest.SENSOR_SENSITIVITY, new SensitivitySupplier(isoMode, exposureTime));
            // The boost is computed against the top of the sensor's sensitivity range.
            data.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, new IsoPercentSupplier(isoMode, exposureTime,
                    config.getSensitivityRange().getUpper()));
            // The shutter cap comes from a string resource parsed as a long; a value of zero or
            // less turns the cap off in ExposureTimeSupplier.
            data.set(CaptureRequest.SENSOR_EXPOSURE_TIME, new ExposureTimeSupplier(isoMode, exposureTime,
                    Long.parseLong(AppContext.getInstance().getContext().getString(R.string.pro_mode_shutter_speed_max_value))));
        }

        if (rawHdr != null) {
            data.set(Utils.RAW_HDR_SETTING, rawHdr);
        }
        // Mode-specific keys are bound before the vendor applier runs, so the applier receives
        // data that already holds them.
        applyModeSettings(cameraId, config, data, setting, sensorIndex, extendedSceneSupported);

        settingsApplier = CaptureSettingsApplierFactory.create();
        settingsApplier.applyPhotoSettings(config, data, setting);
        Command command = commandFactory.create(data, captureId);

        requestAction = new CommandScheduler(captureSession, command);

        // Listeners use the direct executor, so the request action runs on whichever thread
        // changed the setting. Each subscription goes into disposables, so disposing it detaches
        // them all.
        disposables.add(zoomRatio.addListener(requestAction, MoreExecutors.directExecutor()));
        disposables.add(flashMode.addListener(requestAction, MoreExecutors.directExecutor()));
        disposables.add(hdrPlusMode.addListener(requestAction, MoreExecutors.directExecutor()));
        if (whiteBalance != null) {
            disposables.add(whiteBalance.addListener(requestAction, MoreExecutors.directExecutor()));
        }
        if (focusMode != null) {
            disposables.add(focusMode.addListener(requestAction, MoreExecutors.directExecutor()));
        }
        if (isoMode != null) {
            disposables.add(isoMode.addListener(requestAction, MoreExecutors.directExecutor()));
        }
        if (exposureTime != null) {
            disposables.add(exposureTime.addListener(requestAction, MoreExecutors.directExecutor()));
        }
        if (exposureCompensation != null) {
            disposables.add(exposureCompensation.addListener(requestAction, MoreExecutors.directExecutor()));
        }
        disposables.add(effect.addListener(requestAction, MoreExecutors.directExecutor()));
        if (rawHdr != null) {
            disposables.add(rawHdr.addListener(requestAction, MoreExecutors.directExecutor()));
        }
        // Focus, exposure and sharpness index changes re-run the request only while aeLock is
        // false, and only when manual adjustment is enabled at construction.
        if (setting.isManualAdjustEnabled()) {
            disposables.add(focusIndex.addListener(new Runnable() {
                @Override
                public void run() {
                    if (!aeLock.get()) requestAction.run();
                }
            }, MoreExecutors.directExecutor()));
            disposables.add(exposureIndex.addListener(new Runnable() {
                @Override
                public void run() {
                    if (!aeLock.get()) requestAction.run();
                }
            }, MoreExecutors.directExecutor()));
            disposables.add(sharpnessIndex.addListener(new Runnable() {
                @Override
                public void run() {
                    if (!aeLock.get()) requestAction.run();
                }
            }, MoreExecutors.directExecutor()));
        }

        bindFocusCallbacks(disposables, config, afLocked, aeLock, setting);

        // With no AF regions or with a gyroscope available, the hold delay is Integer.MAX_VALUE;
        // otherwise the af_hold_seconds resource value is used.
        int delay = !config.hasAfRegions() || GyroUtil.isGyroscopeAvailable() ? Integer.MAX_VALUE
                : AppContext.getInstance().getContext().getResources().getInteger(R.integer.af_hold_seconds);
        // A new single-thread scheduled pool is created for every configurator. exposureSupplier
        // is passed even when it is null, which happens when the zoom-based fallback was bound.
        FocusController focusController = FocusController.create(disposables, cameraSession, captureSession, cropRegion, config.getCameraCharacteristics(), config,
                requestAction, data, captureId, new MeteringSettings(),
                sharpnessSetting, sessionState, setting.getZoomRatio(), focusIndex, exposureIndex, sharpnessIndex,
                aeLock, flashOn, focusLock, afLocked, Executors.newScheduledThreadPool(1), delay, exposureSupplier, setting);
        focusListener = focusController.getFocusListener();
        aeRegions = focusController.getAeRegions();
        afRegions = focusController.getAfRegions();
        // The same region supplier instances bound here are the ones returned by getAeRegions and
        // getAfRegions.
        data.set(CaptureRequest.CONTROL_AE_REGIONS, aeRegions);
        data.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions);

        requestBuilder = data;
    }

    /**
     * Maps the three logical portrait modes to continuous bokeh and the ultra-wide fusion mode to
     * its vendor value. Any other mode stays DISABLED, which the constructor treats as
     * unsupported.
     */
    private static int getExtendedSceneMode(CaptureMode mode) {
        int extendedScene = CaptureRequest.CONTROL_EXTENDED_SCENE_MODE_DISABLED;
        switch (mode) {
            case LOGIC_CAM_PORTRAIT_IN_APP:
            case LOGIC_CAM_MF_PORTRAIT_IN_APP:
            case LOGIC_CAM_PORTRAIT_IN_HAL: {
                extendedScene = CaptureRequest.CONTROL_EXTENDED_SCENE_MODE_BOKEH_CONTINUOUS;
                break;
            }
            case LOGICAL_CAM_UW_FUSION_IN_APP: {
                // vendor-specific extended scene mode
                extendedScene = 4096;
                break;
            }
        }
        return extendedScene;
    }

    /**
     * PHOTO and FLASH_SHOT add a beauty preview key only when face detection and the feature flag
     * are both on. The five portrait modes add blur, beauty and level keys, and other modes add
     * nothing. bindFocusCallbacks checks the same conditions, so listeners exist only where these
     * keys were bound.
     */
    private void applyModeSettings(final String cameraId, final CameraConfig config, ImageData data, final OneCameraCaptureSetting setting,
                                   final ValueSupplier<Integer> sensorIndex, boolean extendedScene) {
        switch (setting.getCaptureMode()) {
            case PHOTO:
            case FLASH_SHOT: {
                if (setting.getCaptureFlags().isFaceDetecting() && FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.BEAUTY_PREVIEW_IN_HAL_SUPPORTED")) {
                    data.set(Utils.BEAUTY_PREVIEW, new BeautyLevelSupplier(cameraId, config, setting));
                }
                break;
            }
            case LOGIC_CAM_PORTRAIT_IN_APP:
            case LOGIC_CAM_MF_PORTRAIT_IN_APP:
            case LOGIC_CAM_PORTRAIT_IN_HAL:
            case SINGLE_CAM_PORTRAIT:
            case SINGLE_CAM_MF_PORTRAIT: {
                // Without extended scene support, portrait modes mark extended scene as disabled
                // explicitly.
                if (!extendedScene) {
                    data.setValue(Utils.DISABLE_EXTENDED_SCENE, true);
                }
                final Setting<Integer> blurLevel = setting.getBlurLevelSetting();
                final Setting<Integer> blurEffectId = setting.getBlurEffectIdSetting();
                final String sensorName = config.getSensorType();
                // Looks up the tuned spot value on each read from the current blur effect id and
                // blur level, so a change to either shows up in the next request.
                data.set(Utils.PORTRAIT_SPOT_PARAM, new ValueSupplier<Integer>() {
                    @Override
                    public Integer get() {
                        return TuningController2.getInstance().getIntParam(cameraId, sensorName,
                                SpotType.fromValue(blurEffectId.get()).getString(), blurLevel.get());
                    }
                });
                data.set(Utils.BEAUTY_PARAMS, new BeautyParamSupplier(cameraId, config, setting));
                data.set(Utils.PORTRAIT_LEVEL, new ValueSupplier<Integer>() {
                    @Override
                    public Integer get() {
                        // Forwards sensorIndex on each read rather than copying its value at
                        // construction.
                        return sensorIndex.get();
                    }
                });
                // PORTRAIT_LIGHT is bound only for the in-HAL portrait mode and carries the blur
                // effect id unchanged.
                if (setting.getCaptureMode() == OneCameraCaptureSetting.CaptureMode.LOGIC_CAM_PORTRAIT_IN_HAL) {
                    data.set(Utils.PORTRAIT_LIGHT, new ValueSupplier<Integer>() {
                        @Override
                        public Integer get() {
                            return blurEffectId.get();
                        }
                    });
                }
            }
        }
    }

    /**
     * Subscribes requestAction to the mode's extra settings. The last listener of each case is
     * kept in listener and added after the switch; the early returns skip that add and subscribe
     * nothing further.
     */
    private void bindFocusCallbacks(final CompositeDisposable disposables, final CameraConfig config,
                                    Setting<Boolean> afLocked, BooleanValueProvider<Boolean> aeLock, OneCameraCaptureSetting setting) {
        Releasable listener;
        switch (setting.getCaptureMode()) {
            case PHOTO:
            case FLASH_SHOT: {
                if (setting.getCaptureFlags().isFaceDetecting() && FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.BEAUTY_PREVIEW_IN_HAL_SUPPORTED")) {
                    disposables.add(setting.getBeautyLevelSetting().addListener(requestAction, MoreExecutors.directExecutor()));
                    listener = setting.getBeautyFrontLevelSetting().addListener(requestAction, MoreExecutors.directExecutor());
                } else {
                    return;
                }
                break;
            }
            case LOGIC_CAM_PORTRAIT_IN_APP:
            case LOGIC_CAM_MF_PORTRAIT_IN_APP:
            case LOGIC_CAM_PORTRAIT_IN_HAL:
            case SINGLE_CAM_PORTRAIT:
            case SINGLE_CAM_MF_PORTRAIT: {
                disposables.add(setting.getBeautyLevelSetting().addListener(requestAction, MoreExecutors.directExecutor()));
                disposables.add(setting.getBeautyFrontLevelSetting().addListener(requestAction, MoreExecutors.directExecutor()));
                disposables.add(setting.getBlurLevelSetting().addListener(requestAction, MoreExecutors.directExecutor()));
                // Portrait modes also re-run the request when the AF trigger id changes.
                disposables.add(setting.getAfTriggerId().addListener(requestAction, MoreExecutors.directExecutor()));
                listener = setting.getBlurEffectIdSetting().addListener(requestAction, MoreExecutors.directExecutor());
                break;
            }
            case HYPER_LAPSE:
            case DIV_TIMELAPSE:
            case DIV_HYPERLAPSE: {
                final Setting<CameraControl.SlowMotionSpeed> speed = setting.getVideoSpeedSetting();
                // For lapse modes, newState recomputes whether continuous video AF applies. That
                // needs device support, the slowest speed and aeLock false.
                final ValueSupplier<Boolean> newState = new ValueSupplier<Boolean>() {
                    @Override
                    public Boolean get() {
                        return config.supportsContinuousVideoAf() && speed.get().isSlowest() && !aeLock.get();
                    }
                };
                // currentState caches the value seen at construction, and its listener re-runs the
                // request only while afLocked is true.
                final BooleanValueProvider<Boolean> currentState = new BooleanValueProvider<>(newState.get());
                disposables.add(currentState.addListener(new Runnable() {
                    @Override
                    public void run() {
                        if (afLocked.get()) {
                            requestAction.run();
                        }
                    }
                }, MoreExecutors.directExecutor()));
                listener = speed.addListener(new Runnable() {
                    @Override
                    public void run() {
                        // Only speed changes re-evaluate newState, and update is called only when
                        // the result differs. A speed change that leaves the outcome the same does
                        // not touch currentState, and an aeLock change alone is not noticed here.
                        if (currentState.get() != newState.get()) {
                            currentState.update(newState.get());
                        }
                    }
                }, MoreExecutors.directExecutor());
                break;
            }
            default: {
                return;
            }
        }
        disposables.add(listener);
    }

    public ValueSupplier<MeteringRectangle[]> getAeRegions() {
        return aeRegions;
    }

    public ValueSupplier<MeteringRectangle[]> getAfRegions() {
        return afRegions;
    }

    public CaptureSettingsApplier getSettingsApplier() {
        return settingsApplier;
    }

    public FocusListener getFocusListener() {
        return focusListener;
    }

    public CaptureRequestBuilder.ImageReceiver getRequestBuilder() {
        return requestBuilder;
    }

    /**
     * Exposes the same action every listener calls, for callers that need to re-run the request
     * themselves.
     */
    public Runnable getRequestAction() {
        return requestAction;
    }
}
