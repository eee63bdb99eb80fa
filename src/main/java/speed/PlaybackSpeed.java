package speed;

/**
 * Playback speed of recorded video relative to real time: values below SPEED_1X are slow motion.
 */
public enum PlaybackSpeed {
    SPEED_HALF(0.5f),
    SPEED_1X(1.0f);

    private final float value;

    PlaybackSpeed(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
