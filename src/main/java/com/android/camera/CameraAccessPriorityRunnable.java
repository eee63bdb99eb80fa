package com.android.camera;

import logging.Log2;

import async.Scheduler;

class CameraAccessPriorityRunnable implements Runnable {
    final DisconnectReconnectRunnable this$1;

    CameraAccessPriorityRunnable(final DisconnectReconnectRunnable this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void run() {
        // If the module is paused, the reset is skipped and the reconnect flag set by onStarted
        // stays true.
        synchronized (this.this$1.this$0.this$0.paused) {
            if (this.this$1.this$0.this$0.paused.get()) {
                return;
            }
        }
        Log2.info(CaptureModule.getLogger(this.this$1.this$0.this$0), "Runnable callback from addOneShotCameraAccessPrioritiesChangedListener E");
        final Scheduler taskExecutor = this.this$1.this$0.this$0.scheduler;
        // With no task executor, the reconnect reset is dropped without any log.
        if (taskExecutor != null) {
            taskExecutor.execute(new ReconnectResetRunnable(this));
        }
        Log2.info(CaptureModule.getLogger(this.this$1.this$0.this$0), "Runnable callback from addOneShotCameraAccessPrioritiesChangedListener X");
    }
}
