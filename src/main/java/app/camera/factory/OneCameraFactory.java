/*
 * Declares the one step that turns an opened device proxy, its CameraConfig, the chosen capture
 * support level, a scheduler, the picture size, the capture and picture processor factories, the
 * setting and the callbacks into a CameraControl. OneCamCreator calls it once per creation,
 * passing a null picture factory on the logical path.
 */
package app.camera.factory;

import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;

import camera.capture.CaptureModeSelector.CaptureMode;

import app.camera.util.ImageSize;

import async.Scheduler;

import app.bokeh.ImageProcessor.ProcessorFactory;

import camera.burst.CaptureCallbacksHolder;

import app.frame.CameraDeviceProxy;

public interface OneCameraFactory {
    public CameraControl create(CameraDeviceProxy device,
                                CameraConfig configuration,
                                CaptureMode captureMode,
                                Scheduler scheduler,
                                ImageSize pictureSize,
                                ProcessorFactory captureSessionFactory,
                                ProcessorFactory pictureSessionFactory,
                                OneCameraCaptureSetting setting,
                                CaptureCallbacksHolder callbacks)
            throws Exception;
}
