package app.setting;

import java.util.concurrent.Executor;

import common.Releasable;
import observable.Setting;

/**
 * A setting that passes reads and listeners to the setting it is built on, typically a
 * setting mapped from another one.
 */
public class MappedValueSource<T> implements Setting<T> {
    private final Setting<T> source;

    public MappedValueSource(Setting<T> source) {
        this.source = source;
    }

    @Override
    public T get() {
        return source.get();
    }

    @Override
    public Releasable addListener(Runnable listener, Executor executor) {
        return source.addListener(listener, executor);
    }
}
