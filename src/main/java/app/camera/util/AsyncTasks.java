package app.camera.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs short jobs off the calling thread, on a shared pool of background threads.
 */
public class AsyncTasks {
    // Daemon threads, so that pending jobs do not keep the process alive.
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AsyncTasks");
        thread.setDaemon(true);
        return thread;
    });

    private AsyncTasks() {
    }

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
