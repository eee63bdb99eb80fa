/*
 * Holds one value and tells listeners of every update. update() stores it in a volatile field,
 * then hands each registered listener's runnable to that listener's own executor, so a listener
 * reading get() sees at least the new value; the handle from addListener removes just that one
 * registration.
 */
package observable;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

import app.util.Provider;
import common.Releasable;

/**
 * A {@link Setting} that holds a value set through update(). Every update, also one with an
 * unchanged value, runs each registered listener on its executor.
 */
public class BooleanValueProvider<T> implements Setting<T>, Provider<T> {
    /**
     * The copy-on-write set lets update() iterate while listeners are added or removed; Listener
     * keeps identity equality, so adding the same runnable twice gives two entries and two runs
     * per update.
     */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private volatile T value;

    public BooleanValueProvider(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public void update(T value) {
        this.value = value;
        for (Listener listener : listeners) {
            listener.executor.execute(listener.runnable);
        }
    }

    @Override
    public Releasable addListener(Runnable runnable, Executor executor) {
        final Listener listener = new Listener(runnable, executor);
        listeners.add(listener);
        return new Releasable() {
            @Override
            public void close() {
                listeners.remove(listener);
            }
        };
    }

    private static final class Listener {
        final Runnable runnable;
        final Executor executor;

        Listener(Runnable runnable, Executor executor) {
            this.runnable = runnable;
            this.executor = executor;
        }
    }
}
