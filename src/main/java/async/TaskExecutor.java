package async;

import android.os.Handler;

import java.util.concurrent.Executor;

import common.Releasable;

/**
 * Runs tasks on a handler's thread until its lifetime is closed; after that, tasks are dropped.
 */
public class TaskExecutor implements Executor, Releasable {
    private final Handler handler;
    private volatile boolean closed;

    public TaskExecutor(Handler handler, CompositeDisposable lifetime) {
        this.handler = handler;
        lifetime.add(this);
    }

    @Override
    public void execute(final Runnable task) {
        if (closed) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!closed) {
                    task.run();
                }
            }
        });
    }

    @Override
    public void close() {
        closed = true;
    }
}
