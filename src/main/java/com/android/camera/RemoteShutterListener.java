package com.android.camera;

import java.lang.ref.WeakReference;

import logging.Log2;

/**
 * Knows the capture module that is resumed and ready, so that a shutter press from outside the
 * screen reaches it; the module tells it when it is ready and when it leaves.
 */
public class RemoteShutterListener {
    private static final Log2.LogTag TAG = new Log2.LogTag("RemoteShutter");
    private WeakReference<CaptureModule> readyModule = new WeakReference<>(null);

    public synchronized void onModuleReady(CaptureModule module) {
        Log2.i(TAG, "module ready: " + module);
        readyModule = new WeakReference<>(module);
    }

    public synchronized void onModuleExit() {
        Log2.i(TAG, "module exit: " + readyModule.get());
        readyModule.clear();
    }
}
