/*
 * Completes a burst stop on the scheduler. It moves state from STOPPING to IDLE, shows the bitmap
 * as the thumbnail only when the stop succeeded, then calls finishRecording.
 */
package app.burst;

import android.graphics.Bitmap;

class StopTask implements Runnable {
    final VideoBurstRecorder burstRecorder;
    final boolean success;
    final Bitmap bitmap;

    StopTask(VideoBurstRecorder burstRecorder, boolean success, Bitmap bitmap) {
        this.burstRecorder = burstRecorder;
        this.success = success;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        burstRecorder.videoRecorder.recordState.compareAndSet(VideoRecorder.RecordState.STOPPING, VideoRecorder.RecordState.IDLE);
        if (success) {
            burstRecorder.cameraActivity.setThumbnail(bitmap, burstRecorder.dialogState.getOrientation());
        }
        // Runs even when the stop failed, so the lifecycle and the UI still see the burst end.
        burstRecorder.videoRecorder.finishRecording();
    }
}
