package setting;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs tasks one at a time, in the order they were given, on an underlying executor.
 */
public class SerialExecutor implements Executor {
    private final Executor executor;
    private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
    private boolean running;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable task) {
        synchronized (pending) {
            pending.add(task);
            if (running) {
                return;
            }
            running = true;
        }
        executor.execute(this::drain);
    }

    /**
     * Drops the tasks that have not started yet; a running task finishes.
     */
    public void cancelPending() {
        synchronized (pending) {
            pending.clear();
        }
    }

    private void drain() {
        while (true) {
            Runnable task;
            synchronized (pending) {
                task = pending.poll();
                if (task == null) {
                    running = false;
                    return;
                }
            }
            try {
                task.run();
            } catch (Throwable t) {
                executor.execute(this::drain);
                throw t;
            }
        }
    }
}
