/*
 * Turns capture results that follow an AF start trigger into a one-shot boolean future that can
 * also be ended early. update passes each result to StateChecker, and when the trigger has settled
 * the future is set to whether AF focused. abort sets the future to false instead. The aborted
 * flag is shared by both paths, so only the first of them completes the future and later ones do
 * nothing.
 */
package app.camera.focus;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import com.google.common.util.concurrent.SettableFuture;

import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.common.collect.ImmutableSet;
import app.frame.CaptureResultInfo;
import logging.Log2;
import app.util.Provider;
import value.StateMatcher;

public final class AfTriggerTracker implements Provider<CaptureResultInfo> {
    private static final Log2.LogTag TAG = new Log2.LogTag("AFTriggerResult");
    /**
     * AF states given to StateChecker as end states for the START trigger.
     */
    private static final Set<Integer> TRIGGER_STATES =
            ImmutableSet.of(
                    CaptureResult.CONTROL_AF_STATE_INACTIVE,
                    CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED,
                    CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED);

    private final SettableFuture<Boolean> resultFuture = SettableFuture.create();
    private final StateChecker checker = new StateChecker(
            CaptureRequest.CONTROL_AF_TRIGGER_START, TRIGGER_STATES);
    /**
     * Marks that the result has been delivered, whether by abort or by a settled update; once
     * true, neither path sets the future again.
     */
    private AtomicBoolean aborted = new AtomicBoolean(false);

    /**
     * Waits with no timeout, so it returns only after update settles or abort is called.
     */
    public boolean awaitResult() throws InterruptedException {
        try {
            return resultFuture.get();
        } catch (ExecutionException e) {
            // Wrap execution failures in a RuntimeException
            throw new RuntimeException(e);
        }
    }

    public boolean awaitResultTimeout(long timeout, TimeUnit unit)
            throws InterruptedException, TimeoutException {
        try {
            return resultFuture.get(timeout, unit);
        } catch (ExecutionException e) {
            // Wrap execution failures in a RuntimeException
            throw new RuntimeException(e);
        }
    }

    /**
     * getAndSet returns the old value, so only the first caller sees false. Example: if update
     * already delivered true, a later abort finds the flag set and leaves that true result in
     * place.
     */
    public void abort() {
        boolean aborted = true;
        synchronized (this.aborted) {
            aborted = this.aborted.getAndSet(true);
        }
        if (!aborted) {
            resultFuture.set(false);
        }
    }

    @Override
    public void update(CaptureResultInfo result) {
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        Integer triggerState = result.getRequest().get(CaptureRequest.CONTROL_AF_TRIGGER);
        boolean done = checker.update(result.getFrameNumber(), triggerState, afState);

        if (done) {
            Log2.debug(TAG,
                    "done with afState = " + afState
                            + ", FrameNumber = " + result.getFrameNumber()
                            + ", SequenceId = " + result.getSequenceId());
            // The same flag check as in abort, so a settled result arriving after abort does not
            // replace the false already delivered.
            boolean aborted = true;
            synchronized (this.aborted) {
                aborted = this.aborted.getAndSet(true);
            }
            if (!aborted) {
                // Only FOCUSED_LOCKED or PASSIVE_FOCUSED count as focused; NOT_FOCUSED_LOCKED and
                // INACTIVE give false.
                boolean matched = (StateMatcher.matches(afState, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) ||
                        StateMatcher.matches(afState, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED));
                resultFuture.set(matched);
            }
        }
    }
}
