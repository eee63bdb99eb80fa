package common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A Void holder is a trigger (the snap button): every update runs its listeners, also an unchanged one. */
public class ValueHolderTest {

    @Test
    public void everyUpdateRunsTheListeners() {
        ValueHolder<Void> trigger = new ValueHolder<>();
        final int[] runs = {0};
        trigger.addListener(() -> runs[0]++, Runnable::run);

        trigger.update(null);
        trigger.update(null);

        assertEquals(2, runs[0]);
    }
}
