/*
 * Tears down a burst after a recorder failure and runs at most once per recording, since
 * onBurstError guards on the finished flag. It stops a still-running burst and restores the
 * preview, closes the recorder's disposables and releases the MediaRecorder, returns the state to
 * IDLE, reports error -1 and drops the stored frame.
 */
package app.burst;

class BurstErrorCleanupTask implements Runnable {
    final BurstRecorder recorder;
    BurstErrorCleanupTask(BurstRecorder burstRecorder){
        this.recorder = burstRecorder;
    }
    @Override
    public void run() {
        if (recorder.facade.isRunning()) {
            if (recorder.previewRenderer != null) {
                recorder.previewRenderer.startPreview();
            }
            recorder.facade.stopBurst();
        }

        recorder.resources.close();
        recorder.releaseRecorder();
        // The stopBurst call above has moved RUNNING to STOPPING, so this completes the move to
        // IDLE; any other state is left as it is.
        recorder.facade.getState().compareAndSet(
                BurstPreviewFacade.RecordState.STOPPING, BurstPreviewFacade.RecordState.IDLE);
        recorder.facade.releaseControllers();
        recorder.videoListener.onError(-1);
        recorder.facade.setLastFrame(null);
    }
}
