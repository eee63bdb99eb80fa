/*
 * Final step of a normal stop, run on the facade executor. It moves the state from STOPPING to
 * IDLE, sets the activity thumbnail from the last preview frame when saving is allowed, and then
 * reports completion through finishRecording.
 */
package app.burst;

import android.graphics.Bitmap;

// Saves the thumbnail if needed and reports the end of the recording.
class SaveThumbnailTask implements Runnable {

    SaveThumbnailTask(BurstRecordingCallback burstRecordingCallback,
                      boolean saveThumbnail,
                      Bitmap bitmap) {
        callback = burstRecordingCallback;
        this.saveThumbnail = saveThumbnail;
        this.thumbnail = bitmap;
    }

    final BurstRecordingCallback callback;
    final boolean saveThumbnail;
    final Bitmap thumbnail;

    @Override
    public void run() {
        callback.facade.recordState.compareAndSet(VideoRecorder.RecordState.STOPPING, VideoRecorder.RecordState.IDLE);
        // The frame is passed on as it is, even when StartRecordingTask never captured one.
        if (saveThumbnail) {
            callback.cameraActivity.setThumbnail(thumbnail, callback.dialogState.getOrientation());
        }

        // Report the end.
        callback.facade.finishRecording();
    }
}
