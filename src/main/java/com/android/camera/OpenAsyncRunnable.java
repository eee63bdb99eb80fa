/*
 * Runs on AsyncTask's thread pool to tear down the per-attempt resources of one
 * CameraStateCallback, each only if present. It quits the handler's looper safely, closes the
 * secondary preview, then cancels the capture callbacks. quitSafely lets messages that are already
 * due be handled before the looper stops.
 */
package com.android.camera;

import logging.Log2;

class OpenAsyncRunnable implements Runnable {
    final CameraStateCallback stateCallback;

    OpenAsyncRunnable(final CameraStateCallback stateCallback) {
        this.stateCallback = stateCallback;
    }

    @Override
    public void run() {
        Log2.info(CaptureModule.getLogger(this.stateCallback.module), "openAsync E");
        if (this.stateCallback.handler != null) {
            this.stateCallback.handler.getLooper().quitSafely();
        }
        if (this.stateCallback.previewSurfaceController != null) {
            Log2.info(CaptureModule.getLogger(this.stateCallback.module), "openAsync: previewProvider.close E");
            this.stateCallback.previewSurfaceController.close();
            Log2.info(CaptureModule.getLogger(this.stateCallback.module), "openAsync: previewProvider.close X");
        }
        if (this.stateCallback.captureCallbacks != null) {
            Log2.info(CaptureModule.getLogger(this.stateCallback.module), "openAsync: burstController.release E");
            this.stateCallback.captureCallbacks.cancel();
            Log2.info(CaptureModule.getLogger(this.stateCallback.module), "openAsync: burstController.release X");
        }
        Log2.info(CaptureModule.getLogger(this.stateCallback.module), "openAsync X");
    }
}
