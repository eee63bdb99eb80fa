/*
 * Posts each effect-creation callback to the facade's scheduler as an AudioStateTask carrying the
 * enabled flag.
 */
package app.burst;

class AudioStateListener implements OzoManager.EffectCallback {
    final BurstRecorder burst;
    AudioStateListener(BurstRecorder burstRecorder) {
        burst = burstRecorder;
    }
    @Override
    public void onCreated(boolean isEnabled) {
        burst.facade.getExecutor().execute(new AudioStateTask(this, isEnabled));
    }
}
