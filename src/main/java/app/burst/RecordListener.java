/*
 * Adds callbacks to BurstEventListener for pause state, the burst's starting and stopping phases,
 * and frame readiness.
 */
package app.burst;

import app.capture.BurstEventListener;

public interface RecordListener extends BurstEventListener {
    void onRecordPaused(boolean paused);

    void onBurstStarting();

    void onPauseRequested(boolean paused);

    void onFrameReady(int imageOrientation, boolean hasClosable);

    void onBurstStopped();

    void onBurstStopping();
}
