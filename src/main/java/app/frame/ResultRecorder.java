package app.frame;

import android.hardware.camera2.CaptureRequest;

/**
 * The request that produced a capture result, as {@link CaptureResultInfo#getRequest()} gives it.
 */
public class ResultRecorder {
  private final CaptureRequest request;

  public ResultRecorder(CaptureRequest request) {
    this.request = request;
  }

  /**
   * Returns null for keys the request did not set.
   */
  public <T> T get(CaptureRequest.Key<T> key) {
    return request.get(key);
  }
}
