/*
 * Extends the AWB-locking night capture with face- and zoom-aware processing. Each frame request
 * first gets super-resolution settings for the current zoom ratio, then the parent's commit and
 * AWB lock. At session start the image processor receives the image size, a stride-aligned width,
 * the detected faces, crop region, camera id, device info, zoom ratio and, when available, the
 * scene value.
 */
package app.capture;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.os.Build;

import java.util.HashMap;
import java.util.List;

import app.bokeh.ImageProcessor;
import app.camera.util.AlignmentUtil;
import app.camera.util.HighResUtil;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl.SessionState;
import app.camera2.OneCameraCaptureSetting;
import app.session.CaptureRequestBuilder;
import app.session.CaptureRequestBuilder.ImageReceiver;
import app.session.CaptureSession;
import app.util.Provider;
import observable.Setting;
import supplier.ValueSupplier;
import app.surface.PipelineFactory;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class NightFaceAwbCapture extends NightAwbLockCapture {

    private final ImageSize imageSize;
    private final String cameraId;
    /**
     * Faces, crop and zoom are read on demand: onStart sends whatever they hold when the session
     * starts, and each frame request reads the zoom again.
     */
    private final Setting<Face[]> faces;
    private final ValueSupplier<Rect> cropRegion;
    private final ValueSupplier<Float> zoomRatio;

    public NightFaceAwbCapture (
            PipelineFactory pipelineFactory, ImageSize imageSize, CaptureSession session, String cameraId,
            CameraConfig cameraConfig, OneCameraCaptureSetting cameraSetting, ImageReceiver thumbnailImageReceiver,
            int templateType, int captureTemplateType, List<ImageReceiver> builders,
            boolean waitAeConvergence, boolean waitAfConvergence, boolean screenFlashOn,
            Setting<Boolean> useFakeThumbnail, Setting<Integer> afState,
            Setting<Integer> aeState,
            Setting<Face[]> facesSetting, ValueSupplier<Rect> cropRegionSupplier,
            ValueSupplier<Float> zoomRatioSupplier, Setting<Boolean> lockFocusState,
            Provider<SessionState> sessionStateProvider) {
        super(pipelineFactory, session, cameraConfig, cameraSetting, thumbnailImageReceiver, templateType,
                captureTemplateType, builders, waitAeConvergence, waitAfConvergence,
                screenFlashOn, useFakeThumbnail, afState, aeState,
                lockFocusState, sessionStateProvider);
        this.imageSize = imageSize;
        this.cameraId = cameraId;
        faces = facesSetting;
        cropRegion = cropRegionSupplier;
        zoomRatio = zoomRatioSupplier;
    }

    @Override
    protected void applyCaptureParams(CaptureRequestBuilder captureParamsSetting, int evIndex) {
        // Runs before the parent's commit and AWB lock, so those are applied after the
        // super-resolution settings.
        HighResUtil.applySuperResolution(zoomRatio.get(), deviceInfo, captureParamsSetting);
        super.applyCaptureParams(captureParamsSetting, evIndex);
    }

    @Override
    protected void onStart(ImageProcessor imageProcessor) {

        // Replaces the parent's onStart instead of calling it, so the scene entry, with the same
        // key and null check, is repeated here.
        HashMap<Short, Object> map = new HashMap<>();
        map.put((short) -255, imageSize.getWidth());
        map.put((short) -254, imageSize.getHeight());
        // Width passed through AlignmentUtil.alignUp with the device's Y stride, sent alongside
        // the plain width and height above.
        map.put((short) -253, AlignmentUtil.alignUp(imageSize.getWidth(), deviceInfo.getYStride()));
        map.put((short) -511, faces.get());
        map.put((short) -509, cropRegion.get());
        map.put((short) -252, cameraId);
        map.put((short) -510,  deviceInfo);
        map.put((short) -251, zoomRatio.get());
        if (sceneMode != null) {
            map.put((short) -753, sceneMode.get());
        }

        imageProcessor.startSession(map);
    }
}
