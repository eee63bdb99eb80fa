/*
 * Adapts a BurstListener to the CameraPipeline interface by holding it and returning it unchanged
 * from getRequest.
 */
package app.burst;

import app.capture.BurstListener;
import camera.burst.CameraPipeline;

public class BurstRequest implements CameraPipeline {
    private final BurstListener wrapped;

    public BurstRequest(BurstListener wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public BurstListener getRequest() {
        return wrapped;
    }
}
