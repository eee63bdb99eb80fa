package value;

/**
 * Compares a state read from a capture result, which may be absent, with an expected value.
 */
public final class StateMatcher {
    private StateMatcher() {
    }

    /** True when the state is present and equals the expected value. */
    public static boolean matches(Integer state, int expected) {
        return state != null && state == expected;
    }
}
