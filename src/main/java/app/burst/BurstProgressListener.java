package app.burst;

/**
 * A frame data listener that also hears how many burst images have been accepted so far.
 */
public interface BurstProgressListener {
    /** @param count the 1-based count of accepted frames */
    void onImageCountChanged(int count);
}
