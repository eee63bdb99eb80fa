package app.capture;

/**
 * Told when the burst's result handling is paused (at the end of a burst) and resumed (when the
 * next burst starts). Recording listeners extend it.
 */
public interface BurstEventListener {
    void setPaused(boolean paused);
}
