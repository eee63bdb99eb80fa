package com.android.camera;

import logging.Log2;

class OpenAsyncRunnable implements Runnable {
    final CameraStateCallback this$0;

    OpenAsyncRunnable(final CameraStateCallback this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        // Each step is null-guarded because a callback may be built without a handler, a preview
        // controller or capture callbacks.
        Log2.info(CaptureModule.getLogger(this.this$0.this$0), "openAsync E");
        if (this.this$0.handler != null) {
            // quitSafely delivers the messages that are already due and drops the delayed ones,
            // then the looper stops.
            this.this$0.handler.getLooper().quitSafely();
        }
        if (this.this$0.previewSurfaceController != null) {
            Log2.info(CaptureModule.getLogger(this.this$0.this$0), "openAsync: previewProvider.close E");
            this.this$0.previewSurfaceController.close();
            Log2.info(CaptureModule.getLogger(this.this$0.this$0), "openAsync: previewProvider.close X");
        }
        if (this.this$0.captureCallbacks != null) {
            Log2.info(CaptureModule.getLogger(this.this$0.this$0), "openAsync: burstController.release E");
            this.this$0.captureCallbacks.cancel();
            Log2.info(CaptureModule.getLogger(this.this$0.this$0), "openAsync: burstController.release X");
        }
        Log2.info(CaptureModule.getLogger(this.this$0.this$0), "openAsync X");
    }
}
