/*
 * Builds the CameraControl for one opened camera device. It asks CaptureModeSelector for the
 * device's capture support level and then lets the requested capture mode override it.
 * Video-family and certain in-HAL modes drop YUV and ZSL levels to LIMITED_JPEG, night in HAL with
 * YUV output forces LIMITED_YUV, and professional mode forces LIMITED_RAW. The final level and
 * mode choose a logical or simple factory, an image format, resolved sizes, and the capture and
 * picture processor factories, all of which go to OneCameraFactory.create. A trace session is
 * stopped in the finally around that call.
 */
package app.camera.factory;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;

import app.camera.process.ImagePipeline;

import pipeline.PipelineFactory;

import logging.Log2;

import trace.TraceSession;
import trace.Tracer2;

import app.bokeh.CaptureSessionFactory;
import app.bokeh.ImageProcessor.ProcessorFactory;
import app.bokeh.JpegProcessorFactory;

import app.capture.SensorInfo;

import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.camera2.OneCameraCaptureSetting.CaptureMode;

import camera.capture.CaptureModeSelector;

import app.camera3.FeatureFlags;

import async.Scheduler;

import camera.burst.CaptureCallbacksHolder;

import app.frame.CameraDeviceImpl;

import camera.control.SizeResolver;

public class OneCamCreator {
    private static Log2.LogTag LOG = new Log2.LogTag("OneCamCreator");

    /**
     * Create a single OneCamera implementation for a given android camera device.
     * @return the OneCamera implementation
     */
    public static CameraControl createOneCamera(CameraDevice cameraDevice,
                                                CameraCharacteristics characteristics, CaptureModeSelector captureModeSelector,
                                                OneCameraCaptureSetting captureSetting, Scheduler scheduler, SensorInfo sensorInfo,
                                                CaptureCallbacksHolder callbacks) throws Exception {
        // Times the creation and is stopped by the finally around create.
        TraceSession traceSession = Tracer2.getInstance().begin("OneCamera.create");
        CaptureModeSelector.CaptureMode captureSupportLevel = captureModeSelector.detectMode(characteristics);
        Log2.i(LOG, "Camera support level: " + captureSupportLevel.name());
        // Night in HAL keeps the YUV path only when both feature flags are enabled.
        boolean nightInHalYuvOutput = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.PROCESS_NIGHT_IN_HAL")
                && FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.NIGHT_IN_HAL_YUV_OUTPUT_SUPPORTED");
        // These modes get JPEG-level capture instead of YUV or ZSL. NIGHT_IN_HAL joins them only
        // when the two flags are not both on; for example, NIGHT_IN_HAL with only the first flag
        // enabled on a ZSL device ends at LIMITED_JPEG.
        if (captureSetting.getCaptureMode().isVideoFamily() ||
                captureSetting.getCaptureMode() == CaptureMode.LOGIC_CAM_PORTRAIT_IN_HAL ||
                (!nightInHalYuvOutput && captureSetting.getCaptureMode() == CaptureMode.NIGHT_IN_HAL) ||
                captureSetting.getCaptureMode() == CaptureMode.IQ_DEBUG){
            switch (captureSupportLevel) {
                case LIMITED_YUV:
                case ZSL:
                    captureSupportLevel = CaptureModeSelector.CaptureMode.LIMITED_JPEG;
                    Log2.w(LOG, "Override Camera support level to LIMITED_JPEG in " + captureSetting.getCaptureMode());
                    break;
                default:
                    break;
            }
        } else if (captureSetting.getCaptureMode() == CaptureMode.NIGHT_IN_HAL) {
            Log2.i(LOG, "run night in hal with super resolution.");
            captureSupportLevel = CaptureModeSelector.CaptureMode.LIMITED_YUV;
        } else if (captureSetting.isProfessionEnabled()) {
            // Professional mode forces LIMITED_RAW, which shares the YUV branch below.
            captureSupportLevel = CaptureModeSelector.CaptureMode.LIMITED_RAW;
        }
        OneCameraFactory factory = null;
        OneCamCharImpl conf = new OneCamCharImpl(characteristics);
        SizeResolver sizeResolver = new SizeResolver(conf);
        ImagePipeline imagePipeline = new ImagePipeline();
        SizeResolver.SizeSelection sizes = null;
        ProcessorFactory captureSessionFactory = null;
        ProcessorFactory pictureSessionFactory = null;

        // The three in-app logical modes need YUV frames. JPEG-only levels are rejected with a
        // RuntimeException, and the other levels use LogicalOneCameraFactory with YUV_420_888,
        // leaving pictureSessionFactory null.
        if (captureSetting.getCaptureMode() == CaptureMode.LOGIC_CAM_PORTRAIT_IN_APP
                || captureSetting.getCaptureMode() == CaptureMode.LOGIC_CAM_MF_PORTRAIT_IN_APP
                || captureSetting.getCaptureMode() == CaptureMode.LOGICAL_CAM_UW_FUSION_IN_APP) {
            switch (captureSupportLevel) {
                case LIMITED_JPEG:
                case LEGACY_JPEG:
                    Log2.e(LOG, String.format("Not support captureSupportLevel: %s in " +
                            "LOGIC_CAM_PORTRAIT_IN_APP or LOGIC_CAM_MF_PORTRAIT_IN_APP.",
                            captureSupportLevel));
                    throw new RuntimeException(String.format("Not support captureSupportLevel: %s in LOGIC_CAM_PORTRAIT_IN_APP.",
                            captureSupportLevel));
                default:
                    factory = new LogicalOneCameraFactory(ImageFormat.YUV_420_888, captureModeSelector.getLevel(), sensorInfo);
                    sizes = sizeResolver.resolve(captureSetting.getCameraInfo(), ImageFormat.YUV_420_888);
                    captureSessionFactory = new CaptureSessionFactory(conf, sensorInfo, imagePipeline , sizes.getCropSize());
                    break;
            }
        } else {
            switch (captureSupportLevel) {
                case LIMITED_JPEG:
                case LEGACY_JPEG:
                    factory = new SimpleOneCameraFactory(ImageFormat.JPEG, captureModeSelector.getLevel(), sensorInfo, captureSetting);
                    sizes = sizeResolver.resolve(captureSetting.getCameraInfo(), ImageFormat.JPEG);
                    pictureSessionFactory = new JpegProcessorFactory(conf, sensorInfo, imagePipeline, sizes.getCropSize());
                    // On the JPEG path, a single JpegProcessorFactory fills both the capture and
                    // picture roles.
                    captureSessionFactory = pictureSessionFactory;
                    break;
                case LIMITED_YUV:
                case ZSL:
                case LIMITED_RAW:
                    // YUV, ZSL and RAW levels use YUV_420_888 frames. Capture goes through
                    // CaptureSessionFactory and pictures through JpegProcessorFactory, and both
                    // share one ImagePipeline and the same crop size.
                    factory = new SimpleOneCameraFactory(ImageFormat.YUV_420_888, captureModeSelector.getLevel(), sensorInfo, captureSetting);
                    sizes = sizeResolver.resolve(captureSetting.getCameraInfo(), ImageFormat.YUV_420_888);
                    captureSessionFactory = new CaptureSessionFactory(conf, sensorInfo, imagePipeline , sizes.getCropSize());
                    pictureSessionFactory = new JpegProcessorFactory(conf, sensorInfo, imagePipeline, sizes.getCropSize());
                    break;
                default:
                    break;
            }
        }

        Log2.i(LOG, "Picture Size Configuration: " + sizes);
        try {
            // CameraDeviceImpl wraps the device as the proxy that create expects. The picture size
            // comes from the same size resolution that supplied the crop size.
            return factory.create(new CameraDeviceImpl(cameraDevice), conf, captureSupportLevel, scheduler, sizes.getPictureSize(), captureSessionFactory,
                    pictureSessionFactory, captureSetting, callbacks);
        } finally {
            traceSession.stop();
        }
    }
}
