package app.common;

/**
 * Hash codes of value objects made of ints.
 */
public final class HashUtil {
    private HashUtil() {
    }

    /**
     * Combines the values in order, as Arrays.hashCode does, so (a, b) and (b, a) usually differ.
     */
    public static int hash(int... values) {
        int result = 1;
        for (int value : values) {
            result = 31 * result + value;
        }
        return result;
    }
}
