/*
 * Runs on the facade executor after the first onBurstError of a recording and tears that recording
 * down. It restores the preview and stops the burst if it is still running, closes the
 * registrations and releases the engine. It then moves the state from STOPPING to IDLE and reports
 * error -1.
 */
package app.burst;

// Called on error that we cannot recover and can only report.
class ErrorCleanupTask implements Runnable {

    ErrorCleanupTask(BurstRecordingCallback burstRecordingCallback) {
        callback = burstRecordingCallback;
    }

    final BurstRecordingCallback callback;

    @Override
    public void run() {
        if (callback.facade.isRunning()) {
            if (callback.getPreviewRenderer() != null) {
                callback.getPreviewRenderer().startPreview();
            }
            callback.facade.stopBurst();
        }
        callback.getDisposables().close();
        callback.releaseResources();
        callback.facade.recordState.compareAndSet(VideoRecorder.RecordState.STOPPING, VideoRecorder.RecordState.IDLE);
        callback.facade.finishRecording();
        callback.recordListener.onError(-1);
        // Drops the captured frame so that it is not reused as a thumbnail.
        callback.facade.lastFrame = null;
    }
}
