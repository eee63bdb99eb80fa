/*
 * Works like BurstStateListener but posts a FrameStateTask, so the effect-state flag reaches the
 * session on the scheduler.
 */
package app.burst;

class FrameStateListener implements OzoManager.EffectCallback {
    final VideoBurstRecorder burstRecorder;

    FrameStateListener(VideoBurstRecorder burstRecorder) {
        this.burstRecorder = burstRecorder;
    }

    @Override
    public void onCreated(boolean created) {
        burstRecorder.videoRecorder.executor.execute(new FrameStateTask(this, created));
    }
}
