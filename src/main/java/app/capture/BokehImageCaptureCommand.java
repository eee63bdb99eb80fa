/*
 * Collects focus, face, exposure and lighting values from observable settings and suppliers, and
 * packs them into a metadata map that starts an image-processing session for a converged capture.
 * onConverged takes a snapshot of the maximum value, the focal value and the percentage, then
 * derives a scaled value from them. onStart later reads those stored fields together with live
 * supplier values. A session started before any onConverged call therefore carries the defaults 0
 * and 0.0. Request building and the rest of the capture flow come from the ConvergedImageCapture
 * base class.
 */
package app.capture;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.os.Build;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.bokeh.ImageProcessor;
import app.camera.util.ImageSize;
import app.camera2.CameraControl;
import app.camera2.CameraConfig;
import app.camera2.OneCameraCaptureSetting;
import app.surface.PipelineFactory;
import observable.Setting;
import observable.BooleanValueProvider;
import app.util.Provider;
import supplier.ValueSupplier;
import app.session.CaptureRequestBuilder;
import app.session.CaptureSession;
import app.camera3.FeatureFlags;
import logging.Log2;
import logging.Log2.LogTag;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BokehImageCaptureCommand extends ConvergedImageCapture {
    private final LogTag log = new LogTag("SCBokehImageCaptureCommand");
    private final Setting<Integer> maxValueSource;
    private final Setting<Integer> percentSource;
    private final Setting<Float> focalSource;
    private final Setting<Face[]> faceSource;
    private final Setting<Boolean> flashSource;
    private final ValueSupplier<Rect> rectSource;
    private final ValueSupplier<Integer> isoSource;
    private final ValueSupplier<Integer> exposureSource;
    private final ValueSupplier<Integer> frontExposureSource;
    private final ValueSupplier<Integer> apertureSource;
    private final ValueSupplier<Integer> sensitivitySource;
    /**
     * Read once at construction from a feature flag; it decides where the lux value sent at
     * session start comes from.
     */
    private final boolean iqTuningByLux;
    private final Setting<Integer> luxSource;

    private int faceCount = 0;
    /**
     * Percentage applied to faceCount; onConverged always reloads it from percentSource before
     * computing scaledValue.
     */
    private int targetPercent = 100;
    /**
     * faceCount scaled by targetPercent; it stays 0 until onConverged runs, and onStart sends
     * whatever is stored at that moment.
     */
    private int scaledValue = 0;
    private float focalValue = 0.0F;

    private final ImageSize imageSize;
    private final String cameraId;

    public BokehImageCaptureCommand(PipelineFactory imageSource,
                                    ImageSize imageSize,
                                    CaptureSession sessionCreator,
                                    String cameraId,
                                    CameraConfig cameraConfig,
                                    OneCameraCaptureSetting cameraSetting,
                                    CaptureRequestBuilder.ImageReceiver builderFactory,
                                    int templateType,
                                    int captureTemplateType,
                                    List<CaptureRequestBuilder.ImageReceiver> builders,
                                    boolean waitAeConvergence,
                                    boolean waitAfConvergence,
                                    boolean screenFlashOn,
                                    Setting<Boolean> useFakeThumbnail,
                                    Setting<Integer> afState,
                                    Setting<Integer> aeState,
                                    Setting<Integer> maxValueSource,
                                    Setting<Integer> percentSource,
                                    Setting<Float> focalSource,
                                    Setting<Face[]> faceSource,
                                    Setting<Boolean> flashSource,
                                    ValueSupplier<Rect> rectSource,
                                    ValueSupplier<Integer> isoSource,
                                    ValueSupplier<Integer> exposureSource,
                                    ValueSupplier<Integer> frontExposureSource,
                                    ValueSupplier<Integer> apertureSource,
                                    ValueSupplier<Integer> sensitivitySource,
                                    Setting<Boolean> lockFocusState,
                                    Provider<CameraControl.SessionState> sessionState) {
        super(cameraConfig, imageSource, sessionCreator, builderFactory, templateType, captureTemplateType, builders, waitAeConvergence, waitAfConvergence, screenFlashOn, useFakeThumbnail, afState, aeState, lockFocusState, cameraSetting, sessionState);
        this.imageSize = imageSize;
        this.cameraId = cameraId;
        this.maxValueSource = maxValueSource;
        this.percentSource = percentSource;
        this.focalSource = focalSource;
        this.faceSource = faceSource;
        this.flashSource = flashSource;
        this.rectSource = rectSource;
        this.isoSource = isoSource;
        this.exposureSource = exposureSource;
        this.frontExposureSource = frontExposureSource;
        this.apertureSource = apertureSource;
        this.sensitivitySource = sensitivitySource;
        this.iqTuningByLux = FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.IQ_TUNING_BY_LUX_SUPPORTED");
        Log2.info(log, "IQ_TUNING_BY_LUX_SUPPORTED = " + iqTuningByLux);
        // With the flag on, lux comes from the raw-HDR setting of the capture setting; otherwise a
        // fixed provider constructed with 0 is used, so onStart always has a source object to
        // read.
        this.luxSource = iqTuningByLux ? cameraSetting.getRawHdrSetting() : new BooleanValueProvider<Integer>(0);
    }

    @Override
    protected void applyCaptureParams(CaptureRequestBuilder requestBuilder, int step) {

    }

    @Override
    protected void onStart(ImageProcessor imageProcessor) {
        // Keys are fixed negative short codes passed to the processor as they are. Every supplier
        // is read here at session start, so these values reflect current state. Only scaledValue
        // and focalValue are snapshots from onConverged.
        HashMap<Short, Object> metaData = new HashMap<>();
        metaData.put((short) -255, (builders.size()));
        metaData.put((short) -254, imageSize.getWidth());
        metaData.put((short) -253, imageSize.getHeight());
        metaData.put((short) -504, scaledValue);
        metaData.put((short) -501, focalValue);
        metaData.put((short) -511, faceSource.get());
        metaData.put((short) -510, rectSource.get());
        metaData.put((short) -509, cameraId);
        metaData.put((short) -508, deviceInfo);
        metaData.put((short) -507, sensitivitySource.get());
        metaData.put((short) -506, apertureSource.get());
        // Front-facing cameras take exposure from a separate supplier; every other facing uses the
        // general exposure supplier.
        Integer exposure = (deviceInfo.getFacing() == CameraControl.CameraFacing.FRONT)
                ? frontExposureSource.get() : exposureSource.get();
        metaData.put((short) -505, exposure);
        metaData.put((short) -503, flashSource.get());

        metaData.put((short) -500, luxSource.get());
        metaData.put((short) -502, isoSource.get());
        imageProcessor.startSession(metaData);
    }


    @Override
    protected void onConverged() {

        Log2.info(log, "onAEConverged");
        // faceCount takes the maximum value; -1 means the metadata has not arrived. In that case
        // the capture aborts with a RuntimeException, but focalValue has already been updated.
        faceCount = maxValueSource.get();
        focalValue = focalSource.get();
        if(faceCount == -1) {
            throw new RuntimeException("Metadata not ready");
        }
        targetPercent = percentSource.get();
        // The float divisor keeps the fraction until the cast truncates it: 7 at 50 percent gives
        // 3.5, stored as 3; 80 at 75 percent gives 60. The product faceCount * targetPercent is
        // still computed in int arithmetic first.
        scaledValue = (int) (faceCount * targetPercent / 100f);
    }
}
