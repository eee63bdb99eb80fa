/*
 * Speed-setting listener registered only for manual speed; while the burst runs, it sets a 1500 ms
 * transition and then the new multiplier on the engine.
 */
package app.burst;

import logging.Log2;

// If the speed setting is changed during record, update the new speed.
class LogSpeedChangeTask implements Runnable {

    LogSpeedChangeTask(final BurstRecordingCallback callback) {
        this.callback = callback;
    }

    private final BurstRecordingCallback callback;

    @Override
    public void run() {
        Log2.info(VideoMuxerFacade.getTag(), "setVideoSpeed = " +  callback.facade.getSpeedSetting().get().getMultiplier() + ", isBurstRunning() = " + callback.facade.isRunning());
        if (callback.facade.isRunning()) {
            callback.getDirectorEngine().setTransitionDuration(1500L);
            callback.getDirectorEngine().setSpeed(callback.facade.getSpeedSetting().get().getMultiplier());
        }
    }
}
