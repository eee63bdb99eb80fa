package camera.extension2;

import app.frame.TotalCaptureResultInfo;
import app.camera.vendor.FloatExtractor;

/**
 * {@link FloatExtractor} that provides no values.
 */
public class ResultExtension extends FloatExtractor {

  /**
   * Extract a Float value from the capture result.
   *
   * @param result TotalCaptureResultInfo.
   * @return Always null.
   */
  @Override
  public Float extractFloat(TotalCaptureResultInfo result) {
    // Null rather than zero keeps "no value" distinct from a measured 0.
    return null;
  }

}
