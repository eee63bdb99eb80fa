/*
 * Builds a capture command that adds super resolution on top of the inherited capture request.
 * When processing starts, it hands the image processor a snapshot of size, aligned stride, crop,
 * zoom, title, face and device values. The constructor forwards the camera, session, receiver,
 * exposure and ZSL arguments to ManualExposureRequest and keeps the rest for these two hooks.
 */
package app.capture;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.camera2.CameraConfig;
import app.camera2.OneCameraCaptureSetting;
import app.camera2.CameraControl.PhotoRequest;
import app.camera.util.AlignmentUtil;
import app.camera.util.HighResUtil;
import app.camera.util.ImageSize;
import app.surface.PipelineFactory;
import app.bokeh.ImageProcessor;
import app.session.CaptureRequestBuilder;
import app.session.CaptureRequestBuilder.ImageReceiver;
import app.session.CaptureSession;
import app.camera.vendor.CaptureSettingsApplier;
import app.util.Provider;
import observable.Setting;
import supplier.ValueSupplier;

/**
 * The annotation marks the class for API level 21, the level at which the camera2 classes used
 * here first appear.
 */
@TargetApi(21)
class SettingsCaptureCommand extends ManualExposureRequest {
    /**
     * Set from the Rect supplier passed as cropRegionSupplier.
     */
    private final ValueSupplier<Rect> cropRegion;
    private final Setting<Face[]> faces;
    /**
     * Source of the width and height sent at session start, and of the width that is aligned to
     * the device Y stride.
     */
    private final ImageSize params;
    /**
     * Passed to the processor unchanged, under its own key.
     */
    private final String title;
    /**
     * Set from the Float supplier passed as zoomSupplier.
     */
    private final ValueSupplier<Float> zoom;

    /**
     * Of the settings and suppliers, only faces, crop region and zoom are kept here; every other
     * argument goes only to the superclass.
     */
    public SettingsCaptureCommand(
            PipelineFactory pipelineProvider,
            ImageSize imageSize,
            CaptureSession session,
            String title,
            CameraConfig config,
            OneCameraCaptureSetting setting,
            ImageReceiver imageReceiver,
            int safeImageCount,
            int bestMatchedImageCount,
            List<ImageReceiver> imageReceivers,
            boolean isBurstCapture,
            boolean zslEnabled,
            boolean useZsl,
            Setting<Boolean> aeLock,
            Setting<Integer> aeMode,
            Setting<Integer> evSetting,
            Setting<Face[]> faces, ValueSupplier<Rect> cropRegionSupplier, ValueSupplier<Float> zoomSupplier, Setting<Boolean> fakeThumbnailSetting, Provider<app.camera2.CameraControl.SessionState> sessionStateProvider, CaptureSettingsApplier captureSettingsApplier) {
        super(config, pipelineProvider, session, imageReceiver, safeImageCount, bestMatchedImageCount, imageReceivers, isBurstCapture, zslEnabled, useZsl, aeLock, aeMode, evSetting, fakeThumbnailSetting, setting, sessionStateProvider, captureSettingsApplier);
        this.params = imageSize;
        this.title = title;
        this.faces = faces;
        this.cropRegion = cropRegionSupplier;
        this.zoom = zoomSupplier;
    }

    @Override
    protected void applyCaptureParams(CaptureRequestBuilder builder, int jpegRotation) {
        // The super-resolution step runs after the base parameters are set, so anything it writes
        // to the builder lands on top of them. The zoom supplier must return non-null, because its
        // value is unboxed with floatValue().
        super.applyCaptureParams(builder, jpegRotation);
        HighResUtil.applySuperResolution(this.zoom.get().floatValue(), this.deviceInfo, builder);
    }

    @Override
    protected void onStart(ImageProcessor bokehImageProcessor) {
        // Passes image size, aligned stride, crop region, title, zoom and faces to the processor session
        HashMap<Short, Object> bokehParams = new HashMap<>();

        // Keys are negative short literals. The cast is required because a bare int literal would
        // box to Integer, which this Short-keyed map does not accept at compile time.
        bokehParams.put((short) -255, this.params.getWidth());
        bokehParams.put((short) -254, this.params.getHeight());
        // The stride comes from the inherited deviceInfo, which is also sent below as a value of
        // its own.
        bokehParams.put((short) -253, AlignmentUtil.alignUp(this.params.getWidth(), this.deviceInfo.getYStride()));
        // Crop region, zoom and faces are read from their suppliers at this moment, so the
        // processor gets the values current at session start rather than live suppliers.
        bokehParams.put((short) -509, this.cropRegion.get());
        bokehParams.put((short) -252, this.title);
        bokehParams.put((short) -251, this.zoom.get());
        bokehParams.put((short) -511, this.faces.get());
        bokehParams.put((short) -510, this.deviceInfo);

        // A new map is built on every call, so one session's parameters are never shared with the
        // next.
        bokehImageProcessor.startSession(bokehParams);
    }
}
