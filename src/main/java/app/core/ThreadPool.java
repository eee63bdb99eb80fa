package app.core;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;

/**
 * Named handler threads: getHandler starts the thread of a name on first use, release quits it
 * once the messages already due have run.
 */
public final class ThreadPool {
    private static final HashMap<String, HandlerThread> threads = new HashMap<>();
    private static final HashMap<String, Handler> handlers = new HashMap<>();

    private ThreadPool() {
    }

    public static synchronized Handler getHandler(String name) {
        Handler handler = handlers.get(name);
        if (handler == null) {
            HandlerThread thread = new HandlerThread(name);
            thread.start();
            handler = new Handler(thread.getLooper());
            threads.put(name, thread);
            handlers.put(name, handler);
        }
        return handler;
    }

    public static synchronized void release(String name) {
        HandlerThread thread = threads.remove(name);
        handlers.remove(name);
        if (thread != null) {
            thread.quitSafely();
        }
    }
}
