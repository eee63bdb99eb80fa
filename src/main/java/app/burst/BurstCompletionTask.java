/*
 * Finishes a burst on the scheduler once the recorder has stopped. It moves the state from
 * STOPPING to IDLE, sets the grabbed preview frame as the thumbnail only on success, and then ends
 * the lifecycle and UI controllers.
 */
package app.burst;

import android.graphics.Bitmap;

class BurstCompletionTask implements Runnable {
    final BurstRecorder burst;
    final boolean success;
    final Bitmap frame;
    BurstCompletionTask(BurstRecorder burstRecorder, boolean success, Bitmap bitmap){
        this.burst = burstRecorder;
        this.success = success;
        this.frame = bitmap;

    }
    @Override
    public void run() {
        burst.facade.getState().compareAndSet(BurstPreviewFacade.RecordState.STOPPING, BurstPreviewFacade.RecordState.IDLE);
        if (success) {
            burst.cameraSession.setThumbnail(frame, burst.dialogState.getOrientation());
        }
        burst.facade.releaseControllers();
    }
}
