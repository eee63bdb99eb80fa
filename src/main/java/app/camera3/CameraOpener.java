package app.camera3;

import android.os.Handler;

import com.android.camera.FatalErrorHandler;

import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.capture.SensorInfo;
import async.Scheduler;
import camera.burst.CaptureCallbacksHolder;
import camera.util.CameraId;
import state.CameraState;

/**
 * Opens the camera devices for the modules and keeps the active one between modules, so that a
 * module switch may reuse it; retries a failed open until stopped.
 */
public interface CameraOpener {

    /** Opens one camera; the listener hears it opened, closed or failed. */
    void open(CameraId cameraId, OneCameraCaptureSetting setting, Handler handler, Scheduler scheduler,
              SensorInfo sensorInfo, CaptureCallbacksHolder callbacks, CameraControl.StateListener listener,
              FatalErrorHandler errorHandler);

    /** Opens the camera of each slot together (dual sight). */
    void open(CameraState[] cameraStates, Handler handler, Scheduler scheduler, CaptureCallbacksHolder callbacks,
              FatalErrorHandler errorHandler);

    /** The camera open now, or null. */
    CameraControl getActiveCamera();

    /** Hands over a camera to be closed once the next open no longer reuses it. */
    void setPendingToCloseCamera(CameraControl camera);

    void stopRetry();

    /** Ends the retry window of the last open. */
    void closeRetryLifetime();

    /** Whether the active device is to be closed once rather than reused. */
    boolean isCloseActiveCameraDeviceOnceRequired();

    void closeActiveCameraDevice();

    /** Reads the camera list again (after a camera became available). */
    void refresh();
}
