/*
 * Exposes a camera that is already open as one handle that is released through close(): preview,
 * zoom and focus requests go to its CameraControl, and callers read the capture settings, facing,
 * preview size and a shared busy flag from it.
 */
package app.camera.module;

import android.graphics.PointF;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;

import common.Releasable;

public interface OpenedCamera extends Releasable {
    CameraControl getCamera();
    CameraControl.CameraFacing getFacing();
    void startPreview(Surface surface, CameraControl.StartListener listener);
    float getZoom();
    void setZoom(float zoom);
    void focusAt(PointF point, boolean focused);
    OneCameraCaptureSetting getConfig();
    CameraConfig getSettings();
    AtomicBoolean getBusyFlag();
    ImageSize getPreviewSize();
}
