package com.android.camera;

import logging.Log2;

import common.Releasable;

class CameraCloseCallback implements Releasable {
    final CameraStateCallback this$0;

    CameraCloseCallback(final CameraStateCallback this$0) {
        this.this$0 = this$0;
    }

    /**
     * This is installed as the camera's error callback in attachTo. Closing starts the background
     * release of the handler looper, preview controller and capture callbacks.
     */
    @Override
    public void close() {
        Log2.debug(CaptureModule.getLogger(this.this$0.this$0), "mCamera close, openCameraTimeStamp: " + this.this$0.openTimestamp);
        CameraStateCallback.restartAfterClose(this.this$0);
    }
}
