/*
 * Runs on the facade executor as the last step of startRecording. If the burst is still running,
 * it updates the recording UI and time, starts the limit timer and captures a preview bitmap for
 * the later thumbnail, mirrored for the front camera.
 */
package app.burst;

import app.camera.util.MirrorUtil;
import app.camera2.CameraControl;

// A task to update record UI
class StartRecordingTask implements Runnable {

    StartRecordingTask(BurstRecordingCallback burstRecordingCallback) {
        callback = burstRecordingCallback;
    }

    final BurstRecordingCallback callback;

    @Override
    public void run() {
        if (!callback.facade.isRunning()) {
            return;
        }

        callback.facade.uiController.onFrameReady(callback.dialogState.getOrientation(), false);
        callback.facade.updateRecordingTime();
        callback.facade.scheduleStopTimer();

        callback.facade.lastFrame = callback.facade.camera.getCameraAppUI().getPreviewBitmap();
        // Front camera frames are mirrored.
        if (callback.facing == CameraControl.CameraFacing.FRONT) {
            callback.facade.lastFrame = MirrorUtil.mirrorBitmap(callback.facade.lastFrame, callback.dialogState.getOrientation());
        }
    }
}
