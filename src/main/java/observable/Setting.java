package observable;

import java.util.concurrent.Executor;

import common.Releasable;
import supplier.ValueSupplier;

/**
 * A value that can be read at any time and whose changes can be listened to.
 */
public interface Setting<T> extends ValueSupplier<T> {
    /**
     * Runs the listener on the executor after each change of the value, until the returned
     * handle is closed.
     */
    Releasable addListener(Runnable listener, Executor executor);
}
