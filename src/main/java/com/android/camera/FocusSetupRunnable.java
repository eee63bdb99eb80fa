/*
 * Run from CameraOpenedRunnable on the AsyncTasks executor. Unless the module is paused, it resets
 * the module's focus state and the focus trigger. The controller is null-checked because it may
 * have changed since this runnable was queued.
 */
package com.android.camera;

class FocusSetupRunnable implements Runnable {
    final CameraOpenedRunnable openedRunnable;

    FocusSetupRunnable(final CameraOpenedRunnable openedRunnable) {
        this.openedRunnable = openedRunnable;
    }

    @Override
    public void run() {
        synchronized (this.openedRunnable.stateCallback.module.paused) {
            if (this.openedRunnable.stateCallback.module.paused.get()) {
                return;
            }
        }
        this.openedRunnable.stateCallback.module.resetFocusState();
        if (this.openedRunnable.stateCallback.module.focusController != null) {
            this.openedRunnable.stateCallback.module.focusController.resetFocusTrigger();
        }
    }
}
