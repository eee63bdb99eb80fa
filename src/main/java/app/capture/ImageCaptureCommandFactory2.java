/*
 * Builds a capture dispatcher whose command factory turns a requested capture mode into one
 * concrete capture command. The static create method receives every camera ID, config, image size,
 * pipeline factory, setting and supplier up front. It hands them to an anonymous
 * CaptureCommand.Factory that closes over them, and that factory goes into a PictureTakerImpl
 * together with the scheduler, session coordinator and processor factory. Each later call on the
 * factory switches on the mode and builds a fresh command from the captured arguments, so every
 * command built by one factory receives the same setting and supplier objects. The wrapper only
 * hands the dispatcher back out.
 */
package app.capture;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;

import java.util.Arrays;

import app.camera2.CameraConfig;
import app.camera2.OneCameraCaptureSetting;
import app.camera2.CameraControl.PhotoRequest;
import app.camera.util.ImageSize;
import logging.LogWriter;
import logging.Log2;
import app.surface.PipelineFactory;
import app.bokeh.ImageProcessor;
import app.camera.capture2.SessionReconfigureServer;
import app.session.CaptureRequestBuilder.ImageReceiver;
import app.session.CaptureSession;
import scene.SceneData;
import app.camera2.CameraControl;
import app.camera.CameraActivity2;
import app.util.Provider;
import async.Scheduler;
import observable.Setting;
import supplier.ValueSupplier;

/**
 * Holds one dispatcher; instances come only from create, since the constructor is private.
 */
public final class ImageCaptureCommandFactory2 {
    /**
     * Set once in the constructor and returned unchanged by getCommandFactory.
     */
    private final PictureTakerImpl commandFactory;

    private ImageCaptureCommandFactory2(PictureTakerImpl commandFactory) {
        this.commandFactory = commandFactory;
    }

    /**
     * Arguments are used by reference inside the factory closure, and most Setting and
     * ValueSupplier objects are handed to command constructors as objects. The exceptions are the
     * flash mode supplier and the async capture count and synchronize settings, which are read
     * with get() while a command is being built, so those values are fixed per command.
     */
    public static ImageCaptureCommandFactory2 create(final LogWriter.LoggerFactory loggerFactory,
                                                     Scheduler mainHandler,
                                                     camera.capture2.CaptureSession coordinator,
                                                     final String zoomCameraId,
                                                     final String wideCameraId,
                                                     final String physicalId,
                                                     final CameraConfig zoomCameraConfig,
                                                     final CameraConfig wideCameraConfig,
                                                     final CameraConfig physicalCameraConfig,
                                                     final OneCameraCaptureSetting iCameraFeature,
                                                     final ImageProcessor.ProcessorFactory filePersistHandler,
                                                     final CaptureSession sessionWrapper,
                                                     SessionReconfigureServer reconfigServer,
                                                     final ImageReceiver imageReceiver,
                                                     final ImageSize mainImageSize,
                                                     final ImageSize auxImageSize,
                                                     final PipelineFactory zoomCameraPipelineFactory,
                                                     final PipelineFactory wideCamPipelineFactory,
                                                     ImageSize zslSize,
                                                     final Setting<Integer> afStateSetting,
                                                     final Setting<Integer> aeStateSetting,
                                                     final Setting<Boolean> flashRequiredFlag,
                                                     final Setting<Integer> evMinSetting,
                                                     final Setting<Integer> evMaxSetting,
                                                     final Setting<Long> etSetting,
                                                     final Setting<Float> isoSetting,
                                                     final Setting<Boolean> fakeThumbnailSetting,
                                                     final Setting<Object> settingAsyncCaptureCount,
                                                     final Setting<Object> settingSynchronizePocProcess,
                                                     final Setting<SceneData> sceneDataSetting,
                                                     final Setting<PhotoRequest.CustomParam> settingCustomParam,
                                                     final Setting<Face[]> fd,
                                                     final Setting<Boolean> aeLock,
                                                     final Setting<Integer> exSetting,
                                                     final Setting<Integer> sharpSetting,
                                                     final ValueSupplier<Rect> cropRegionSupplier,
                                                     final ValueSupplier<Float> zoomSupplier,
                                                     final ValueSupplier<PhotoRequest.FlashMode> flashModeSupplier,
                                                     final ValueSupplier<Integer> sceneModeSupplier,
                                                     final ValueSupplier<MeteringRectangle[]> aeRegionsSupplier,
                                                     final ValueSupplier<MeteringRectangle[]> awbRegionsSupplier,
                                                     final ValueSupplier<MeteringRectangle[]> afRegionsSupplier,
                                                     final Provider<CameraControl.SessionState> stateProvider) {
        // mainHandler, coordinator and filePersistHandler go straight to the dispatcher; every
        // other argument reaches commands only through the anonymous factory built here.
        PictureTakerImpl dispatcher = new PictureTakerImpl(mainHandler, coordinator, filePersistHandler, new CaptureCommand.Factory() {
            // This is a field initializer of the anonymous class, so one logger is created when
            // create runs and is shared by every command this factory builds.
            LogWriter logger = loggerFactory.create(new Log2.LogTag("ImgCapCmd.Builder"));

            @Override
            public CaptureCommand create(final PhotoRequest.CaptureMode processModeParam, CameraActivity2 activity, boolean screenFlash) {
                // Stays null when no case matches, and the method returns it as is, so callers of
                // the factory receive null for unsupported modes.
                CaptureCommand cmd = null;
                // activity must not be null, because getTitle() is called here even if only
                // to log.
                this.logger.debug("build ImageCaptureCommand for ProcessMode: " + processModeParam
                        + ", title = " + activity.getTitle()
                        + ", screenFlashInUsed = " + screenFlash);
                // Switching on a null mode throws NullPointerException, but only after the debug
                // line above has already logged the mode as null.
                switch (processModeParam) {
                    case MULTI_CAM_MFNR_UW_FUSION_IN_APP:
                        this.logger.debug("init MFNRUWFusionInAppImageCaptureCommand");
                        // Uses the zoom, wide and physical camera IDs and configs plus both
                        // pipeline factories. The same receiver is passed alone and again as a
                        // fixed-size one-element list from Arrays.asList, and the literals 1 and 2
                        // appear in the same position in every multi-frame case below.
                        cmd = new MfnrCaptureCommand(
                                zoomCameraPipelineFactory,
                                wideCamPipelineFactory,
                                mainImageSize,
                                auxImageSize,
                                sessionWrapper,
                                zoomCameraId, zoomCameraConfig,
                                wideCameraId, wideCameraConfig, physicalId, physicalCameraConfig,
                                imageReceiver,
                                1,
                                2,
                                Arrays.asList(imageReceiver),
                                false, true,
                                screenFlash,
                                aeLock,
                                afStateSetting,
                                aeStateSetting,
                                evMinSetting,
                                evMaxSetting,
                                etSetting,
                                isoSetting,
                                fd,
                                exSetting,
                                sharpSetting,
                                cropRegionSupplier, zoomSupplier,
                                flashRequiredFlag,
                                iCameraFeature,
                                stateProvider,
                                sceneDataSetting,
                                settingCustomParam);
                        break;
                    case MULTI_CAM_NORMAL_UW_FUSION_IN_APP:
                        this.logger.debug("init UWFusionInAppImageCaptureCommand");
                        // Differs from the MFNR case by omitting the EV range, exposure time, ISO,
                        // scene data and custom parameter arguments. Its first boolean flag is
                        // computed instead of fixed: any flash mode other than OFF at build time
                        // gives true, so changing the flash mode later does not affect a command
                        // already built.
                        cmd = new UwFusionCaptureCommand(
                                zoomCameraPipelineFactory,
                                wideCamPipelineFactory,
                                mainImageSize,
                                auxImageSize,
                                sessionWrapper,
                                zoomCameraId, zoomCameraConfig,
                                wideCameraId, wideCameraConfig, physicalId, physicalCameraConfig,
                                imageReceiver,
                                1,
                                2,
                                Arrays.asList(imageReceiver),
                                flashModeSupplier.get() != PhotoRequest.FlashMode.OFF,
                                true,
                                screenFlash,
                                aeLock,
                                afStateSetting,
                                aeStateSetting,
                                fd,
                                exSetting,
                                sharpSetting,
                                cropRegionSupplier,
                                zoomSupplier,
                                flashRequiredFlag,
                                iCameraFeature,
                                stateProvider);
                        break;
                    case MULTI_CAM_BOKEH_IN_APP:
                        this.logger.debug("init MCBokehInAppImageCaptureCommand");
                        // Only the zoom camera ID and config are passed here, although both
                        // pipeline factories still are. It adds the fake thumbnail setting, the
                        // scene mode supplier and the AE, AWB and AF region suppliers, and takes
                        // no exposure time setting.
                        cmd = new BokehImageCaptureCommand2(
                                zoomCameraPipelineFactory,
                                wideCamPipelineFactory,
                                mainImageSize,
                                auxImageSize,
                                sessionWrapper,
                                zoomCameraId,
                                zoomCameraConfig,
                                imageReceiver,
                                1,
                                2,
                                Arrays.asList(imageReceiver),
                                false, true,
                                screenFlash,
                                aeLock,
                                afStateSetting,
                                aeStateSetting,
                                evMinSetting,
                                evMaxSetting,
                                isoSetting,
                                fd,
                                fakeThumbnailSetting,
                                cropRegionSupplier,
                                sceneModeSupplier,
                                aeRegionsSupplier, awbRegionsSupplier, afRegionsSupplier,
                                iCameraFeature,
                                stateProvider);
                        break;
                    case MULTI_CAM_MF_BOKEH_IN_APP:
                        this.logger.debug("init MCMFBokehInAppImageCaptureCommand");
                        // Takes the same arguments in the same order as the bokeh case, with the
                        // exposure time setting added between the EV range and ISO.
                        cmd = new EvBracketCaptureTask(
                                zoomCameraPipelineFactory,
                                wideCamPipelineFactory,
                                mainImageSize,
                                auxImageSize,
                                sessionWrapper,
                                zoomCameraId,
                                zoomCameraConfig,
                                imageReceiver,
                                1,
                                2,
                                Arrays.asList(imageReceiver), false, true,
                                screenFlash,
                                aeLock,
                                afStateSetting,
                                aeStateSetting,
                                evMinSetting,
                                evMaxSetting,
                                etSetting,
                                isoSetting,
                                fd,
                                fakeThumbnailSetting,
                                cropRegionSupplier,
                                sceneModeSupplier,
                                aeRegionsSupplier, awbRegionsSupplier, afRegionsSupplier,
                                iCameraFeature,
                                stateProvider);
                        break;
                    case MULTI_CAM_HDR_UW_FUSION_IN_APP:
                        this.logger.debug("init HDRUWFusionInAppImageCaptureCommand");
                        // Takes the same argument list as the MFNR case up to the state provider,
                        // then inserts the async capture count and synchronize values before the
                        // scene data and custom parameter settings. Those two values are read with
                        // get() here, so the command receives their values at build time, while
                        // scene data and the custom parameter stay live Setting objects.
                        cmd = new HdrUwFusionCapture(
                                zoomCameraPipelineFactory,
                                wideCamPipelineFactory,
                                mainImageSize,
                                auxImageSize,
                                sessionWrapper,
                                zoomCameraId, zoomCameraConfig,
                                wideCameraId, wideCameraConfig, physicalId, physicalCameraConfig,
                                imageReceiver,
                                1,
                                2,
                                Arrays.asList(imageReceiver),
                                false, true,
                                screenFlash,
                                aeLock,
                                afStateSetting,
                                aeStateSetting,
                                evMinSetting,
                                evMaxSetting,
                                etSetting,
                                isoSetting,
                                fd,
                                exSetting,
                                sharpSetting,
                                cropRegionSupplier,
                                zoomSupplier,
                                flashRequiredFlag,
                                iCameraFeature,
                                stateProvider,
                                settingAsyncCaptureCount.get(),
                                settingSynchronizePocProcess.get(), sceneDataSetting,
                                settingCustomParam);
                        break;
                    case MULTI_CAM_NIGHT_MORPHO_UW_FUSION_IN_APP:
                        this.logger.debug("init NightMorphoUWFusionInAppImageCaptureCommand");
                        // Takes the same arguments as the HDR case, minus the two build-time
                        // values, the scene data and the custom parameter.
                        cmd = new NightMorphoUWFusionCapture(
                                zoomCameraPipelineFactory,
                                wideCamPipelineFactory,
                                mainImageSize,
                                auxImageSize,
                                sessionWrapper,
                                zoomCameraId, zoomCameraConfig,
                                wideCameraId, wideCameraConfig, physicalId, physicalCameraConfig,
                                imageReceiver,
                                1,
                                2,
                                Arrays.asList(imageReceiver),
                                false, true,
                                screenFlash,
                                aeLock,
                                afStateSetting,
                                aeStateSetting,
                                evMinSetting,
                                evMaxSetting,
                                etSetting,
                                isoSetting,
                                fd,
                                exSetting,
                                sharpSetting,
                                cropRegionSupplier,
                                zoomSupplier,
                                flashRequiredFlag,
                                iCameraFeature,
                                stateProvider);
                        break;
                    case VIDEO:
                        this.logger.debug("init MCSimpleImageCaptureCommand");
                        // Has the smallest argument set of all the cases: the zoom camera config
                        // only, with no camera IDs, image sizes or exposure settings, and the
                        // literal 2 without the accompanying 1.
                        cmd = new SimpleImageCaptureCommand2(
                                zoomCameraConfig,
                                sessionWrapper,
                                imageReceiver,
                                zoomCameraPipelineFactory,
                                wideCamPipelineFactory,
                                screenFlash,
                                aeLock,
                                2,
                                iCameraFeature);
                        break;
                    default:
                        // Any mode not listed above only logs a warning; no exception is raised,
                        // and null is returned to the caller.
                        this.logger.warn("Unknown ImageCaptureCommand for " + processModeParam);
                        break;
                }
                return cmd;
            }
        });
        // Each create call produces its own dispatcher, factory and logger, so separate wrappers
        // share none of them.
        return new ImageCaptureCommandFactory2(dispatcher);
    }

    /**
     * Exposes the dispatcher through its QuickExposeCallback type, so callers cannot reach
     * dispatcher-specific members.
     */
    public QuickExposeCallback getCommandFactory() {
        return this.commandFactory;
    }
}
