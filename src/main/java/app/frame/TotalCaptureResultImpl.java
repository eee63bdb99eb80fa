/*
 * Adds access to the full platform total result on top of CaptureResultImpl's delegation.
 */
package app.frame;

import android.hardware.camera2.TotalCaptureResult;

public final class TotalCaptureResultImpl extends CaptureResultImpl implements TotalCaptureResultInfo {
  /**
   * Holds the same object as the superclass field, but under the narrower type, so getResult needs
   * no cast.
   */
  final TotalCaptureResult result;

  public TotalCaptureResultImpl(TotalCaptureResult result) {
    super(result);
    this.result = result;
  }

  public TotalCaptureResult getResult() {
    return result;
  }
}
