package app.bokeh;

import app.frame.ImageFrame;
import app.frame.ImageFrameWrapper;
import app.frame.TotalCaptureResultInfo;

/**
 * Wrapper class used to associate a {@link ImageFrame} with an future that contains corresponding
 * {@link TotalCaptureResultInfo}.
 */
public final class CaptureFutureResult extends ImageFrameWrapper {

    /**
     * The future may still be incomplete when the frame is wrapped. getFuture always returns this
     * same instance.
     */
    private final com.google.common.util.concurrent.ListenableFuture<TotalCaptureResultInfo> mFuture;

    public CaptureFutureResult(
            ImageFrame delegate,
            com.google.common.util.concurrent.ListenableFuture<TotalCaptureResultInfo> future) {
        super(delegate);
        mFuture = future;
    }

    public com.google.common.util.concurrent.ListenableFuture<TotalCaptureResultInfo> getFuture() {
        return mFuture;
    }
}
