/*
 * Hands out process-wide executors, each created on first request and then reused: one pool of
 * seven threads and nine single-thread executors. Every getter uses the same double-checked
 * locking on the class object, so concurrent first calls create at most one instance per field.
 * Tasks given to the same single-thread executor run one at a time in submission order. Tasks
 * given to different getters run alongside each other. Nothing here shuts the executors down, so
 * their threads keep running after use.
 */
package app.media;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorHolder {

    /**
     * Private so the class is reached only through its static getters.
     */
    private ExecutorHolder() {
    }

    /**
     * Volatile so a thread that sees a non-null value outside the lock also sees the fully built
     * executor; each field stays null until its getter first runs.
     */
    private volatile static ExecutorService fixedThreadPool = null;
    private volatile static ExecutorService serialExecutor1 = null;
    private volatile static ExecutorService serialExecutor2 = null;
    private volatile static ExecutorService serialExecutor3 = null;
    private volatile static ExecutorService serialExecutor4 = null;
    private volatile static Executor executor = null;
    private static volatile ExecutorService serialExecutor5 = null;
    private static volatile ExecutorService serialExecutor6 = null;
    private static volatile ExecutorService serialExecutor7 = null;
    private static volatile ExecutorService serialExecutor8 = null;

    /**
     * The first check skips the lock once the pool exists. The second check, inside the lock,
     * stops two threads that both saw null from each building a pool. Seven threads run tasks in
     * parallel, and further tasks wait in the pool's queue.
     */
    public static ExecutorService getFixedThreadPool() {
        if (fixedThreadPool == null) {
            synchronized (ExecutorHolder.class) {
                if (fixedThreadPool == null) {
                    fixedThreadPool = Executors.newFixedThreadPool(7);
                }
            }
        }
        return fixedThreadPool;
    }

    /**
     * Same pattern as the pool getter, but the single worker thread runs queued tasks strictly one
     * after another.
     */
    public static ExecutorService getSerialExecutor1() {
        if (serialExecutor1 == null) {
            synchronized (ExecutorHolder.class) {
                if (serialExecutor1 == null) {
                    serialExecutor1 = Executors.newSingleThreadExecutor();
                }
            }
        }
        return serialExecutor1;
    }

    public static ExecutorService getSerialExecutor2() {
        if (serialExecutor2 == null) {
            synchronized (ExecutorHolder.class) {
                if (serialExecutor2 == null) {
                    serialExecutor2 = Executors.newSingleThreadExecutor();
                }
            }
        }
        return serialExecutor2;
    }

    public static ExecutorService getSerialExecutor3() {
        if (serialExecutor3 == null) {
            synchronized (ExecutorHolder.class) {
                if (serialExecutor3 == null) {
                    serialExecutor3 = Executors.newSingleThreadExecutor();
                }
            }
        }
        return serialExecutor3;
    }

    public static ExecutorService getSerialExecutor4() {
        if (serialExecutor4 == null) {
            synchronized (ExecutorHolder.class) {
                if (serialExecutor4 == null) {
                    serialExecutor4 = Executors.newSingleThreadExecutor();
                }
            }
        }
        return serialExecutor4;
    }

    /**
     * Backed by a single-thread service like the serial getters, but typed as Executor, so through
     * this reference callers can only submit tasks.
     */
    public static Executor getExecutor() {
        if (executor == null) {
            synchronized (ExecutorHolder.class) {
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor();
                }
            }
        }
        return executor;
    }

    public static ExecutorService getSerialExecutor5() {
        if (serialExecutor5 == null) {
            synchronized (ExecutorHolder.class) {
                if (serialExecutor5 == null) {
                    serialExecutor5 = Executors.newSingleThreadExecutor();
                }
            }
        }
        return serialExecutor5;
    }

    public static ExecutorService getSerialExecutor6() {
        if (serialExecutor6 == null) {
            synchronized (ExecutorHolder.class) {
                if (serialExecutor6 == null) {
                    serialExecutor6 = Executors.newSingleThreadExecutor();
                }
            }
        }
        return serialExecutor6;
    }

    public static ExecutorService getSerialExecutor7() {
        if (serialExecutor7 == null) {
            synchronized (ExecutorHolder.class) {
                if (serialExecutor7 == null) {
                    serialExecutor7 = Executors.newSingleThreadExecutor();
                }
            }
        }
        return serialExecutor7;
    }

    public static ExecutorService getSerialExecutor8() {
        if (serialExecutor8 == null) {
            synchronized (ExecutorHolder.class) {
                if (serialExecutor8 == null) {
                    serialExecutor8 = Executors.newSingleThreadExecutor();
                }
            }
        }
        return serialExecutor8;
    }
}
