package async;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import common.Releasable;

/**
 * Creates handlers on new threads that end when their lifetime is closed.
 */
public class HandlerFactory {
    public Handler create(CompositeDisposable lifetime, String name) {
        return create(lifetime, name, Process.THREAD_PRIORITY_DEFAULT);
    }

    /**
     * @param priority a thread priority as in {@link Process#setThreadPriority(int)}
     */
    public Handler create(CompositeDisposable lifetime, String name, int priority) {
        final HandlerThread thread = new HandlerThread(name, priority);
        thread.start();
        lifetime.add(new Releasable() {
            @Override
            public void close() {
                thread.quitSafely();
            }
        });
        return new Handler(thread.getLooper());
    }
}
