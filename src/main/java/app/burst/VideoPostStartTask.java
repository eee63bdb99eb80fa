/*
 * While the recorder is running, tells the UI a frame is ready, refreshes the recording time and
 * keeps the current preview bitmap as the recorder's last frame.
 */
package app.burst;

import app.camera.util.MirrorUtil;
import app.camera2.CameraControl;

class VideoPostStartTask implements Runnable {
    final VideoBurstRecorder burstRecorder;

    VideoPostStartTask(VideoBurstRecorder burstRecorder) {
        this.burstRecorder = burstRecorder;
    }

    @Override
    public void run() {
        // A run that comes after the recorder has stopped changes neither the UI nor the last
        // frame.
        if (!burstRecorder.videoRecorder.isRunning()) {
            return;
        }

        burstRecorder.videoRecorder.uiController.onFrameReady(burstRecorder.dialogState.getOrientation(), burstRecorder.ozoCloseable != null);
        burstRecorder.videoRecorder.updateRecordingTime();

        burstRecorder.videoRecorder.lastFrame = burstRecorder.videoRecorder.camera.getAppUi().getPreviewBitmap();
        // A front-camera frame is mirrored for the dialog orientation, except when the recording
        // config has location enabled.
        if (burstRecorder.facing == CameraControl.CameraFacing.FRONT && !burstRecorder.recordingConfig.isLocationEnabled()) {
            burstRecorder.videoRecorder.lastFrame = MirrorUtil.mirrorBitmap(burstRecorder.videoRecorder.lastFrame, burstRecorder.dialogState.getOrientation());
        }
    }
}
