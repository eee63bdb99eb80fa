package app.burst;

/**
 * Notified when the recording text or the near-limit state changes.
 */
public interface StateListener {
    void onRecordingTextChanged(String text);

    void onNearLimitChanged(boolean nearLimit);
}
