package com.android.camera;

import com.hmdglobal.app.camera.R;

import logging.Log2;

import trace.TraceSession;

import java.util.concurrent.TimeUnit;

import camera.focus.FocusController;

import camera.focus.ResetTrigger;

import app.camera.util.AsyncTasks;

import app.camera3.FeatureFlags;

class CameraOpenedRunnable implements Runnable {
    final CameraStateCallback this$0;

    CameraOpenedRunnable(final CameraStateCallback this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        Log2.info(CaptureModule.getLogger(this.this$0.this$0), "onCameraOpened-Runnable-run E");
        // This is checked before any work, so a pause that happens after posting makes the
        // runnable a no-op.
        synchronized (this.this$0.this$0.paused) {
            if (this.this$0.this$0.paused.get()) {
                Log2.info(CaptureModule.getLogger(this.this$0.this$0), "onCameraOpened-Runnable-run X: module paused, aborting.");
                return;
            }
        }
        long get;
        // A stored timestamp that differs from openTimestamp means this open was superseded, or a
        // setup failure stored 0. Either way the work here is stale.
        synchronized (CaptureModule.getOpenCameraTimeStamp(this.this$0.this$0)) {
            get = CaptureModule.getOpenCameraTimeStamp(this.this$0.this$0).get();
        }
        if (this.this$0.openTimestamp != get) {
            Log2.info(CaptureModule.getLogger(this.this$0.this$0), "onCameraOpened-Runnable-run X: openCameraTimeStamp changed, aborting.");
            return;
        }
        final TraceSession start = CaptureModule.getHandlerFactory(this.this$0.this$0).newSession(String.format("%s.onCameraOpened()", new Object[]{CaptureModule.getLogger(this.this$0.this$0)})).start();
        try {
            // The wait is bounded at 2500 ms. A timeout or an interrupt becomes a
            // RuntimeException, so the focus setup never runs without the lock.
            if (!CaptureModule.getCameraOpenCloseLock(this.this$0.this$0).tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to acquire camera-open lock.");
            }
        } catch (InterruptedException ex) {
            throw new RuntimeException("Interrupted while waiting to acquire camera-open lock.", ex);
        }
        start.mark("mCameraOpenCloseLock.acquire()");
        // Pause is checked again because it may have happened while waiting for the lock. The lock
        // must be released on this early exit.
        synchronized (this.this$0.this$0.paused) {
            if (this.this$0.this$0.paused.get()) {
                CaptureModule.getCameraOpenCloseLock(this.this$0.this$0).release();
                Log2.info(CaptureModule.getLogger(this.this$0.this$0), "onCameraOpened-Runnable-run X: module already paused. stop here.");
                start.end("module already paused. stop here.");
                return;
            }
        }
        try {
            // A null cameraControl means the camera closed after this was posted. The finally
            // block still releases the lock and ends the trace.
            if (this.this$0.this$0.cameraControl != null) {
                this.this$0.this$0.cameraContext.getCameraAppUI().getFocusRing().resetFocus();
                // Any previous controller has its indicator cleared and is detached before it is
                // replaced.
                if (this.this$0.this$0.focusController != null) {
                    this.this$0.this$0.focusController.clearFocusIndicator2();
                    this.this$0.this$0.focusController.onDetach();
                    this.this$0.this$0.focusController = null;
                }
                this.this$0.this$0.focusController = new FocusController(this.this$0.this$0.cameraContext.getCameraAppUI().getFocusRing(), new ResetTrigger(this.this$0.this$0.cameraContext.getSoundPlayer(), R.raw.material_camera_focus), this.this$0.this$0.cameraConfig, this.this$0.this$0.scheduler);
                this.this$0.this$0.focusController.setExposureAdjust(this.this$0.this$0.isFlashSupported());
                this.this$0.this$0.focusController.setFocusRingVisibility(0);
                // The focus reset runs on another thread and checks the pause flag again itself.
                AsyncTasks.execute(new FocusSetupRunnable(this));
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.USE_FOCUS_DISTANCE_FEATURE")) {
                    this.this$0.this$0.cameraControl.setZoomListener(this.this$0.this$0.focusController);
                }
            } else {
                start.mark("camera already closed. stop here.");
            }
        }
        finally {
            CaptureModule.getCameraOpenCloseLock(this.this$0.this$0).release();
            start.end("mCameraOpenCloseLock.release()");
        }
        Log2.info(CaptureModule.getLogger(this.this$0.this$0), "onCameraOpened-Runnable-run X");
    }
}
