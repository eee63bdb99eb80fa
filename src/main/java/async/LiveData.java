package async;

import java.util.concurrent.Executor;

import app.camera.util.Callback;
import common.Releasable;
import observable.Setting;

/**
 * Lets one observer at a time follow a {@link Setting}: after each change of the setting, the
 * observer gets the value of that change on the executor. Setting a new observer replaces the old
 * one. After close, no value is delivered any more.
 */
public class LiveData<T> implements Releasable {
    private final Setting<T> source;
    private final Executor executor;
    private final Object lock = new Object();
    private Callback<T> observer;
    private Releasable registration;
    private boolean closed;

    public LiveData(Setting<T> source, Executor executor) {
        this.source = source;
        this.executor = executor;
    }

    public void setObserver(final Callback<T> callback) {
        synchronized (lock) {
            if (closed) {
                return;
            }
            clearLocked();
            observer = callback;
            // The value is read as it changes and delivered on the executor, so a change that is
            // undone before delivery (not ready, then ready again) still reaches the observer.
            registration = source.addListener(() -> {
                final T value = source.get();
                executor.execute(() -> {
                    synchronized (lock) {
                        // An observer replaced or cleared before this change was delivered gets
                        // nothing.
                        if (observer != callback) {
                            return;
                        }
                    }
                    callback.accept(value);
                });
            }, Runnable::run);
        }
    }

    public void clearObserver() {
        synchronized (lock) {
            clearLocked();
        }
    }

    private void clearLocked() {
        if (registration != null) {
            registration.close();
            registration = null;
        }
        observer = null;
    }

    @Override
    public void close() {
        synchronized (lock) {
            clearLocked();
            closed = true;
        }
    }
}
