/*
 * Exposes a platform capture result through CaptureResultInfo by direct delegation.
 */
package app.frame;

import android.hardware.camera2.CaptureResult;

public class CaptureResultImpl implements CaptureResultInfo {
  final CaptureResult result;

  public CaptureResultImpl(CaptureResult result) {
    this.result = result;
  }

  @Override
  public long getFrameNumber() {
    return result.getFrameNumber();
  }

  @Override
  public int getSequenceId() {
    return result.getSequenceId();
  }

  @Override
  public <T> T get(CaptureResult.Key<T> key) {
    return result.get(key);
  }

  /**
   * Builds a new ResultRecorder around the originating request on every call, so two calls return
   * different objects.
   */
  @Override
  public ResultRecorder getRequest() {
    return new ResultRecorder(result.getRequest());
  }
}
