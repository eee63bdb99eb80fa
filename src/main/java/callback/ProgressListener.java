package callback;

/**
 * Progress of a recording engine: first frame, recorded duration, remaining file size and the
 * duration and size limits.
 */
public interface ProgressListener {
    void onFirstFrameArrived();

    void updateDuration(long durationMillis);

    void onMaxDurationReached();

    /** Bytes left before the file size limit. */
    void updateFileSize(long fileSize);

    void onMaxFileSizeReached();
}
