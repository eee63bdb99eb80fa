package animation;

/**
 * Host side of the focus rings.
 */
public interface FocusRingHost {

    /**
     * Clock of the ring animations, in the same milliseconds as the times handed to draw.
     */
    interface RingShape {
        long getTime();
    }
}
