package util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import logging.Log2;

/**
 * The app's executor worker threads ("pool-" and AsyncTasks threads). A worker found running with
 * the very same stack as at the previous check is taken as hung, and is interrupted so that its job
 * gives up before a new capture queues more work.
 */
public class BackgroundThreads {
    private static final Log2.LogTag logTag = new Log2.LogTag("BgThreads");
    private static final BackgroundThreads INSTANCE = new BackgroundThreads();

    private final Map<Thread, StackTraceElement[]> lastStacks = new HashMap<>();

    public static BackgroundThreads getInstance() {
        return INSTANCE;
    }

    public synchronized void cancelAbnormalThreads() {
        Map<Thread, StackTraceElement[]> stacks = new HashMap<>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            String name = thread.getName();
            if (thread.getState() != Thread.State.RUNNABLE
                    || !(name.startsWith("pool-") || name.equals("AsyncTasks"))) {
                continue;
            }
            if (Arrays.equals(entry.getValue(), lastStacks.get(thread))) {
                Log2.warn(logTag, "cancel hung thread " + name);
                thread.interrupt();
            } else {
                stacks.put(thread, entry.getValue());
            }
        }
        lastStacks.clear();
        lastStacks.putAll(stacks);
    }
}
