package com.android.camera;

class FocusSetupRunnable implements Runnable {
    final CameraOpenedRunnable this$1;

    FocusSetupRunnable(final CameraOpenedRunnable this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void run() {
        // This runs asynchronously, so the module may have paused since it was posted. In that
        // case nothing is reset.
        synchronized (this.this$1.this$0.this$0.paused) {
            if (this.this$1.this$0.this$0.paused.get()) {
                return;
            }
        }
        this.this$1.this$0.this$0.resetFocusState();
        // focusController is checked for null before use.
        if (this.this$1.this$0.this$0.focusController != null) {
            this.this$1.this$0.this$0.focusController.resetFocusTrigger();
        }
    }
}
