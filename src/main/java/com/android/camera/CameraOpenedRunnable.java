/*
 * Scheduled from CameraStateCallback.attachTo, this builds a fresh focus controller for a newly
 * opened camera. It first aborts if the module is paused or if the module's stored open timestamp
 * no longer matches the one this attempt was created with, which drops work left over from a stale
 * open. The focus work runs while the camera open/close lock is held. A FocusSetupRunnable on the
 * AsyncTasks executor finishes the focus reset.
 */
package com.android.camera;

import android.view.View;

import com.hmdglobal.app.camera.R;

import logging.Log2;

import trace.TraceSession;

import java.util.concurrent.TimeUnit;

import camera.focus.FocusController;

import camera.focus.ResetTrigger;

import app.camera.util.AsyncTasks;

import app.camera3.FeatureFlags;

class CameraOpenedRunnable implements Runnable {
    final CameraStateCallback stateCallback;

    CameraOpenedRunnable(final CameraStateCallback stateCallback) {
        this.stateCallback = stateCallback;
    }

    @Override
    public void run() {
        Log2.info(CaptureModule.getLogger(this.stateCallback.module), "onCameraOpened-Runnable-run E");
        synchronized (this.stateCallback.module.paused) {
            if (this.stateCallback.module.paused.get()) {
                Log2.info(CaptureModule.getLogger(this.stateCallback.module), "onCameraOpened-Runnable-run X: module paused, aborting.");
                return;
            }
        }
        // Any change to the stored timestamp, for example SetupFailedRunnable setting it to 0,
        // marks this run as stale.
        long storedTimestamp;
        synchronized (CaptureModule.getOpenCameraTimeStamp(this.stateCallback.module)) {
            storedTimestamp = CaptureModule.getOpenCameraTimeStamp(this.stateCallback.module).get();
        }
        if (this.stateCallback.openTimestamp != storedTimestamp) {
            Log2.info(CaptureModule.getLogger(this.stateCallback.module), "onCameraOpened-Runnable-run X: openCameraTimeStamp changed, aborting.");
            return;
        }
        final TraceSession trace = CaptureModule.getHandlerFactory(this.stateCallback.module).newSession(String.format("%s.onCameraOpened()", new Object[]{CaptureModule.getLogger(this.stateCallback.module)})).start();
        try {
            // Waits at most 2500 ms for the lock. A timeout or an interrupt becomes a
            // RuntimeException, so the runnable fails rather than touching the camera without the
            // lock.
            if (!CaptureModule.getCameraOpenCloseLock(this.stateCallback.module).tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to acquire camera-open lock.");
            }
        } catch (InterruptedException ex) {
            throw new RuntimeException("Interrupted while waiting to acquire camera-open lock.", ex);
        }
        trace.mark("mCameraOpenCloseLock.acquire()");
        // Pause is checked again because the module may have paused while this thread was blocked
        // on the lock, and the lock just taken must be released before returning.
        synchronized (this.stateCallback.module.paused) {
            if (this.stateCallback.module.paused.get()) {
                CaptureModule.getCameraOpenCloseLock(this.stateCallback.module).release();
                Log2.info(CaptureModule.getLogger(this.stateCallback.module), "onCameraOpened-Runnable-run X: module already paused. stop here.");
                trace.end("module already paused. stop here.");
                return;
            }
        }
        try {
            // A null camera means it was closed in the meantime, so only a trace mark is written;
            // the finally block still releases the lock.
            if (this.stateCallback.module.cameraControl != null) {
                this.stateCallback.module.cameraContext.getCameraAppUI().getFocusRing().resetFocus();
                // Any previous controller is cleared and detached from the shared focus ring
                // before the new one is created on it.
                if (this.stateCallback.module.focusController != null) {
                    this.stateCallback.module.focusController.clearFocusIndicator2();
                    this.stateCallback.module.focusController.onDetach();
                    this.stateCallback.module.focusController = null;
                }
                this.stateCallback.module.focusController = new FocusController(this.stateCallback.module.cameraContext.getCameraAppUI().getFocusRing(), new ResetTrigger(this.stateCallback.module.cameraContext.getSoundPlayer(), R.raw.material_camera_focus), this.stateCallback.module.cameraConfig, this.stateCallback.module.scheduler);
                // Exposure adjustment is enabled only when the module reports flash support.
                this.stateCallback.module.focusController.setExposureAdjust(this.stateCallback.module.isFlashSupported());
                this.stateCallback.module.focusController.setFocusRingVisibility(View.VISIBLE);
                // FocusSetupRunnable rechecks pause itself because it may run after this lock has
                // been released.
                AsyncTasks.execute(new FocusSetupRunnable(this));
                // When this feature flag is on, the new focus controller is also registered as the
                // camera's zoom listener.
                if (FeatureFlags.getInstance().isEnabled("com.hmdglobal.feature.camera.USE_FOCUS_DISTANCE_FEATURE")) {
                    this.stateCallback.module.cameraControl.setZoomListener(this.stateCallback.module.focusController);
                }
            } else {
                trace.mark("camera already closed. stop here.");
            }
        }
        finally {
            CaptureModule.getCameraOpenCloseLock(this.stateCallback.module).release();
            trace.end("mCameraOpenCloseLock.release()");
        }
        Log2.info(CaptureModule.getLogger(this.stateCallback.module), "onCameraOpened-Runnable-run X");
    }
}
