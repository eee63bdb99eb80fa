package app.util;

import java.util.concurrent.CountDownLatch;

/**
 * Counts the completions reported to it, down from the expected number.
 */
public class CompletionCounter<T> implements Provider<T> {
    private final CountDownLatch remaining;

    public CompletionCounter(int expected) {
        remaining = new CountDownLatch(expected);
    }

    @Override
    public void update(T value) {
        remaining.countDown();
    }
}
