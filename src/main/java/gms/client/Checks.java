/*
 * Static guards that return the checked value when the condition holds and otherwise throw:
 * IllegalStateException for a false state, NullPointerException for a null reference,
 * IllegalArgumentException for an empty string.
 */
package gms.client;

import android.content.Context;
import android.text.TextUtils;

/**
 * Argument and state checks that throw when a condition does not hold.
 */
public final class Checks {
    private Checks() {
    }

    /**
     * String.valueOf turns a null message into the text "null", so building the exception never
     * fails on a missing message.
     */
    public static void checkState(boolean expression, Object message) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(message));
        }
    }

    public static <T> T checkNotNull(T reference) {
        return checkNotNull(reference, "null reference");
    }

    public static <T> T checkNotNull(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either one gives
     * IllegalArgumentException.
     */
    public static String checkNotEmpty(String string, Object message) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
        return string;
    }

    public static <T extends Context> T checkContext(T context) {
        if (context == null) {
            throw new NullPointerException("null reference");
        }
        return context;
    }
}
