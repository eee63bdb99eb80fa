/*
 * onStart stamps the wall-clock start time, and every later callback goes through log(), which
 * prints the callback's name with the milliseconds elapsed since that stamp. A new onStart simply
 * moves the stamp.
 */
package capture;

import app.camera.CameraActivity2;
import logging.Log2;

/**
 * Follows one capture session from its start to its save and logs each step with the time since
 * the session started.
 */
public class CaptureListener implements CameraActivity2.SessionStateCallback {
    private static final Log2.LogTag TAG = new Log2.LogTag("CaptureListener");
    /**
     * Zero until the first onStart, so a callback that arrives before it logs the milliseconds
     * since the epoch instead of since a start.
     */
    private long startTimeMs;

    private void log(String state) {
        Log2.i(TAG, state + ": " + (System.currentTimeMillis() - startTimeMs) + " ms after start");
    }

    @Override
    public void onStart() {
        startTimeMs = System.currentTimeMillis();
        Log2.i(TAG, "onStart");
    }

    @Override
    public void onFirstProgress() {
        log("onFirstProgress");
    }

    @Override
    public void onThumbnailUpdated() {
        log("onThumbnailUpdated");
    }

    @Override
    public void onThumbnailSet() {
        log("onThumbnailSet");
    }

    @Override
    public void onSaveStart() {
        log("onSaveStart");
    }

    @Override
    public void onSaved() {
        log("onSaved");
    }

    @Override
    public void onSaveFailed() {
        log("onSaveFailed");
    }

    @Override
    public void onCancel() {
        log("onCancel");
    }
}
