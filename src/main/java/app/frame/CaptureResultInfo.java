package app.frame;

import android.hardware.camera2.CaptureResult;

/**
 * Interface for {@link CaptureResult}.
 *
 * @see CaptureResultImpl
 */
public interface CaptureResultInfo {
 long getFrameNumber();

 int getSequenceId();

 <T> T get(CaptureResult.Key<T> key);

 /**
  * Returns the request that produced this result, wrapped in a ResultRecorder.
  */
 ResultRecorder getRequest();
}
