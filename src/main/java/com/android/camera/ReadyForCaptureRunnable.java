/*
 * Finishes bringing the camera up once preview is ready. It reports preview start and readiness to
 * the module, sets up zoom, and registers the module as the camera's listener for toggles,
 * readiness, capture state and focus state, plus settings and switches depending on flags. Like
 * CameraOpenedRunnable, it first aborts when the module is paused or when the stored open
 * timestamp differs from this attempt's. It then works while holding the open/close lock, waiting
 * at most 2500 ms to get it.
 */
package com.android.camera;

import logging.Log2;

import trace.TraceSession;

import java.util.concurrent.TimeUnit;

import app.camera3.FeatureFlags;

class ReadyForCaptureRunnable implements Runnable {
    final PreviewCallback previewCallback;

    ReadyForCaptureRunnable(final PreviewCallback previewCallback) {
        this.previewCallback = previewCallback;
    }

    @Override
    public void run() {
        Log2.info(CaptureModule.getLogger(this.previewCallback.stateCallback.module), "onReadyForCapture-Runnable-run E");
        synchronized (this.previewCallback.stateCallback.module.paused) {
            if (this.previewCallback.stateCallback.module.paused.get()) {
                Log2.debug(CaptureModule.getLogger(this.previewCallback.stateCallback.module), "onReadyForCapture-Runnable-run X: module paused, aborting.");
                return;
            }
        }
        // A stored timestamp that differs from this attempt's, such as 0 after
        // SetupFailedRunnable, means this preview belongs to an abandoned open.
        long storedTimestamp;
        synchronized (CaptureModule.getOpenCameraTimeStamp(this.previewCallback.stateCallback.module)) {
            storedTimestamp = CaptureModule.getOpenCameraTimeStamp(this.previewCallback.stateCallback.module).get();
        }
        if (this.previewCallback.stateCallback.openTimestamp != storedTimestamp) {
            Log2.info(CaptureModule.getLogger(this.previewCallback.stateCallback.module), "onReadyForCapture-Runnable-run X: openCameraTimeStamp changed, aborting.");
            return;
        }
        Log2.debug(CaptureModule.getLogger(this.previewCallback.stateCallback.module), "Ready for capture.");
        final TraceSession trace = CaptureModule.getHandlerFactory(this.previewCallback.stateCallback.module).newSession(String.format("%s.onReadyForCapture()", new Object[]{CaptureModule.getLogger(this.previewCallback.stateCallback.module)})).start();
        try {
            // A timeout or interrupt becomes a RuntimeException before the lock is held, so no
            // release is attempted on that path.
            if (!CaptureModule.getCameraOpenCloseLock(this.previewCallback.stateCallback.module).tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to acquire camera-open lock.");
            }
        } catch (InterruptedException ex) {
            throw new RuntimeException("Interrupted while waiting to acquire camera-open lock.", ex);
        }
        trace.mark("mCameraOpenCloseLock.acquire()");
        // The finally block releases the lock whether setup completes, throws, or finds the camera
        // already closed.
        try {
            // A null camera means it was closed while this thread waited, so only a trace mark is
            // written.
            if (this.previewCallback.stateCallback.module.cameraControl != null) {
                // onPreviewStarted and onReady(true) both run before any listener is registered on
                // the camera.
                this.previewCallback.stateCallback.module.onPreviewStarted();
                this.previewCallback.stateCallback.module.onReady(true);
                this.previewCallback.stateCallback.module.cameraControl.setToggleListener(this.previewCallback.stateCallback.module);
                this.previewCallback.stateCallback.module.cameraControl.setReadyListener(this.previewCallback.stateCallback.module);
                this.previewCallback.stateCallback.module.cameraControl.setCaptureStateListener(this.previewCallback.stateCallback.module);
                // The settings listener is registered only when the IQ debug flag is on.
                if (FeatureFlags.getInstance().getBoolean("com.hmdglobal.camera.ENABLE_IQ_DEBUG")) {
                    this.previewCallback.stateCallback.module.cameraControl.setSettingsListener(this.previewCallback.stateCallback.module);
                }
                // Zoom is set up from the camera's current zoom and the stored zoomValue before
                // the zoom manager is marked camera-ready.
                this.previewCallback.stateCallback.module.cameraContext.getZoomManager().setupZoom(this.previewCallback.stateCallback.module.getZoomState(), this.previewCallback.stateCallback.module.cameraControl.getZoom(), this.previewCallback.stateCallback.module.zoomValue, CaptureModule.getZoomListener(this.previewCallback.stateCallback.module));
                this.previewCallback.stateCallback.module.cameraContext.getZoomManager().setCameraReady(true);
                // More settings are enabled in the UI only at this point.
                this.previewCallback.stateCallback.module.cameraContext.getCameraAppUI().setMoreSettingsEnabled(true);
                this.previewCallback.stateCallback.module.cameraControl.setFocusStateListener(this.previewCallback.stateCallback.module);
                // The switch listener is not registered while flash mode is on.
                if (!this.previewCallback.stateCallback.module.isFlashModeOn()) {
                    this.previewCallback.stateCallback.module.cameraControl.setSwitchListener(this.previewCallback.stateCallback.module);
                }
            } else {
                trace.mark("camera already closed. stop here.");
            }
        }
        finally {
            CaptureModule.getCameraOpenCloseLock(this.previewCallback.stateCallback.module).release();
            trace.end("mCameraOpenCloseLock.release()");
        }
        Log2.info(CaptureModule.getLogger(this.previewCallback.stateCallback.module), "onReadyForCapture-Runnable-run X");
    }
}
