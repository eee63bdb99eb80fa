package com.android.camera;

import logging.Log2;

import app.camera2.CameraControl;

class SetupFailedRunnable implements Runnable {
    final CameraControl val$cameraControl;
    final PreviewCallback this$1;

    SetupFailedRunnable(final PreviewCallback this$1, final CameraControl val$cameraControl) {
        this.this$1 = this$1;
        this.val$cameraControl = val$cameraControl;
    }

    @Override
    public void run() {
        synchronized (this.this$1.this$0.this$0.paused) {
            if (this.this$1.this$0.this$0.paused.get()) {
                return;
            }
        }
        // The camera may have been replaced between the callback and this run, so its identity is
        // checked again.
        if (this.val$cameraControl != this.this$1.this$0.this$0.cameraControl) {
            Log2.warn(CaptureModule.getLogger(this.this$1.this$0.this$0), "Setup Failed camera is closed already (from main thread).");
            return;
        }
        // Storing 0 stops onStarting from showing its error. It also makes pending runnables whose
        // openTimestamp is nonzero abort.
        synchronized (CaptureModule.getOpenCameraTimeStamp(this.this$1.this$0.this$0)) {
            CaptureModule.getOpenCameraTimeStamp(this.this$1.this$0.this$0).set(0L);
            Log2.info(CaptureModule.getLogger(this.this$1.this$0.this$0), "set openCameraTimeStamp to 0.");
        }
        CaptureModule.handleSetupFailed(this.this$1.this$0.this$0, true);
    }
}
