/*
 * Builds CaptureListener adapters: each factory overrides one hook and forwards what it receives,
 * or null as a bare signal, to a Provider, leaving the other hooks as the base class's no-ops.
 * combine fans every event out to several listeners, so a request can feed many Providers through
 * its single listener.
 */
package app.session;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.TotalCaptureResult;

import app.frame.TotalCaptureResultImpl;
import app.frame.TotalCaptureResultInfo;
import app.util.Provider;

/**
 * Listeners that hand one part of a request's progress to a Provider.
 */
public final class CaptureCallbacks {
    private CaptureCallbacks() {
    }

    /**
     * Gives the start-of-exposure timestamp of each frame.
     */
    public static CaptureListener forTimestamps(final Provider<Long> timestamps) {
        return new CaptureListener() {
            @Override
            public void onCaptureStarted(long timestamp) {
                // The long timestamp is boxed to Long for the Provider.
                timestamps.update(timestamp);
            }
        };
    }

    /**
     * Signals (with null) that a frame started exposing.
     */
    public static CaptureListener forExposure(final Provider<Void> exposed) {
        return new CaptureListener() {
            @Override
            public void onCaptureStarted(long timestamp) {
                exposed.update(null);
            }
        };
    }

    /**
     * Gives each final result.
     */
    public static CaptureListener forResults(final Provider<? super TotalCaptureResultInfo> results) {
        return new CaptureListener() {
            @Override
            public void onCaptureCompleted(TotalCaptureResult result) {
                // Each completion is wrapped in a new TotalCaptureResultImpl; the wildcard lets a
                // Provider of any supertype of TotalCaptureResultInfo take it.
                results.update(new TotalCaptureResultImpl(result));
            }
        };
    }

    /**
     * Signals (with null) that a request completed.
     */
    public static CaptureListener forCompletion(final Provider<Void> completed) {
        return new CaptureListener() {
            @Override
            public void onCaptureCompleted(TotalCaptureResult result) {
                completed.update(null);
            }
        };
    }

    /**
     * Gives each failure report unchanged; starts and completions are ignored.
     */
    public static CaptureListener forFailure(final Provider<CaptureFailure> failures) {
        return new CaptureListener() {
            @Override
            public void onCaptureFailed(CaptureFailure failure) {
                failures.update(failure);
            }
        };
    }

    /**
     * Passes every event to each listener, in the given order.
     */
    public static CaptureListener combine(final CaptureListener... listeners) {
        return new CaptureListener() {
            @Override
            public void onCaptureStarted(long timestamp) {
                // Listeners run in array order on the calling thread; with none the event is
                // dropped, and an exception from one skips those after it.
                for (CaptureListener listener : listeners) {
                    listener.onCaptureStarted(timestamp);
                }
            }

            @Override
            public void onCaptureCompleted(TotalCaptureResult result) {
                // Completion and failure fan out the same way, so every listener sees each event
                // type even if it overrides only one hook.
                for (CaptureListener listener : listeners) {
                    listener.onCaptureCompleted(result);
                }
            }

            @Override
            public void onCaptureFailed(CaptureFailure failure) {
                for (CaptureListener listener : listeners) {
                    listener.onCaptureFailed(failure);
                }
            }
        };
    }
}
