package com.android.camera;

import logging.Log2;

import app.camera2.CameraControl;

import async.Scheduler;

class PreviewCallback implements CameraControl.StartListener {
    final CameraStateCallback this$0;

    PreviewCallback(final CameraStateCallback this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void attach(final CameraControl cameraControl) {
        Log2.debug(CaptureModule.getLogger(this.this$0.this$0), "onSetupFailed callback camera: " + cameraControl + ", current camera: " + this.this$0.this$0.cameraControl);
        if (cameraControl != this.this$0.this$0.cameraControl) {
            Log2.warn(CaptureModule.getLogger(this.this$0.this$0), "Setup Failed camera is closed already (before create runnable).");
            return;
        }
        // Failures that arrive while paused are dropped, and no recovery is scheduled.
        synchronized (this.this$0.this$0.paused) {
            if (!this.this$0.this$0.paused.get()) {
                Log2.error(CaptureModule.getLogger(this.this$0.this$0), "Could not set up preview.");
                final Scheduler taskExecutor = this.this$0.this$0.scheduler;
                if (taskExecutor != null) {
                    // Recovery is posted rather than run here. It checks the pause flag and the
                    // camera identity again on the executor thread.
                    taskExecutor.execute(new SetupFailedRunnable(this, cameraControl));
                }
            }
        }
    }

    @Override
    public void onStart() {
        Log2.debug(CaptureModule.getLogger(this.this$0.this$0), "onReadyForCapture");
        // Preview provider setup, posting the ready runnable and the buffer update all happen only
        // when the module is not paused, checked under the paused monitor.
        synchronized (this.this$0.this$0.paused) {
            if (!this.this$0.this$0.paused.get()) {
                CameraStateCallback.onPreviewReadyForCapture(this.this$0);
                final Scheduler taskExecutor = this.this$0.this$0.scheduler;
                if (taskExecutor != null) {
                    taskExecutor.execute(new ReadyForCaptureRunnable(this));
                }
                Log2.info(CaptureModule.getLogger(this.this$0.this$0), "onReadyForCapture - post Runnable done");
                CaptureModule.updatePreviewBufferSize(this.this$0.this$0);
                Log2.info(CaptureModule.getLogger(this.this$0.this$0), "onReadyForCapture - updatePreviewBufferSize");
            } else {
                Log2.debug(CaptureModule.getLogger(this.this$0.this$0), "module paused, aborting.");
            }
        }
    }
}
