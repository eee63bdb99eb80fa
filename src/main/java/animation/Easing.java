package animation;

/**
 * Ease-out curve of the focus ring fades and animations, with the helpers to turn a time into
 * animation progress and progress into a value.
 */
public class Easing {
    private final float factor;

    /**
     * A factor of 1 gives a quadratic ease-out; higher factors slow down the end more.
     */
    public Easing(float factor) {
        this.factor = factor;
    }

    /**
     * Maps progress in [0, 1] onto the curve: fast at first, slowing towards 1.
     */
    public float interpolate(float t) {
        return (float) (1.0 - Math.pow(1.0 - t, 2.0 * factor));
    }

    /**
     * Part of duration elapsed since start at time, kept within [0, 1]. A duration of 0 or less
     * counts as already over once start is reached.
     */
    public static float progress(long time, long start, float duration) {
        if (duration <= 0) {
            return time >= start ? 1.0f : 0.0f;
        }
        return Math.max(0.0f, Math.min(1.0f, (time - start) / duration));
    }

    public static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }
}
