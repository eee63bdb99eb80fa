package app.capture;

/**
 * Recording event that the record listeners receive when a paused recording resumes.
 */
public interface BurstEventListener {
    void onRecordResumed(boolean paused);
}
