/*
 * Runs as the one-shot listener that DisconnectReconnectRunnable registers for changes in camera
 * access priorities. Unless the module is paused, it queues a ReconnectResetRunnable on the module
 * scheduler, and that runnable clears the reconnect flag and resets camera state.
 */
package com.android.camera;

import logging.Log2;

import async.Scheduler;

class CameraAccessPriorityRunnable implements Runnable {
    final DisconnectReconnectRunnable disconnectRunnable;

    CameraAccessPriorityRunnable(final DisconnectReconnectRunnable disconnectRunnable) {
        this.disconnectRunnable = disconnectRunnable;
    }

    @Override
    public void run() {
        // The pause flag is read under its own monitor, as every callback in this package does,
        // and a paused module skips the reconnect entirely.
        synchronized (this.disconnectRunnable.stateCallback.module.paused) {
            if (this.disconnectRunnable.stateCallback.module.paused.get()) {
                return;
            }
        }
        Log2.info(CaptureModule.getLogger(this.disconnectRunnable.stateCallback.module), "Runnable callback from addOneShotCameraAccessPrioritiesChangedListener E");
        final Scheduler taskExecutor = this.disconnectRunnable.stateCallback.module.scheduler;
        // Without a scheduler nothing is queued, so the reconnect flag stays set.
        if (taskExecutor != null) {
            taskExecutor.execute(new ReconnectResetRunnable(this));
        }
        Log2.info(CaptureModule.getLogger(this.disconnectRunnable.stateCallback.module), "Runnable callback from addOneShotCameraAccessPrioritiesChangedListener X");
    }
}
