package com.android.camera;

import logging.Log2;

import trace.TraceSession;

import java.util.concurrent.TimeUnit;

import app.camera3.FeatureFlags;

class ReadyForCaptureRunnable implements Runnable {
    final PreviewCallback this$1;

    ReadyForCaptureRunnable(final PreviewCallback this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void run() {
        Log2.info(CaptureModule.getLogger(this.this$1.this$0.this$0), "onReadyForCapture-Runnable-run E");
        // The same guards as the camera-opened runnable apply: pause first, then the open
        // timestamp, so work from a superseded open is dropped.
        synchronized (this.this$1.this$0.this$0.paused) {
            if (this.this$1.this$0.this$0.paused.get()) {
                Log2.debug(CaptureModule.getLogger(this.this$1.this$0.this$0), "onReadyForCapture-Runnable-run X: module paused, aborting.");
                return;
            }
        }
        long get;
        synchronized (CaptureModule.getOpenCameraTimeStamp(this.this$1.this$0.this$0)) {
            get = CaptureModule.getOpenCameraTimeStamp(this.this$1.this$0.this$0).get();
        }
        if (this.this$1.this$0.openTimestamp != get) {
            Log2.info(CaptureModule.getLogger(this.this$1.this$0.this$0), "onReadyForCapture-Runnable-run X: openCameraTimeStamp changed, aborting.");
            return;
        }
        Log2.debug(CaptureModule.getLogger(this.this$1.this$0.this$0), "Ready for capture.");
        final TraceSession start = CaptureModule.getHandlerFactory(this.this$1.this$0.this$0).newSession(String.format("%s.onReadyForCapture()", new Object[]{CaptureModule.getLogger(this.this$1.this$0.this$0)})).start();
        try {
            // The wait is bounded at 2500 ms. Failing to get the lock throws instead of wiring
            // listeners without it.
            if (!CaptureModule.getCameraOpenCloseLock(this.this$1.this$0.this$0).tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to acquire camera-open lock.");
            }
        } catch (InterruptedException ex) {
            throw new RuntimeException("Interrupted while waiting to acquire camera-open lock.", ex);
        }
        start.mark("mCameraOpenCloseLock.acquire()");
        try {
            // Null means the camera closed after this was posted. Only a trace mark is left, and
            // the lock is still released in finally.
            if (this.this$1.this$0.this$0.cameraControl != null) {
                this.this$1.this$0.this$0.onPreviewStarted();
                this.this$1.this$0.this$0.onReady(true);
                // Listeners are attached only after onPreviewStarted and onReady(true) have run
                // for this camera.
                this.this$1.this$0.this$0.cameraControl.setToggleListener(this.this$1.this$0.this$0);
                this.this$1.this$0.this$0.cameraControl.setReadyListener(this.this$1.this$0.this$0);
                this.this$1.this$0.this$0.cameraControl.setCaptureStateListener(this.this$1.this$0.this$0);
                // The settings listener is attached only when the IQ debug flag is on.
                if (FeatureFlags.getInstance().getBoolean("com.hmdglobal.camera.ENABLE_IQ_DEBUG")) {
                    this.this$1.this$0.this$0.cameraControl.setSettingsListener(this.this$1.this$0.this$0);
                }
                // Zoom is set up from the camera's current zoom and the stored zoomValue before
                // the zoom manager is marked camera-ready.
                this.this$1.this$0.this$0.cameraContext.getZoomManager().setupZoom(this.this$1.this$0.this$0.getZoomState(), this.this$1.this$0.this$0.cameraControl.getZoom(), this.this$1.this$0.this$0.zoomValue, CaptureModule.getZoomListener(this.this$1.this$0.this$0));
                this.this$1.this$0.this$0.cameraContext.getZoomManager().setCameraReady(true);
                this.this$1.this$0.this$0.cameraContext.getCameraAppUI().setMoreSettingsEnabled(true);
                this.this$1.this$0.this$0.cameraControl.setFocusStateListener(this.this$1.this$0.this$0);
                // The switch listener is not attached while flash mode is on.
                if (!this.this$1.this$0.this$0.isFlashModeOn()) {
                    this.this$1.this$0.this$0.cameraControl.setSwitchListener(this.this$1.this$0.this$0);
                }
            } else {
                start.mark("camera already closed. stop here.");
            }
        }
        finally {
            CaptureModule.getCameraOpenCloseLock(this.this$1.this$0.this$0).release();
            start.end("mCameraOpenCloseLock.release()");
        }
        Log2.info(CaptureModule.getLogger(this.this$1.this$0.this$0), "onReadyForCapture-Runnable-run X");
    }
}
