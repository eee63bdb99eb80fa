package events;

/**
 * Restarts the timing of the {@link CameraEvents} when the user picks a mode, so the events of the
 * mode switch are timed from the pick.
 */
public final class PerformanceTracker {
    private static final PerformanceTracker instance = new PerformanceTracker();

    private PerformanceTracker() {
    }

    public static PerformanceTracker getInstance() {
        return instance;
    }

    public void reset() {
        CameraEvents.setLevel(0);
    }
}
