/*
 * CameraStateCallback installs this as the camera's error callback. When closed, it logs the
 * attempt's open timestamp and calls restartAfterClose, which schedules off-thread teardown of
 * that attempt's looper, preview provider and capture callbacks.
 */
package com.android.camera;

import logging.Log2;

import common.Releasable;

class CameraCloseCallback implements Releasable {
    final CameraStateCallback stateCallback;

    CameraCloseCallback(final CameraStateCallback stateCallback) {
        this.stateCallback = stateCallback;
    }

    @Override
    public void close() {
        Log2.debug(CaptureModule.getLogger(this.stateCallback.module), "mCamera close, openCameraTimeStamp: " + this.stateCallback.openTimestamp);
        CameraStateCallback.restartAfterClose(this.stateCallback);
    }
}
