/*
 * Runs on the scheduler after the recorder starts. If the burst is still RUNNING, it tells the UI
 * the orientation and whether the audio effect is attached, starts the elapsed-time updates, and
 * stores the current preview bitmap as the later thumbnail, mirrored when the front camera is in
 * use.
 */
package app.burst;

import app.camera2.CameraControl;
import app.camera.util.MirrorUtil;

class PostStartTask implements Runnable {
    final BurstRecorder burst;
    PostStartTask(BurstRecorder burstRecorder){
        this.burst = burstRecorder;
    }
    @Override
    public void run() {
        if (!burst.facade.isRunning()) {
            return;
        }
        burst.facade.getUiController().onFrameReady(burst.dialogState.getOrientation(),
                burst.ozoCloseable != null);
        burst.facade.runScheduledUpdate();
        (burst.facade).setLastFrame(burst.facade.getCameraProvider().getCameraAppUI().getPreviewBitmap());
        if (burst.facing == CameraControl.CameraFacing.FRONT) {
            burst.facade.setLastFrame(
                    MirrorUtil.mirrorBitmap(burst.facade.getLastFrame(),
                            burst.dialogState.getOrientation()));
        }
    }
}
