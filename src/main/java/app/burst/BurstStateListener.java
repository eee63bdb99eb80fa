/*
 * Receives an effect-creation callback and posts the created flag to the recorder's scheduler as a
 * StateChangeTask instead of handling it inline.
 */
package app.burst;

class BurstStateListener implements OzoManager.EffectCallback {
    final VideoBurstRecorder burstRecorder;

    BurstStateListener(VideoBurstRecorder burstRecorder) {
        this.burstRecorder = burstRecorder;
    }

    @Override
    public void onCreated(boolean created) {
        burstRecorder.videoRecorder.executor.execute(new StateChangeTask(this, created));
    }
}
