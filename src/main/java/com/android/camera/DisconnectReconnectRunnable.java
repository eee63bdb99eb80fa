package com.android.camera;

import logging.Log2;

class DisconnectReconnectRunnable implements Runnable {
    final CameraStateCallback this$0;

    DisconnectReconnectRunnable(final CameraStateCallback this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        // A running burst is stopped before the capture resources are released below.
        if (this.this$0.this$0.isBurstRunning()) {
            Log2.error(CaptureModule.getLogger(this.this$0.this$0), "stopBurst due to onCameraDisconnected");
            this.this$0.this$0.burstController.stopBurst();
        }
        // The listener is registered first, so a priority change that happens during the refresh
        // and release below still schedules the reset.
        this.this$0.this$0.cameraContext.addOneShotCameraAccessPrioritiesChangedListener(new CameraAccessPriorityRunnable(this));
        this.this$0.this$0.cameraContext.resetCameraState();
        this.this$0.this$0.cameraContext.releaseCaptureResources();
        CaptureModule.finishDisconnectRecovery(this.this$0.this$0);
    }
}
