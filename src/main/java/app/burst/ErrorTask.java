/*
 * Unwinds a failed burst. It restores preview and stops the burst if it is still running, then
 * closes held resources and releases either the muxer path or the MediaRecorder path. It then
 * moves state from STOPPING to IDLE, finishes the recording and reports error -1.
 */
package app.burst;

class ErrorTask implements Runnable {
    final VideoBurstRecorder burstRecorder;

    ErrorTask(VideoBurstRecorder burstRecorder) {
        this.burstRecorder = burstRecorder;
    }

    @Override
    public void run() {
        if (burstRecorder.videoRecorder.isRunning()) {
            if (burstRecorder.previewRenderer != null)
            {
                burstRecorder.previewRenderer.startPreview();
            }
            burstRecorder.videoRecorder.stopBurst();
        }
        burstRecorder.closeables.close();
        if (burstRecorder.videoRecorder.usingMediaCodec) {
            burstRecorder.videoRecorder.muxer.stopRecording();
            burstRecorder.releaseOzoCloseable();
        } else {
            burstRecorder.releaseMediaRecorder();
        }
        // Only STOPPING moves to IDLE here; stopBurst above set STOPPING when the state was
        // RUNNING.
        burstRecorder.videoRecorder.recordState.compareAndSet(VideoRecorder.RecordState.STOPPING, VideoRecorder.RecordState.IDLE);
        burstRecorder.videoRecorder.finishRecording();
        burstRecorder.videoRecordListener.onError(-1);
        burstRecorder.videoRecorder.lastFrame = null;
    }
}
