package events;

import android.os.SystemClock;

import logging.Log2;

/**
 * Numbered points of the camera's work (preview requested, first frame, capture submitted, ...).
 * The last one reached is the current level; each new one is logged with the time since the
 * previous level and becomes the level.
 */
public final class CameraEvents {

    /**
     * Marks a module that takes part in the mode events.
     */
    public interface ModeListener {
    }

    private static final Log2.LogTag TAG = new Log2.LogTag("CameraEvents");

    private static int level;
    private static long levelTimeMs = SystemClock.elapsedRealtime();

    private CameraEvents() {
    }

    /**
     * Sets the current level and starts timing the next event from now.
     */
    public static synchronized void setLevel(int newLevel) {
        level = newLevel;
        levelTimeMs = SystemClock.elapsedRealtime();
    }

    public static synchronized void record(int event) {
        Log2.d(TAG, "event " + level + " -> " + event + ": "
                + (SystemClock.elapsedRealtime() - levelTimeMs) + " ms");
        setLevel(event);
    }

    public static void mark(int event) {
        record(event);
    }

    public static void report(int event) {
        record(event);
    }

    public static void send(int event) {
        record(event);
    }

    public static void sendEvent(int event) {
        record(event);
    }
}
