/*
 * Queued by CameraStateCallback.onStarted, this stops any running burst and registers a one-shot
 * CameraAccessPriorityRunnable for camera access priority changes. It then resets camera state,
 * releases capture resources and finishes disconnect recovery on the module.
 */
package com.android.camera;

import logging.Log2;

class DisconnectReconnectRunnable implements Runnable {
    final CameraStateCallback stateCallback;

    DisconnectReconnectRunnable(final CameraStateCallback stateCallback) {
        this.stateCallback = stateCallback;
    }

    @Override
    public void run() {
        if (this.stateCallback.module.isBurstRunning()) {
            Log2.error(CaptureModule.getLogger(this.stateCallback.module), "stopBurst due to onCameraDisconnected");
            this.stateCallback.module.burstController.stopBurst();
        }
        this.stateCallback.module.cameraContext.addOneShotCameraAccessPrioritiesChangedListener(new CameraAccessPriorityRunnable(this));
        this.stateCallback.module.cameraContext.resetCameraState();
        this.stateCallback.module.cameraContext.releaseCaptureResources();
        CaptureModule.finishDisconnectRecovery(this.stateCallback.module);
    }
}
