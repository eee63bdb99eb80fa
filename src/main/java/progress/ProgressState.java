package progress;

/** The progress_status of media still being processed, as the photos app reads it. */
public enum ProgressState {
    /** Processing with no known end: no percentage is given. */
    INDETERMINATE(1);

    private final int value;

    ProgressState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
