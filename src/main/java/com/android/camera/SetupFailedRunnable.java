/*
 * Runs on the module scheduler after PreviewCallback.attach reports a preview setup failure. It
 * does nothing if the module is paused or if the failed camera is no longer the module's current
 * one. Otherwise it sets the stored open timestamp to 0 and calls handleSetupFailed. The zeroed
 * timestamp makes pending opened and ready runnables whose own timestamp is nonzero fail their
 * check, and it keeps onStarting from reporting an open failure.
 */
package com.android.camera;

import logging.Log2;

import app.camera2.CameraControl;

class SetupFailedRunnable implements Runnable {
    final CameraControl cameraControl;
    final PreviewCallback previewCallback;

    SetupFailedRunnable(final PreviewCallback previewCallback, final CameraControl cameraControl) {
        this.previewCallback = previewCallback;
        this.cameraControl = cameraControl;
    }

    @Override
    public void run() {
        synchronized (this.previewCallback.stateCallback.module.paused) {
            if (this.previewCallback.stateCallback.module.paused.get()) {
                return;
            }
        }
        // The camera may have been replaced or cleared between PreviewCallback's check and this
        // run, so identity is checked again here.
        if (this.cameraControl != this.previewCallback.stateCallback.module.cameraControl) {
            Log2.warn(CaptureModule.getLogger(this.previewCallback.stateCallback.module), "Setup Failed camera is closed already (from main thread).");
            return;
        }
        synchronized (CaptureModule.getOpenCameraTimeStamp(this.previewCallback.stateCallback.module)) {
            CaptureModule.getOpenCameraTimeStamp(this.previewCallback.stateCallback.module).set(0L);
            Log2.info(CaptureModule.getLogger(this.previewCallback.stateCallback.module), "set openCameraTimeStamp to 0.");
        }
        CaptureModule.handleSetupFailed(this.previewCallback.stateCallback.module, true);
    }
}
