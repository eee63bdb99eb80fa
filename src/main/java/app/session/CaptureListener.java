package app.session;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.TotalCaptureResult;

/**
 * Receives the progress of one submitted request. Each hook does nothing unless overridden.
 */
public abstract class CaptureListener {
    /**
     * The sensor started exposing the frame at timestamp (ns, the frame's image timestamp).
     */
    public void onCaptureStarted(long timestamp) {
    }

    public void onCaptureCompleted(TotalCaptureResult result) {
    }

    public void onCaptureFailed(CaptureFailure failure) {
    }
}
