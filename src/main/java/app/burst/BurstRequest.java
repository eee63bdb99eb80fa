package app.burst;

import app.capture.BurstListener;
import app.capture.CallbackSource;

/**
 * Carries one BurstListener to the session; getRequest returns it unchanged.
 */
public class BurstRequest implements CallbackSource {
    private final BurstListener wrapped;

    public BurstRequest(BurstListener wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public BurstListener getRequest() {
        return wrapped;
    }
}
