/*
 * Extends ImageProcessor with one call that takes a frame, its pending capture-result future and
 * the camera role that produced it.
 */
package app.bokeh;

import app.frame.ImageFrame;
import app.frame.TotalCaptureResultInfo;
import app.camera2.CameraControl;

public interface BokehCaptureListener extends ImageProcessor {
    void addImageForRole(ImageFrame image, com.google.common.util.concurrent.ListenableFuture<TotalCaptureResultInfo> result,
                   CameraControl.CameraRole role);
}
