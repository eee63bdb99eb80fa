package app.capture;

import camera.burst.BurstController;

/**
 * Receives one burst: startRecording when the burst controller starts it, onBurstCompleted when it
 * has ended.
 */
public interface BurstListener {
    void startRecording();

    void onBurstCompleted(BurstController.ErrorCode errorCode);
}
