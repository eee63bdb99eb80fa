package async;

import java.util.Objects;

import app.util.Provider;

/**
 * Passes an update on to the wrapped provider only when the value differs from the last one
 * passed on, so listeners of the provider do not run again for a repeated value. The first update
 * always passes.
 */
public class AppContainer<T> implements Provider<T> {
    private final Provider<T> provider;
    private boolean hasValue;
    private T lastValue;

    public AppContainer(Provider<T> provider) {
        this.provider = provider;
    }

    @Override
    public void update(T value) {
        synchronized (this) {
            if (hasValue && Objects.equals(lastValue, value)) {
                return;
            }
            hasValue = true;
            lastValue = value;
            provider.update(value);
        }
    }
}
