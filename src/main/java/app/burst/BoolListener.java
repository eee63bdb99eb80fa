package app.burst;

/**
 * Told whether the audio effect could be attached to the recording.
 */
public interface BoolListener {
    void onEffectStateChanged(boolean enabled);
}
