/*
 * Runnable run on the UI thread that refreshes the night view's tick while holding the module's
 * destroyed lock, and skips the refresh once the view is released.
 */
package com.android.camera;

class NightUiRefreshTask implements Runnable {
    final NightCaptureModule owner;

    NightUiRefreshTask(NightCaptureModule owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (owner.destroyed) {
            if (NightCaptureModule.nightViewOf(owner) != null) {
                NightCaptureModule.nightViewOf(owner).refreshTick();
            }
        }
    }
}
