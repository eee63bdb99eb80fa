package camera.burst;

/**
 * A frame data listener that resets its capture state when the capture fails.
 */
public interface BurstErrorListener {
    void reset();
}
