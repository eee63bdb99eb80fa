/*
 * Chooses and builds a capture command for each requested capture mode and hands that choice to a
 * picture taker. create captures dozens of camera settings, value suppliers and providers in an
 * anonymous CaptureCommand.Factory, then gives that factory to a PictureTakerImpl along with the
 * scheduler, the camera capture session and the snap processor factory. create never calls the
 * factory itself, so no command exists until something calls the factory's create with a mode.
 * Suppliers such as flashModeSupplier are read during that call, not during provider creation.
 * Setting objects are handed on whole rather than read here.
 */
package app.capture;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;

import java.util.Arrays;

import app.bokeh.ImageProcessor;
import app.camera.CameraActivity2;
import app.camera.util.ImageSize;
import app.camera.vendor.CaptureSettingsApplier;
import app.camera.capture2.SessionReconfigureServer;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.CameraControl.PhotoRequest.FlashMode;
import app.camera2.OneCameraCaptureSetting;
import app.portrait.SuperResolutionProcessor;
import app.surface.PipelineFactory;
import camera.capture2.CaptureSession;
import app.util.Provider;
import async.Scheduler;
import observable.Setting;
import logging.Log2;
import logging.LogWriter;
import app.session.CaptureRequestBuilder;
import scene.SceneData;
import supplier.ValueSupplier;

/**
 * A final class with a private constructor, so the static create method is the only way to get an
 * instance. Each instance wraps exactly one picture taker.
 */
public final class CaptureCommandProvider {

    /**
     * The PictureTakerImpl built in create. Because it is final and set only in the constructor,
     * getDelegate returns the same object for the provider's whole life.
     */
    private final PictureTakerImpl delegate;

    /**
     * Two different CaptureSession types come in. camera.capture2.CaptureSession goes only to
     * PictureTakerImpl, and app.session.CaptureSession is passed to every command the factory
     * builds. Many parameters reach only some modes. mmsFactory is used only by RAW,
     * screenFlashSetting only by the two bokeh modes, and sessionReconfigureServer and
     * autoNightSetting only by AUTO_NIGHT_PHOTO_IN_HAL and RAW_HDR_IN_HAL. captureSettingsApplier
     * reaches only NORMAL, PROFESSIONAL, RAW, SINGLE_ALGO, FLASH_SHOT and FLASH_BURST. The tag and
     * jpegSize go to every mode except VIDEO, NORMAL, PROFESSIONAL and RAW.
     */
    public static CaptureCommandProvider create(
            final LogWriter.LoggerFactory loggerFactory,
            Scheduler scheduler,
            CaptureSession captureSession,
            final String tag,
            final CameraConfig cameraConfig,
            final OneCameraCaptureSetting captureSetting,
            final ImageProcessor.ProcessorFactory snapProcessorFactory,
            final app.session.CaptureSession session,
            final SessionReconfigureServer sessionReconfigureServer,
            final CaptureRequestBuilder.ImageReceiver zslReceiver,
            final PipelineFactory zslFactory,
            final PipelineFactory mmsFactory,
            final ImageSize jpegSize,
            final Setting<Integer> sensorGainSetting,
            final Setting<Integer> sensorSensitivitySetting,
            final Setting<Integer> sensorFocusSetting,
            final Setting<Integer> sensorWhiteBalanceSetting,
            final Setting<Long> sensorExposureTimeSetting,
            final Setting<Float> sensorZoomSetting,
            final Setting<Boolean> flashModeSetting,
            final Setting<Boolean> screenFlashSetting,
            final Setting<Object> caSceneSetting,
            final Setting<Object> caCaptureModeSetting,
            final Setting<SceneData> sceneDataSetting,
            final Setting<CameraControl.PhotoRequest.CustomParam> photoRequestSetting,
            final Setting<Face[]> faceSetting,
            final Setting<Boolean> mfnrSetting,
            final ValueSupplier<Rect> cropRegionSupplier,
            final ValueSupplier<Float> digitalZoomSupplier,
            final ValueSupplier<FlashMode> flashModeSupplier,
            final ValueSupplier<Integer> faceDetectMaxSupplier,
            final Provider<CameraControl.SessionState> sessionStateProvider,
            final Setting<Boolean> autoNightSetting,
            final CaptureSettingsApplier captureSettingsApplier) {

        // Builds the capture command matching the requested process mode; unknown modes yield null.
        final CaptureCommand.Factory factory = new CaptureCommand.Factory() {

            // Created once, when the anonymous factory is instantiated inside create. Every later
            // command build through this factory then logs to the same logger.
            private final LogWriter logger = loggerFactory.create(new Log2.LogTag("ImgCapCmd.Builder"));

            @Override
            public CaptureCommand create(CameraControl.PhotoRequest.CaptureMode mode, CameraActivity2 activity, boolean isScreenFlashInUse) {
                // The log line comes before the switch, so every request is recorded with its
                // mode, title and screen-flash flag, including requests that end in the default
                // branch.
                logger.info("build ImageCaptureCommand for ProcessMode: " + mode + ", title = " + activity.getTitle()
                        + ", screenFlashInUsed = " + isScreenFlashInUse);
                // Declared final without an initializer, so Java's definite-assignment rule forces
                // each case to assign it exactly once before the return. A new case that forgets
                // to assign will not compile.
                final CaptureCommand command;
                switch (mode) {
                    case VIDEO: {
                        logger.info("init SimpleImageCaptureCommand: " + mode);
                        // VIDEO gets the shortest argument list of any mode. It receives no sensor
                        // settings, no session state provider and no single-element receiver list.
                        // At the position where the other modes pass the integers 1 and 2, it
                        // passes only 2.
                        command = new SimpleImageCaptureCommand(
                                cameraConfig,
                                session,
                                zslReceiver,
                                zslFactory,
                                isScreenFlashInUse,
                                2,
                                captureSetting);
                        break;
                    }
                    case NORMAL: {
                        // flashModeSupplier is read once here for the log message and again in the
                        // constructor arguments below.
                        logger.info("init NormalImageCaptureCommand with flashMode: " + flashModeSupplier.get());
                        // The flash flag is true whenever the supplier's current mode is anything
                        // other than FlashMode.OFF, and false only for OFF.
                        // Arrays.asList(zslReceiver) wraps the same receiver that is also passed
                        // on its own. The result is a fixed-size one-element list, so add or
                        // remove on it throws UnsupportedOperationException.
                        command = new ManualExposureRequest(
                                cameraConfig,
                                zslFactory,
                                session,
                                zslReceiver,
                                1,
                                2,
                                Arrays.asList(zslReceiver),
                                flashModeSupplier.get() != FlashMode.OFF,
                                true,
                                isScreenFlashInUse,
                                mfnrSetting,
                                sensorGainSetting,
                                sensorSensitivitySetting,
                                flashModeSetting,
                                captureSetting,
                                sessionStateProvider,
                                captureSettingsApplier
                        );
                        break;
                    }
                    case PROFESSIONAL: {
                        // As in NORMAL, the supplier is read separately for the log and for the
                        // flag.
                        logger.info("init ProImageCaptureCommand with flashMode: " + flashModeSupplier.get());
                        // PROFESSIONAL passes exactly the same argument list, in the same order,
                        // as NORMAL. Only the constructed class differs, so a change to NORMAL's
                        // arguments may need mirroring here.
                        command = new HdrFusionTimedCapture(
                                cameraConfig,
                                zslFactory,
                                session,
                                zslReceiver,
                                1,
                                2,
                                Arrays.asList(zslReceiver),
                                flashModeSupplier.get() != FlashMode.OFF,
                                true,
                                isScreenFlashInUse,
                                mfnrSetting,
                                sensorGainSetting,
                                sensorSensitivitySetting,
                                flashModeSetting,
                                captureSetting,
                                sessionStateProvider,
                                captureSettingsApplier
                        );
                        break;
                    }
                    case RAW: {
                        logger.info("init RawImageCaptureCommand");
                        // RAW is the only branch that passes mmsFactory. It puts both pipeline
                        // factories first, before the session and cameraConfig, whereas NORMAL and
                        // PROFESSIONAL start with cameraConfig. The remaining arguments match
                        // NORMAL, including the flash flag derived from the supplier.
                        command = new RawImageCaptureCommand(
                                zslFactory,
                                mmsFactory,
                                session,
                                cameraConfig,
                                zslReceiver,
                                1,
                                2,
                                Arrays.asList(zslReceiver),
                                flashModeSupplier.get() != FlashMode.OFF,
                                true,
                                isScreenFlashInUse,
                                mfnrSetting,
                                sensorGainSetting,
                                sensorSensitivitySetting,
                                flashModeSetting,
                                captureSetting,
                                sessionStateProvider,
                                captureSettingsApplier
                        );
                        break;
                    }
                    case MFNR: {
                        logger.info("init MFNRImageCaptureCommand");
                        // Passes false where NORMAL derives the flag from the flash mode; the
                        // flash setting still arrives through flashModeSetting. MFNR,
                        // NIGHT_IN_APP_SYRONIX_HDR and HDR take identical argument lists and are
                        // the only modes given the scene, capture-mode, scene-data and
                        // photo-request settings.
                        command = new MultiFrameNoiseReductionCaptureCommand(
                                zslFactory,
                                jpegSize,
                                session,
                                tag,
                                cameraConfig,
                                captureSetting,
                                zslReceiver,
                                1,
                                2,
                                Arrays.asList(zslReceiver),
                                false,
                                true,
                                isScreenFlashInUse,
                                mfnrSetting,
                                sensorGainSetting,
                                sensorSensitivitySetting,
                                sensorFocusSetting,
                                sensorWhiteBalanceSetting,
                                sensorExposureTimeSetting,
                                sensorZoomSetting,
                                faceSetting,
                                cropRegionSupplier,
                                digitalZoomSupplier,
                                flashModeSetting,
                                sessionStateProvider,
                                caSceneSetting,
                                caCaptureModeSetting,
                                sceneDataSetting,
                                photoRequestSetting);
                        break;
                    }
                    case NIGHT_IN_APP_SYRONIX: {
                        logger.info("init NightSyroNixImageCaptureCommand");
                        // Here the flag comes from camera facing, not from flash mode. It is true
                        // only when cameraConfig reports a FRONT camera, so a back camera gives
                        // false whatever the flash setting. Among the night modes, only this one
                        // gets faceDetectMaxSupplier, and it receives no sensorZoomSetting.
                        command = new NightAiCaptureCommand(
                                zslFactory,
                                jpegSize,
                                session,
                                tag,
                                cameraConfig,
                                captureSetting,
                                zslReceiver,
                                1,
                                2,
                                Arrays.asList(zslReceiver),
                                cameraConfig.getFacing() == CameraControl.CameraFacing.FRONT,
                                true,
                                isScreenFlashInUse,
                                mfnrSetting,
                                sensorGainSetting,
                                sensorSensitivitySetting,
                                sensorFocusSetting,
                                sensorWhiteBalanceSetting,
                                sensorExposureTimeSetting,
                                faceSetting,
                                cropRegionSupplier,
                                digitalZoomSupplier,
                                faceDetectMaxSupplier,
                                flashModeSetting,
                                sessionStateProvider
                        );
                        break;
                    }
                    case NIGHT_IN_HAL: {
                        logger.info("init NightInHalImageCaptureCommand");
                        // NIGHT_IN_HAL takes a shorter list than the other night modes. It has no
                        // focus, white-balance, exposure-time or zoom settings, but it keeps the
                        // face setting, crop region and digital zoom suppliers.
                        command = new NightFaceAwbCapture(
                                zslFactory,
                                jpegSize,
                                session,
                                tag,
                                cameraConfig,
                                captureSetting,
                                zslReceiver,
                                1,
                                2,
                                Arrays.asList(zslReceiver),
                                false,
                                true,
                                isScreenFlashInUse,
                                mfnrSetting,
                                sensorGainSetting,
                                sensorSensitivitySetting,
                                faceSetting,
                                cropRegionSupplier,
                                digitalZoomSupplier,
                                flashModeSetting,
                                sessionStateProvider);
                        break;
                    }
                    case NIGHT_IN_APP_ARCSOFT: {
                        logger.info("init NightArcsoftImageCaptureCommand");
                        // NIGHT_IN_APP_ARCSOFT keeps the focus, white-balance, exposure-time and
                        // zoom settings. It omits the face setting and the crop-region and
                        // digital-zoom suppliers that the neighbouring night modes pass.
                        command = new NightArcsoftCapture(
                                zslFactory,
                                jpegSize,
                                session,
                                tag,
                                cameraConfig,
                                captureSetting,
                                zslReceiver,
                                1,
                                2,
                                Arrays.asList(zslReceiver),
                                false,
                                true,
                                isScreenFlashInUse,
                                mfnrSetting,
                                sensorGainSetting,
                                sensorSensitivitySetting,
                                sensorFocusSetting,
                                sensorWhiteBalanceSetting,
                                sensorExposureTimeSetting,
                                sensorZoomSetting,
                                flashModeSetting,
                                sessionStateProvider
                        );
                        break;
                    }
                    case NIGHT_IN_APP_MORPHO: {
                        logger.info("init NightMorphoImageCaptureCommand");
                        // NIGHT_IN_APP_MORPHO matches the NIGHT_IN_APP_SYRONIX_HDR argument list
                        // up to sessionStateProvider. It lacks only the trailing scene,
                        // capture-mode, scene-data and photo-request settings.
                        command = new NightMorphoCapture(
                                zslFactory,
                                jpegSize,
                                session,
                                tag,
                                cameraConfig,
                                captureSetting,
                                zslReceiver,
                                1,
                                2,
                                Arrays.asList(zslReceiver),
                                false,
                                true,
                                isScreenFlashInUse,
                                mfnrSetting,
                                sensorGainSetting,
                                sensorSensitivitySetting,
                                sensorFocusSetting,
                                sensorWhiteBalanceSetting,
                                sensorExposureTimeSetting,
                                sensorZoomSetting,
                                faceSetting,
                                cropRegionSupplier,
                                digitalZoomSupplier,
                                flashModeSetting,
                                sessionStateProvider
                        );
                        break;
                    }
                    case NIGHT_IN_APP_SYRONIX_HDR: {
                        logger.info("init NightHDRImageCaptureCommand");
                        command = new NightHdrCapture(
                                zslFactory,
                                jpegSize,
                                session,
                                tag,
                                cameraConfig,
                                captureSetting,
                                zslReceiver,
                                1,
                                2,
                                Arrays.asList(zslReceiver),
                                false,
                                true,
                                isScreenFlashInUse,
                                mfnrSetting,
                                sensorGainSetting,
                                sensorSensitivitySetting,
                                sensorFocusSetting,
                                sensorWhiteBalanceSetting,
                                sensorExposureTimeSetting,
                                sensorZoomSetting,
                                faceSetting,
                                cropRegionSupplier,
                                digitalZoomSupplier,
                                flashModeSetting,
                                sessionStateProvider,
                                caSceneSetting,
                                caCaptureModeSetting,
                                sceneDataSetting,
                                photoRequestSetting
                        );
                        break;
                    }
                    case SINGLE_ALGO: {
                        logger.info("init SingleAlgoImageCaptureCommand");
                        // SINGLE_ALGO derives its flash flag from the supplier the same way NORMAL
                        // does, so OFF gives false and any other mode gives true. It is the only
                        // mode that combines the jpeg size and tag with captureSettingsApplier. It
                        // gets no focus, white-balance, exposure-time or zoom settings.
                        command = new SettingsCaptureCommand(
                                zslFactory,
                                jpegSize,
                                session,
                                tag,
                                cameraConfig,
                                captureSetting,
                                zslReceiver,
                                1,
                                2,
                                Arrays.asList(zslReceiver),
                                flashModeSupplier.get() != FlashMode.OFF,
                                true,
                                isScreenFlashInUse,
                                mfnrSetting,
                                sensorGainSetting,
                                sensorSensitivitySetting,
                                faceSetting,
                                cropRegionSupplier,
                                digitalZoomSupplier,
                                flashModeSetting,
                                sessionStateProvider,
                                captureSettingsApplier
                        );
                        break;
                    }
                    case AUTO_NIGHT_PHOTO_IN_HAL: {
                        logger.info("init AutoNightPhotoInHalCaptureCommand");
                        // Along with RAW_HDR_IN_HAL, this is one of only two modes given
                        // sessionReconfigureServer and autoNightSetting. Neither receives
                        // mfnrSetting or flashModeSetting. captureSetting.getRawHdrSetting() is
                        // fetched at build time and passed as a separate argument between the
                        // sensor settings and faceSetting.
                        command = new AutoNightCapture(
                                zslFactory,
                                jpegSize,
                                session,
                                sessionReconfigureServer,
                                tag,
                                cameraConfig,
                                captureSetting,
                                zslReceiver,
                                1,
                                2,
                                Arrays.asList(zslReceiver),
                                false,
                                true,
                                isScreenFlashInUse,
                                sensorGainSetting,
                                sensorSensitivitySetting,
                                captureSetting.getRawHdrSetting(),
                                faceSetting,
                                cropRegionSupplier,
                                digitalZoomSupplier,
                                sessionStateProvider,
                                autoNightSetting
                        );
                        break;
                    }
                    case RAW_HDR_IN_HAL: {
                        logger.info("init RawHDRInHalCaptureCommand");
                        // RAW_HDR_IN_HAL builds a different class from AUTO_NIGHT_PHOTO_IN_HAL.
                        // Its arguments are identical except that the raw HDR setting taken from
                        // captureSetting is left out.
                        command = new AutoNightCaptureCommand(
                                zslFactory,
                                jpegSize,
                                session,
                                sessionReconfigureServer,
                                tag,
                                cameraConfig,
                                captureSetting,
                                zslReceiver,
                                1,
                                2,
                                Arrays.asList(zslReceiver),
                                false,
                                true,
                                isScreenFlashInUse,
                                sensorGainSetting,
                                sensorSensitivitySetting,
                                faceSetting,
                                cropRegionSupplier,
                                digitalZoomSupplier,
                                sessionStateProvider,
                                autoNightSetting
                        );
                        break;
                    }
                    case HDR: {
                        logger.info("init HDRImageCaptureCommand");
                        // HDR passes false for the flash flag, as the other HDR and night branches
                        // do. This holds even when flashModeSupplier reports a mode other than
                        // OFF.
                        command = new HdrImageCaptureCommand(
                                zslFactory,
                                jpegSize,
                                session,
                                tag,
                                cameraConfig,
                                captureSetting,
                                zslReceiver,
                                1,
                                2,
                                Arrays.asList(zslReceiver),
                                false,
                                true,
                                isScreenFlashInUse,
                                mfnrSetting,
                                sensorGainSetting,
                                sensorSensitivitySetting,
                                sensorFocusSetting,
                                sensorWhiteBalanceSetting,
                                sensorExposureTimeSetting,
                                sensorZoomSetting,
                                faceSetting,
                                cropRegionSupplier,
                                digitalZoomSupplier,
                                flashModeSetting,
                                sessionStateProvider,
                                caSceneSetting,
                                caCaptureModeSetting,
                                sceneDataSetting,
                                photoRequestSetting
                        );
                        break;
                    }
                    case FLASH_SHOT: {
                        logger.info("init FlashShotCaptureCommand");
                        // Computed anew on every FLASH_SHOT build from the activity, and fixed
                        // into the command as a constructor argument. FLASH_SHOT is the only
                        // branch that uses the activity for anything beyond the log line.
                        boolean enableSuperResolution = SuperResolutionProcessor.supportsSuperResolution(activity);
                        // The flash and burst commands take cameraConfig first and captureSetting
                        // near the end, an order unlike the night modes. The flash flag is passed
                        // as false here, and captureSettingsApplier is included.
                        command = new FlashShotCaptureCommand(
                                cameraConfig,
                                zslFactory,
                                jpegSize,
                                session,
                                tag,
                                zslReceiver,
                                1,
                                2,
                                Arrays.asList(zslReceiver),
                                false,
                                true,
                                isScreenFlashInUse,
                                enableSuperResolution,
                                mfnrSetting,
                                sensorGainSetting,
                                sensorSensitivitySetting,
                                sensorFocusSetting,
                                sensorWhiteBalanceSetting,
                                sensorExposureTimeSetting,
                                sensorZoomSetting,
                                faceSetting,
                                cropRegionSupplier,
                                digitalZoomSupplier,
                                flashModeSetting,
                                captureSetting,
                                sessionStateProvider,
                                captureSettingsApplier
                        );
                        break;
                    }
                    case FLASH_BURST: {
                        logger.info("init FlashBurstCaptureCommand");
                        // FLASH_BURST takes the same arguments, in the same order, as FLASH_SHOT,
                        // minus the super-resolution flag.
                        command = new FlashBurstCaptureCommand(
                                cameraConfig,
                                zslFactory,
                                jpegSize,
                                session,
                                tag,
                                zslReceiver,
                                1,
                                2,
                                Arrays.asList(zslReceiver),
                                false,
                                true,
                                isScreenFlashInUse,
                                mfnrSetting,
                                sensorGainSetting,
                                sensorSensitivitySetting,
                                sensorFocusSetting,
                                sensorWhiteBalanceSetting,
                                sensorExposureTimeSetting,
                                sensorZoomSetting,
                                faceSetting,
                                cropRegionSupplier,
                                digitalZoomSupplier,
                                flashModeSetting,
                                captureSetting,
                                sessionStateProvider,
                                captureSettingsApplier
                        );
                        break;
                    }
                    case SINGLE_CAM_BOKEH: {
                        logger.info("init SCBokehImageCaptureCommand");
                        // The flag requires a non-front camera and a flash mode other than OFF. A
                        // back camera with OFF gives false, and a back camera with any other mode
                        // gives true. A front camera gives false, and because && short-circuits,
                        // the supplier is not even read in that case. The beauty and blur settings
                        // are fetched from captureSetting at build time, and screenFlashSetting is
                        // passed alongside the screen-flash flag.
                        command = new BokehImageCaptureCommand(
                                zslFactory,
                                jpegSize,
                                session,
                                tag,
                                cameraConfig,
                                captureSetting,
                                zslReceiver,
                                1,
                                2,
                                Arrays.asList(zslReceiver),
                                cameraConfig.getFacing() != CameraControl.CameraFacing.FRONT && flashModeSupplier.get() != FlashMode.OFF,
                                true,
                                isScreenFlashInUse,
                                mfnrSetting,
                                sensorGainSetting,
                                sensorSensitivitySetting,
                                sensorFocusSetting,
                                sensorWhiteBalanceSetting,
                                sensorZoomSetting,
                                faceSetting,
                                screenFlashSetting,
                                cropRegionSupplier,
                                faceDetectMaxSupplier,
                                captureSetting.getBeautyLevelSetting(),
                                captureSetting.getBeautyFrontLevelSetting(),
                                captureSetting.getBlurLevelSetting(),
                                captureSetting.getBlurEffectIdSetting(),
                                flashModeSetting,
                                sessionStateProvider
                        );
                        break;
                    }
                    case SINGLE_CAM_MF_BOKEH: {
                        logger.info("init SCMFBokehImageCaptureCommand");
                        // SINGLE_CAM_MF_BOKEH uses the same layout as SINGLE_CAM_BOKEH with two
                        // differences. It passes a constant false instead of the facing-and-flash
                        // flag, and it adds sensorExposureTimeSetting after the white-balance
                        // setting.
                        command = new ExposureBracketCommand(
                                zslFactory,
                                jpegSize,
                                session,
                                tag,
                                cameraConfig,
                                captureSetting,
                                zslReceiver,
                                1,
                                2,
                                Arrays.asList(zslReceiver),
                                false,
                                true,
                                isScreenFlashInUse,
                                mfnrSetting,
                                sensorGainSetting,
                                sensorSensitivitySetting,
                                sensorFocusSetting,
                                sensorWhiteBalanceSetting,
                                sensorExposureTimeSetting,
                                sensorZoomSetting,
                                faceSetting,
                                screenFlashSetting,
                                cropRegionSupplier,
                                faceDetectMaxSupplier,
                                captureSetting.getBeautyLevelSetting(),
                                captureSetting.getBeautyFrontLevelSetting(),
                                captureSetting.getBlurLevelSetting(),
                                captureSetting.getBlurEffectIdSetting(),
                                flashModeSetting,
                                sessionStateProvider
                        );
                        break;
                    }
                    default: {
                        // Any CaptureMode constant without its own case lands here, including
                        // constants added to the enum later. It is logged at warn level rather
                        // than thrown, so the failure shows up as a null command.
                        logger.warn("Unknown ImageCaptureCommand for " + mode);
                        command = null;
                        break;
                    }
                }
                // Returns the command built by the branch taken, or null from the default branch.
                // The factory keeps no reference to it.
                return command;
            }

        };
        // The factory is built first so the picture taker can hold it. Nothing here invokes the
        // factory, so no command is constructed during provider creation.
        final PictureTakerImpl taker = new PictureTakerImpl(scheduler, captureSession, snapProcessorFactory, factory);
        // Only the picture taker is kept. The factory and all captured settings stay reachable
        // through it rather than through a field of this class.
        return new CaptureCommandProvider(taker);
    }

    private CaptureCommandProvider(PictureTakerImpl taker) {
        this.delegate = taker;
    }

    /**
     * Returns the stored PictureTakerImpl typed as QuickExposeCallback. That the return compiles
     * shows PictureTakerImpl is a QuickExposeCallback. Repeated calls return the same instance.
     */
    public QuickExposeCallback getDelegate() {
        return this.delegate;
    }

}
