/*
 * VideoBurstTakerImpl runs the burst on its own thread, so the test syncs with it through two
 * latches: one opened by the listener's startRecording, one by onBurstCompleted. The taker gets
 * the same BooleanValueProvider that the listener reads. That lets the test check that the running
 * flag was already raised when recording began. AtomicReferences carry the flag and the error code
 * out of the burst thread to the thread that asserts.
 */
package app.burst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.capture.BurstListener;
import camera.burst.BurstController;
import logging.LogFactory;
import observable.BooleanValueProvider;

/**
 * A burst taken through the video burst taker starts the request's listener and, once stopped,
 * completes it and lowers the running flag again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoBurstTakerImplTest {

    @Test
    public void burstStartsThenCompletesOnStop() throws Exception {
        // Starts lowered, so reading true inside startRecording can only come from the taker
        // raising it first.
        final BooleanValueProvider<Boolean> running = new BooleanValueProvider<>(false);
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch completed = new CountDownLatch(1);
        final AtomicReference<Boolean> runningAtStart = new AtomicReference<>();
        final AtomicReference<BurstController.ErrorCode> result = new AtomicReference<>();
        BurstListener listener = new BurstListener() {
            @Override
            public void startRecording() {
                runningAtStart.set(running.get());
                started.countDown();
            }

            @Override
            public void onBurstCompleted(BurstController.ErrorCode errorCode) {
                result.set(errorCode);
                completed.countDown();
            }
        };
        VideoBurstTakerImpl taker = new VideoBurstTakerImpl(LogFactory.instance(), running);

        taker.startBurst(null, new BurstRequest(listener), null);
        // Each wait gives up after two seconds, so a burst that never starts or never ends fails
        // the test instead of hanging it.
        assertTrue(started.await(2, TimeUnit.SECONDS));
        assertTrue(runningAtStart.get());

        taker.stop();
        assertTrue(completed.await(2, TimeUnit.SECONDS));
        assertEquals(BurstController.ErrorCode.NONE, result.get());
        // The flag is lowered right after the listener hears the end, on the burst's own thread.
        for (int i = 0; i < 100 && running.get(); i++) {
            Thread.sleep(10);
        }
        // The polling before this gives the burst thread about a second (100 polls of 10 ms) to
        // lower the flag, because it may still be set when the completion latch opens.
        assertFalse(running.get());
    }
}
