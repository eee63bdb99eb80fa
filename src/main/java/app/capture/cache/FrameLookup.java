package app.capture.cache;

import com.google.common.util.concurrent.ListenableFuture;

import common.Releasable;

import app.frame.TotalCaptureResultInfo;

/**
 * Allows lookups of capture results by their frame timestamp.
 */
public interface FrameLookup extends Releasable {
    /**
     * Return the {@link TotalCaptureResultInfo} associated with the given timestamp.
     *
     * @param timestamp The timestamp of the frame.
     * @return A Guava Future with the capture result metadata.
     */
    ListenableFuture<TotalCaptureResultInfo> getFrame(long timestamp);
}
