package camera.burst;

import app.capture.BurstListener;

/**
 * One burst request as a burst taker gets it: the listener that records the burst and hears its
 * end.
 */
public interface CameraPipeline {
    BurstListener getRequest();
}
