package animation;

/**
 * The view a focus ring draws in. A ring asks it for the next frame while its state or
 * animations advance.
 */
public interface RingHost {
    void invalidate();
}
