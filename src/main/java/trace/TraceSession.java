package trace;

import android.os.Build;
import android.os.SystemClock;
import android.os.Trace;

import logging.Log2;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Times one named piece of work. start() opens it (as an async section of android.os.Trace, so
 * it may be stopped on another thread); each mark logs the time since the previous mark or
 * restart; stop() logs the whole time and closes it.
 */
public class TraceSession {
    private static final Log2.LogTag TAG = new Log2.LogTag("TraceSession");
    private static final AtomicInteger nextCookie = new AtomicInteger();

    private final int cookie = nextCookie.incrementAndGet();
    private String name;
    private long startMs;
    private long lapMs;

    TraceSession(String name) {
        this.name = name;
    }

    public TraceSession withName(String name) {
        this.name = name;
        return this;
    }

    public TraceSession start() {
        startMs = SystemClock.elapsedRealtime();
        lapMs = startMs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Trace.beginAsyncSection(name, cookie);
        }
        return this;
    }

    public void mark(String label) {
        long now = SystemClock.elapsedRealtime();
        Log2.d(TAG, name + " - " + label + ": " + (now - lapMs) + " ms");
        lapMs = now;
    }

    public void record(String label) {
        mark(label);
    }

    public void note(String label) {
        mark(label);
    }

    public void checkpoint(String label) {
        mark(label);
    }

    /**
     * Starts the next lap here without logging the one that ends.
     */
    public void restart() {
        lapMs = SystemClock.elapsedRealtime();
    }

    public void restartTimer() {
        restart();
    }

    public void resetTimer() {
        restart();
    }

    public void reset() {
        restart();
    }

    public void split() {
        restart();
    }

    public void checkpoint() {
        restart();
    }

    public void mark() {
        restart();
    }

    public void stop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Trace.endAsyncSection(name, cookie);
        }
        Log2.d(TAG, name + " done: " + (SystemClock.elapsedRealtime() - startMs) + " ms");
    }

    public void end() {
        stop();
    }

    /**
     * Marks why the work ends here, then stops.
     */
    public void end(String label) {
        mark(label);
        stop();
    }

    public void finish(String label) {
        end(label);
    }

    public void fail(String label) {
        end(label);
    }
}
