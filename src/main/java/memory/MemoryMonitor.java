package memory;

import logging.Log2;

/**
 * Watches the heap size measured after the sessions' garbage collections and warns when it comes
 * near the most the runtime will allow.
 */
public final class MemoryMonitor {
    private static final Log2.LogTag TAG = new Log2.LogTag("MemoryMonitor");

    private MemoryMonitor() {
    }

    /** Records one heap size measurement, in bytes. */
    public static void record(long heapSize) {
        long maxMemory = Runtime.getRuntime().maxMemory();
        if (heapSize > maxMemory / 4 * 3) {
            Log2.w(TAG, "heap size " + heapSize + " is over 3/4 of the maximum " + maxMemory);
        } else {
            Log2.d(TAG, "heap size " + heapSize + " of " + maxMemory);
        }
    }
}
