package app.camera.observable;

import java.util.Objects;

import app.camera.util.Callback;

/**
 * Passes a value on to the wrapped callback only when it differs from the last one passed on, so
 * the callback is not called again for a repeated value. The first value always passes.
 */
public class ObserverWrapper<T> implements Callback<T> {
    private final Callback<T> callback;
    private boolean hasValue;
    private T lastValue;

    public ObserverWrapper(Callback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void accept(T value) {
        synchronized (this) {
            if (hasValue && Objects.equals(lastValue, value)) {
                return;
            }
            hasValue = true;
            lastValue = value;
        }
        callback.accept(value);
    }
}
