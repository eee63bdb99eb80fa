/*
 * Final step of the disconnect path started by CameraStateCallback.onStarted. It clears the
 * reconnect flag under its monitor, so later failures in onStopped report open errors again, and
 * then asks the module to reset camera state.
 */
package com.android.camera;

import logging.Log2;

class ReconnectResetRunnable implements Runnable {
    final CameraAccessPriorityRunnable priorityRunnable;

    ReconnectResetRunnable(final CameraAccessPriorityRunnable priorityRunnable) {
        this.priorityRunnable = priorityRunnable;
    }

    @Override
    public void run() {
        synchronized (CaptureModule.getTryReconnectFlag(this.priorityRunnable.disconnectRunnable.stateCallback.module)) {
            CaptureModule.getTryReconnectFlag(this.priorityRunnable.disconnectRunnable.stateCallback.module).set(false);
            Log2.info(CaptureModule.getLogger(this.priorityRunnable.disconnectRunnable.stateCallback.module), "set mTryReconnectCamera to false");
        }
        CaptureModule.resetCameraState(this.priorityRunnable.disconnectRunnable.stateCallback.module);
    }
}
