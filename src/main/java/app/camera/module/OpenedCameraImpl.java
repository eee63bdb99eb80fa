/*
 * Wraps a CameraControl together with the id, facing, configuration, capture settings and preview
 * size it was opened with. The constructor is private, so instances exist only inside the
 * ComponentHolder that create returns. The zoom value is cached here and written through to the
 * control, and focus and preview requests are forwarded to it. close detaches the focus-state and
 * torch listeners and then closes the control.
 */
package app.camera.module;

import android.graphics.PointF;
import android.view.Surface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;

import camera.control.StreamUseCase;

import camera.util.CameraId;

import logging.Log2;

import lifecycle.ComponentHolder;

public final class OpenedCameraImpl implements OpenedCamera {
    private static final Log2.LogTag TAG = new Log2.LogTag("ResOpenedCam");

    private final CameraControl camera;
    private final CameraConfig cameraConfig;
    private final CameraId cameraId;
    private final CameraControl.CameraFacing facing;
    private final OneCameraCaptureSetting config;
    /**
     * Set from camera.getZoom() at construction and changed afterwards only by setZoom, so a zoom
     * changed directly on the control does not show up in getZoom.
     */
    private float zoom;
    /**
     * Starts false, and every getBusyFlag call returns this same instance, so all holders of this
     * camera share one flag.
     */
    private final AtomicBoolean busyFlag = new AtomicBoolean(false);
    private final ImageSize previewSize;

    private OpenedCameraImpl(CameraControl camera, CameraId cameraId, CameraControl.CameraFacing facing, CameraConfig
            cameraConfig, ImageSize previewSize, OneCameraCaptureSetting config) {
        this.camera = camera;
        this.cameraId = cameraId;
        this.facing = facing;
        this.cameraConfig = cameraConfig;
        this.previewSize = previewSize;
        this.zoom = camera.getZoom();
        this.config = config;
    }

    public static ComponentHolder<OpenedCamera> create(CameraControl camera, CameraId cameraId, CameraControl.CameraFacing facing, CameraConfig
            cameraConfig, ImageSize previewSize, OneCameraCaptureSetting config) {
        return new ComponentHolder<OpenedCamera>(new OpenedCameraImpl(camera, cameraId, facing, cameraConfig,
                previewSize, config));
    }

    public ImageSize getPreviewSize() {
        return previewSize;
    }

    public float getZoom() {
        return zoom;
    }

    public CameraControl getCamera() {
        return camera;
    }

    /**
     * The point goes to setFocusPoint unconverted, and the boolean becomes its third argument.
     */
    public void focusAt(PointF coords, boolean always) {
        camera.setFocusPoint(coords.x, coords.y, always);
    }

    public CameraControl.CameraFacing getFacing() {
        return facing;
    }

    public void close() {
        Log2.debug(TAG, "close");
        // Both listeners are cleared before the control closes, so they are detached from it
        // whether or not close succeeds.
        camera.setFocusStateListener(null);
        camera.setTorchListener(null);
        camera.close();
    }

    public void startPreview(Surface surface, CameraControl.StartListener listener) {
        // The map has one entry, PREVIEW_TEXTURE mapped to a one-element list with the given
        // surface, so each call configures the control with just this preview stream.
        HashMap surfaces = new HashMap();
        surfaces.put(StreamUseCase.PREVIEW_TEXTURE, Arrays.asList(new Surface[]{surface}));
        camera.configureSurfaces(surfaces, listener);
    }

    public void setZoom(float zoom) {
        // The cached field is updated first, so getZoom returns the requested value rather than
        // one read back from the control.
        this.zoom = zoom;
        camera.setZoom(zoom);
    }

    public AtomicBoolean getBusyFlag() {
        return busyFlag;
    }

    @Override
    public OneCameraCaptureSetting getConfig() {
        return config;
    }

    @Override
    public CameraConfig getSettings() {
        return cameraConfig;
    }
}
