/*
 * Turns capture results that follow an AE precapture trigger into a one-shot boolean future.
 * Results are fed to update, and StateChecker decides, from the frame number, the request's
 * trigger and the AE state, when the trigger has settled. At that point the future is set to
 * whether AE reports that flash is required. awaitResult blocks the caller until then or until the
 * timeout expires.
 */
package app.camera.focus;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import com.google.common.util.concurrent.SettableFuture;

import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.google.common.collect.ImmutableSet;
import app.frame.CaptureResultInfo;
import logging.Log2;
import app.util.Provider;
import value.StateMatcher;

public final class AePrecaptureTracker implements Provider<CaptureResultInfo> {
    private static final Log2.LogTag TAG = new Log2.LogTag("AETriggerResult");
    /**
     * AE states given to StateChecker as end states for the START trigger; SEARCHING and
     * PRECAPTURE are not among them.
     */
    private static final Set<Integer> TRIGGER_STATES =
            ImmutableSet.of(
                    CaptureResult.CONTROL_AE_STATE_INACTIVE,
                    CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED,
                    CaptureResult.CONTROL_AE_STATE_CONVERGED,
                    CaptureResult.CONTROL_AE_STATE_LOCKED);

    private final StateChecker checker = new StateChecker(
            CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START, TRIGGER_STATES);
    private final SettableFuture<Boolean> resultFuture = SettableFuture.create();

    /**
     * Returns true only when the settled AE state was FLASH_REQUIRED; a TimeoutException reaches
     * the caller if no settled result arrives in time.
     */
    public boolean awaitResult(long timeout, TimeUnit unit)
            throws InterruptedException, TimeoutException {
        try {
            return resultFuture.get(timeout, unit);
        } catch (ExecutionException e) {
            // Wrap execution failures in a RuntimeException
            throw new RuntimeException(e);
        }
    }

    @Override
    public void update(CaptureResultInfo result) {
        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
        Integer triggerState = result.getRequest().get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER);
        boolean done = checker.update(result.getFrameNumber(), triggerState, aeState);

        if (done) {
            Log2.debug(TAG,
                    "done with aeState = " + aeState
                            + ", FrameNumber = " + result.getFrameNumber()
                            + ", SequenceId = " + result.getSequenceId());
            // INACTIVE, CONVERGED and LOCKED all give false. If done fires again later, setting an
            // already-completed SettableFuture has no effect, so the first settled result is the
            // one reported.
            boolean matched = StateMatcher.matches(aeState,
                    CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED);
            resultFuture.set(matched);
        }
    }
}
