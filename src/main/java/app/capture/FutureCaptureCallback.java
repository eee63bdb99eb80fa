/*
 * Turns the callbacks of one camera capture into a Guava future. A completed capture sets the
 * future to a TotalCaptureResultImpl wrapping the result, a flushed capture cancels it, and an
 * error fails it with IllegalStateException; callers get the future through getResultFuture.
 */
package app.capture;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.TotalCaptureResult;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import app.frame.TotalCaptureResultImpl;
import app.frame.TotalCaptureResultInfo;
import app.session.CaptureListener;

/**
 * Class representing a one-time callback for a single image
 * capture.
 */
public final class FutureCaptureCallback extends CaptureListener {
    /**
     * A SettableFuture takes only its first outcome; any later set, cancel or setException returns
     * false, so a second callback cannot replace the result.
     */
    private final SettableFuture<TotalCaptureResultInfo> resultFuture =
            SettableFuture.create();

    @Override
    public void onCaptureCompleted(TotalCaptureResult result) {
        super.onCaptureCompleted(result);
        resultFuture
                .set(new TotalCaptureResultImpl(result));
    }

    @Override
    public void onCaptureFailed(CaptureFailure failure) {
        super.onCaptureFailed(failure);
        if (failure.getReason() == CaptureFailure.REASON_FLUSHED) {
            resultFuture.cancel(true);
        } else if (failure.getReason() == CaptureFailure.REASON_ERROR) {
            resultFuture.setException(new IllegalStateException(
                    "CaptureFailure.REASON_ERROR!"));
        }
    }

    public ListenableFuture<TotalCaptureResultInfo> getResultFuture() {
        return resultFuture;
    }
}
