package async;

import java.util.concurrent.Executor;

import app.camera.util.Callback;
import common.Releasable;
import observable.Setting;

/**
 * Lets one observer at a time follow a {@link Setting}: after each change of the setting, the
 * observer gets the current value on the executor. Setting a new observer replaces the old one.
 * After close, no value is delivered any more.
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
            registration = source.addListener(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        // An observer replaced or cleared before this change was delivered gets
                        // nothing.
                        if (observer != callback) {
                            return;
                        }
                    }
                    callback.accept(source.get());
                }
            }, executor);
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
