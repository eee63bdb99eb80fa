package async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs tasks on the main thread, one after another in the order they were given.
 */
public final class Scheduler implements Executor {
    private static Scheduler instance;

    private final Handler handler;

    private Scheduler(Handler handler) {
        this.handler = handler;
    }

    public static Scheduler create() {
        return new Scheduler(new Handler(Looper.getMainLooper()));
    }

    public static synchronized Scheduler getInstance() {
        if (instance == null) {
            instance = create();
        }
        return instance;
    }

    /**
     * Throws IllegalStateException unless called on the main thread.
     */
    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread");
        }
    }

    @Override
    public void execute(Runnable task) {
        handler.post(task);
    }
}
