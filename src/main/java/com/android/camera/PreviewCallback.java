/*
 * Receives the outcome of configureSurfaces for one CameraStateCallback. attach handles the
 * failure case and onStart the ready case. Both do nothing while the module is paused, and both
 * hand the real work to runnables on the module scheduler.
 */
package com.android.camera;

import logging.Log2;

import app.camera2.CameraControl;

import async.Scheduler;

class PreviewCallback implements CameraControl.StartListener {
    final CameraStateCallback stateCallback;

    PreviewCallback(final CameraStateCallback stateCallback) {
        this.stateCallback = stateCallback;
    }

    @Override
    public void attach(final CameraControl cameraControl) {
        Log2.debug(CaptureModule.getLogger(this.stateCallback.module), "onSetupFailed callback camera: " + cameraControl + ", current camera: " + this.stateCallback.module.cameraControl);
        // A failure for a camera that is no longer the module's current one belongs to an earlier
        // open and is ignored.
        if (cameraControl != this.stateCallback.module.cameraControl) {
            Log2.warn(CaptureModule.getLogger(this.stateCallback.module), "Setup Failed camera is closed already (before create runnable).");
            return;
        }
        synchronized (this.stateCallback.module.paused) {
            if (!this.stateCallback.module.paused.get()) {
                Log2.error(CaptureModule.getLogger(this.stateCallback.module), "Could not set up preview.");
                final Scheduler taskExecutor = this.stateCallback.module.scheduler;
                if (taskExecutor != null) {
                    // The failed camera is passed along so SetupFailedRunnable can repeat the
                    // identity check when it runs.
                    taskExecutor.execute(new SetupFailedRunnable(this, cameraControl));
                }
            }
        }
    }

    @Override
    public void onStart() {
        Log2.debug(CaptureModule.getLogger(this.stateCallback.module), "onReadyForCapture");
        synchronized (this.stateCallback.module.paused) {
            if (!this.stateCallback.module.paused.get()) {
                // The secondary preview, if any, is configured before ReadyForCaptureRunnable is
                // queued; the buffer size update comes after queueing.
                CameraStateCallback.onPreviewReadyForCapture(this.stateCallback);
                final Scheduler taskExecutor = this.stateCallback.module.scheduler;
                if (taskExecutor != null) {
                    taskExecutor.execute(new ReadyForCaptureRunnable(this));
                }
                Log2.info(CaptureModule.getLogger(this.stateCallback.module), "onReadyForCapture - post Runnable done");
                CaptureModule.updatePreviewBufferSize(this.stateCallback.module);
                Log2.info(CaptureModule.getLogger(this.stateCallback.module), "onReadyForCapture - updatePreviewBufferSize");
            } else {
                Log2.debug(CaptureModule.getLogger(this.stateCallback.module), "module paused, aborting.");
            }
        }
    }
}
