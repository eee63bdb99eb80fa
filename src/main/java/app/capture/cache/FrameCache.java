/*
 * Pairs capture results with frames by sensor timestamp, using one settable future per timestamp.
 * The future is created by whichever of update or getFrame comes first, so the producer and the
 * reader can arrive in either order. Every access to the map holds lock.
 */
package app.capture.cache;

import android.hardware.camera2.CaptureResult;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.HashMap;
import java.util.Map;

import app.util.Provider;

import app.frame.TotalCaptureResultInfo;

/**
 * Cache of capture results by their sensor timestamp.
 */
public class FrameCache
        implements Provider<TotalCaptureResultInfo>, FrameLookup {

    private final Map<Long, SettableFuture<TotalCaptureResultInfo>> frames = new HashMap<>();
    private final Object lock = new Object();

    private SettableFuture<TotalCaptureResultInfo> getOrCreateFuture(long timestamp) {
        synchronized (lock) {
            if (!frames.containsKey(timestamp)) {
                frames.put(timestamp, SettableFuture.create());
            }
            return frames.get(timestamp);
        }
    }

    @Override
    public ListenableFuture<TotalCaptureResultInfo> getFrame(final long timestamp) {
        // Once the future is set, this callback removes the entry. With the direct executor the
        // removal happens at once, inside this call, when the result is already present.
        final SettableFuture<TotalCaptureResultInfo> future = getOrCreateFuture(timestamp);
        Futures.addCallback(future, new FutureCallback<TotalCaptureResultInfo>() {
            @Override
            public void onFailure(Throwable throwable) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void onSuccess(TotalCaptureResultInfo result) {
                synchronized (lock) {
                    frames.remove(timestamp);
                }
            }
        }, MoreExecutors.directExecutor());
        // Callers get a view whose cancellation does not cancel the shared future.
        return Futures.nonCancellationPropagating(future);
    }

    @Override
    public void close() {
        // Drops all entries without completing their futures.
        synchronized (lock) {
            frames.clear();
        }
    }

    @Override
    public void update(TotalCaptureResultInfo totalCaptureResultInfo) {
        // If a result for this timestamp was already set and not yet looked up, SettableFuture.set
        // returns false and this later result is ignored.
        getOrCreateFuture(totalCaptureResultInfo.get(CaptureResult.SENSOR_TIMESTAMP))
                .set(totalCaptureResultInfo);
    }
}
