/*
 * Builds one capture driver in the constructor: a PictureTakerImpl given the scheduler, the camera
 * capture session, the processor factory and an anonymous CaptureCommand.Factory. Every other
 * constructor argument is captured by that factory, which turns each requested capture mode into a
 * new command object. The bokeh-in-HAL and night-in-HAL modes get their own command classes, while
 * VIDEO and all other modes get a SimpleImageCaptureCommand that differs only in burst count.
 * getCaptureCommand hands out that single driver.
 */
package app.capture;

import java.util.Arrays;

import app.bokeh.ImageProcessor;
import app.camera.CameraActivity2;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import logging.Log2;
import logging.LogWriter;
import app.session.CaptureRequestBuilder;
import app.session.CaptureSession;
import app.surface.PipelineFactory;
import app.util.Provider;
import async.Scheduler;
import observable.Setting;

/**
 * A factory for creating different type of ImageCaptureCommand.
 */
public final class ImageCaptureCommandFactory {
    /**
     * Assigned once in the constructor and never replaced, so each getCaptureCommand call returns
     * the same instance.
     */
    private final QuickExposeCallback captureCommand;

    public ImageCaptureCommandFactory(final LogWriter.LoggerFactory loggerFactory,
                                      final Scheduler scheduler, final camera.capture2.CaptureSession cameraCaptureSession,
                                      final String cameraId, final CameraConfig config, final OneCameraCaptureSetting deviceSetting,
                                      final ImageProcessor.ProcessorFactory processorFactory,
                                      final CaptureSession captureSession, final CaptureRequestBuilder.ImageReceiver imageReceiver,
                                      final PipelineFactory pipelineFactory, final ImageSize captureInfo,
                                      final Setting<Integer> afStateSetting, final Setting<Integer> aeStateSetting,
                                      final Setting<Boolean> lockaeSetting, final Setting<Boolean> fakeThumbnailSetting,
                                      final Provider<CameraControl.SessionState> sessionStateProvider) {
        // Each call to create below builds a fresh command from the values captured here, so
        // commands share the session, receiver and settings objects.
        captureCommand = new PictureTakerImpl(
            scheduler,
            cameraCaptureSession,
            processorFactory,
            new CaptureCommand.Factory() {
                // One logger per factory, created when the factory is built and shared by every
                // create call.
                LogWriter logger = loggerFactory.create(new Log2.LogTag("ImgCapCmd.Builder"));

                // activity only feeds the log, but getTitle() is called unconditionally, so it must
                // not be null.
                @Override
                public CaptureCommand create(CameraControl.PhotoRequest.CaptureMode processMode, CameraActivity2 activity,
                                      boolean isScreenFlashInUsed) {
                    logger.write("build ImageCaptureCommand for ProcessMode: "
                        + processMode + ", title = " + activity.getTitle() + ", screenFlashInUsed = " + isScreenFlashInUsed);
                    CaptureCommand captureCommand;
                    // A null processMode throws NullPointerException at this switch, as switching
                    // on a null enum does in Java.
                    switch (processMode) {
                        case MULTI_CAM_BOKEH_IN_HAL:
                            logger.write("init MCBokehInHalImageCaptureCommand");
                            // Only this mode passes the rear and front beauty levels and the blur
                            // level and effect id; the receiver, the 1 and 2 arguments, the
                            // one-element receiver list and the false and true flags match the
                            // night command.
                            captureCommand = new SceneModeImageCaptureCommand(pipelineFactory, captureSession,
                                    config, deviceSetting,
                                    imageReceiver, 1, 2,
                                    Arrays.asList(imageReceiver), false, true,
                                    isScreenFlashInUsed,
                                    fakeThumbnailSetting, afStateSetting,
                                    aeStateSetting, deviceSetting.getBeautyLevelSetting(),
                                    deviceSetting.getBeautyFrontLevelSetting(),
                                    deviceSetting.getBlurLevelSetting(),
                                    deviceSetting.getBlurEffectIdSetting(),
                                    lockaeSetting,
                                    sessionStateProvider);
                            break;
                        case NIGHT_IN_HAL:
                            logger.write("init NightInHalImageCaptureCommand");
                            // Takes the same arguments as the bokeh command, minus the beauty and
                            // blur settings.
                            captureCommand = new NightAwbLockCapture(pipelineFactory, captureSession,
                                    config, deviceSetting,
                                    imageReceiver, 1, 2,
                                    Arrays.asList(imageReceiver), false, true,
                                    isScreenFlashInUsed,
                                    fakeThumbnailSetting, afStateSetting,
                                    aeStateSetting, lockaeSetting,
                                    sessionStateProvider);
                            break;
                        case VIDEO:
                            logger.write("init SimpleImageCaptureCommand: " + processMode);
                            // VIDEO passes 4 as the burst count and the default branch passes 2;
                            // SimpleImageCaptureCommand hands this count to createBuilder but
                            // still submits one request and reads one image.
                            captureCommand = new SimpleImageCaptureCommand(config, captureSession,
                                    imageReceiver, pipelineFactory,
                                    isScreenFlashInUsed, 4,
                                    deviceSetting);
                            break;
                        // Every mode not listed above falls through to a simple capture.
                        default:
                            logger.write("init SimpleImageCaptureCommand: " + processMode);
                            captureCommand = new SimpleImageCaptureCommand(config, captureSession,
                                    imageReceiver, pipelineFactory,
                                    isScreenFlashInUsed, 2,
                                    deviceSetting);
                            break;
                    }
                    return captureCommand;
                }
            });
    }

    public QuickExposeCallback getCaptureCommand() {
        return captureCommand;
    }
}
