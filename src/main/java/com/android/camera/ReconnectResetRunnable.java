package com.android.camera;

import logging.Log2;

class ReconnectResetRunnable implements Runnable {
    final CameraAccessPriorityRunnable this$0;

    ReconnectResetRunnable(final CameraAccessPriorityRunnable this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        // The reconnect flag is cleared under its own monitor, the same one onStarted and
        // onStopped use, and this happens before the camera state is reset.
        synchronized (CaptureModule.getTryReconnectFlag(this.this$0.this$1.this$0.this$0)) {
            CaptureModule.getTryReconnectFlag(this.this$0.this$1.this$0.this$0).set(false);
            Log2.info(CaptureModule.getLogger(this.this$0.this$1.this$0.this$0), "set mTryReconnectCamera to false");
        }
        CaptureModule.resetCameraState(this.this$0.this$1.this$0.this$0);
    }
}
