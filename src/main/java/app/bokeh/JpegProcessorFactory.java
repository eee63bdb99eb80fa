/*
 * Builds the image processor for one capture request and picks its class from the capture mode.
 * The pipeline, crop rectangle and camera config come from the constructor and are reused for each
 * processor it builds. All of them also share one single-thread executor made in the constructor.
 */
package app.bokeh;

import android.graphics.Rect;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.camera.CameraActivity2;
import app.camera.process.ImagePipeline;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera3.DialogManager;
import app.capture.SensorInfo;
import logging.Log2;

/**
 * A factory to create {@link ImageProcessor}.
 */
public class JpegProcessorFactory implements ImageProcessor.ProcessorFactory {

    private static Log2.LogTag logger = new Log2.LogTag("JpegImgBESaver");

    private final SensorInfo bufferProvider;
    private final ImagePipeline processor;
    private final Executor executor;
    private final CameraConfig session;
    private final Rect cropRect;

    public JpegProcessorFactory(CameraConfig session,
                                SensorInfo bufferProvider,
                                ImagePipeline processor,
                                Rect cropRect) {
        this.session = session;
        this.bufferProvider = bufferProvider;
        this.processor = processor;
        // Created once per factory and handed to every processor the factory creates.
        this.executor = Executors.newSingleThreadExecutor();
        this.cropRect = cropRect;
    }

    @Override
    public ImageProcessor createProcessor(CameraControl.PhotoRequest.CaptureMode captureMode,
                                          CameraControl.FrameDataListener listener,
                                          DialogManager.DialogState characteristics,
                                          CameraActivity2 callback) {
        ImageProcessor processor;

        // The dialog state given to the new processor is read from the sensor info on each call.
        // The characteristics argument is not passed on.
        DialogManager.DialogState dialogState = bufferProvider.getSensorData();

        // MULTI_CAM_BOKEH_IN_HAL gets a saver built without the camera config. Every other mode
        // takes the default branch and gets an ImageCaptureSession, which does receive the config.
        switch (captureMode) {
            case MULTI_CAM_BOKEH_IN_HAL:
                processor = new MCBokehInHALImageSaver(this.processor,
                        this.cropRect,
                        this.executor,
                        callback,
                        dialogState,
                        listener);
                break;
            default:
                processor = new ImageCaptureSession(this.processor,
                        this.cropRect,
                        this.executor,
                        this.session,
                        callback,
                        dialogState,
                        listener);
                break;
        }

        return processor;
    }
}
