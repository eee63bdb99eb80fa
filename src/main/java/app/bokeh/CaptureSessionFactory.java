/*
 * Chooses and builds the ImageProcessor that handles one capture, according to the requested
 * capture mode. The constructor stores the camera config, sensor info, image pipeline and crop
 * rectangle, and creates one single-thread executor. Each createProcessor call then passes these
 * shared objects to a new processor, together with the per-capture activity and frame-data
 * callback. All processors made by one factory therefore run their executor work on the same
 * thread.
 */
package app.bokeh;

import android.graphics.Rect;

import app.camera.CameraActivity2;
import app.camera.process.ImagePipeline;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera3.DialogManager;
import app.capture.SensorInfo;
import bokeh.NightHdrCaptureCommand;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CaptureSessionFactory implements ImageProcessor.ProcessorFactory {

    private final CameraConfig config;
    private final SensorInfo settingsProvider;
    private final ImagePipeline dispatcher;
    private final Rect cropRect;
    /**
     * Created once per factory and given to every processor it builds, so their executor tasks run
     * one at a time, in submission order, on a single thread.
     */
    private final Executor executor;

    public CaptureSessionFactory(CameraConfig metadata, SensorInfo sensorInfo, ImagePipeline dispatcherIn, Rect rect) {
        this.config = metadata;
        this.settingsProvider = sensorInfo;
        this.dispatcher = dispatcherIn;
        this.cropRect = rect;
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Builds a new processor on each call and caches nothing. The rotationProvider argument is not
     * passed on: every branch gets the DialogState returned by settingsProvider.getSensorData() at
     * the start of the call instead.
     */
    @Override
    public ImageProcessor createProcessor(CameraControl.PhotoRequest.CaptureMode captureMode, CameraControl.FrameDataListener callback,
                                          DialogManager.DialogState rotationProvider, CameraActivity2 settings) {
        DialogManager.DialogState sensorListener = settingsProvider.getSensorData();
        ImageProcessor session = null;
        switch (captureMode) {
            case NORMAL:
            case PROFESSIONAL:
            case VIDEO:
                // Only this branch also gets config. ZslCaptureSession uses it to attach the
                // sensor type to each image task it submits.
                session = new ZslCaptureSession(dispatcher, cropRect, executor, config, settings, sensorListener, callback);
                break;
            case SINGLE_ALGO:
                session = new ImageSaver(dispatcher, cropRect, executor, settings, sensorListener, callback);
                break;
            case SINGLE_CAM_BOKEH:
                session = new BokehImageSaver(dispatcher, cropRect, executor, settings, sensorListener, callback);
                break;
            case SINGLE_CAM_MF_BOKEH:
                session = new BokehImageSaver2(dispatcher, cropRect, executor, settings, sensorListener, callback);
                break;
            case MULTI_CAM_BOKEH_IN_APP:
                // The two in-app multi-camera bokeh processors and the fusion processor further
                // down are the only ones built without the crop rectangle.
                session = new BokehProcessor(dispatcher, executor, settings, sensorListener, callback);
                break;
            case MULTI_CAM_MF_BOKEH_IN_APP:
                session = new SuperPortraitProcessor(dispatcher, executor, settings, sensorListener, callback);
                break;
            case MFNR:
            case HDR:
            case NIGHT_IN_APP_MORPHO:
            case FLASH_SHOT:
            case NIGHT_IN_APP_SYRONIX_HDR:
                // Five modes map to the same saver class with the same arguments, so this factory
                // does not tell them apart.
                session = new MfnrImageSaver(dispatcher, cropRect, executor, settings, sensorListener, callback);
                break;
            case NIGHT_IN_APP_SYRONIX:
                session = new ImageSaver2(dispatcher, cropRect, executor, settings, sensorListener, callback);
                break;
            case NIGHT_IN_HAL:
                session = new NightHdrCaptureCommand(dispatcher, cropRect, executor, settings, sensorListener, callback);
                break;
            case AUTO_NIGHT_PHOTO_IN_HAL:
                session = new HalImageSaver(dispatcher, cropRect, executor, settings, sensorListener, callback);
                break;
            case NIGHT_IN_APP_ARCSOFT:
                session = new SuperNightImageSaver(dispatcher, cropRect, executor, settings, sensorListener, callback);
                break;
            case BURST:
                session = new BurstYuvImageSaver(dispatcher, cropRect, executor, settings, sensorListener, callback);
                break;
            case PANORAMA:
                session = new PanoramaImageProcessor(dispatcher, cropRect, executor, settings, sensorListener, callback);
                break;
            case MULTI_CAM_NORMAL_UW_FUSION_IN_APP:
            case MULTI_CAM_HDR_UW_FUSION_IN_APP:
            case MULTI_CAM_MFNR_UW_FUSION_IN_APP:
            case MULTI_CAM_NIGHT_MORPHO_UW_FUSION_IN_APP:
                session = new ImageFusionProcessor(dispatcher, executor, settings, sensorListener, callback);
                break;
            case RAW_HDR_IN_HAL:
                session = new RawHdrImageSaver(dispatcher, cropRect, executor, settings, sensorListener, callback);
                break;
            case FLASH_BURST:
                session = new FlashBurstImageSaver(dispatcher, cropRect, executor, settings, sensorListener, callback);
                break;
            case RAW:
                session = new RawImageSaver(dispatcher, cropRect, executor, settings, sensorListener, callback);
                break;
            // Any mode not listed leaves session null, and null is returned, so callers must check
            // for it.
            default:
                break;
        }
        return session;
    }


}
