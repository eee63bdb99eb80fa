package camera.extension2;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Range;

import logging.Log2.LogTag;
import app.camera.util.ImageSize;
import app.camera.vendor.SensorRangeProvider;

/**
 * {@link SensorRangeProvider} that reports default values.
 */
public class SptCharacteristicsExtension extends SensorRangeProvider {
  private static final LogTag LOG = new LogTag("SPTCharacteristicsExtension");

  /**
   * Get image sensor orientation.
   *
   * @param characteristics Characteristics of the specific camera.
   * @return The image sensor orientation, always 0.
   */
  @Override
  public int getSensorOrientation(CameraCharacteristics characteristics) {
    // The camera's characteristics are ignored, so callers are never told of any sensor rotation.
    return 0;
  }

  /**
   * Check if inRange is supported under the given display size.
   *
   * @param characteristics Characteristics of the specific camera.
   * @param displaySize     Display size under the mode setting.
   * @param inRange         Input range which is wanted to be judged.
   * @return Always false.
   */
  @Override
  public boolean isRangeSupported(CameraCharacteristics characteristics, ImageSize displaySize, Range<Integer> inRange) {
    // No range passes for any display size, so callers should expect every request to be rejected.
    return false;
  }

  /**
   * Get exposure compensation range of the specific camera.
   *
   * @param characteristics Characteristics of the specific camera.
   * @return The exposure compensation range, always [0, 0].
   */
  @Override
  public Range<Integer> getExposureCompensationRange(CameraCharacteristics characteristics) {
    // With both ends at 0, zero is the only compensation step.
    return new Range<>(0, 0);
  }

  /**
   * Get fps range of the specific camera.
   *
   * @param characteristics Characteristics of the specific camera.
   * @return The fps range, always [0, 0].
   */
  @Override
  public Range<Integer> getFpsRange(CameraCharacteristics characteristics) {
    // A [0, 0] range means no frame rate is reported as usable.
    return new Range<>(0, 0);
  }

  /**
   * Get exposure time range of the specific camera.
   *
   * @param characteristics Characteristics of the specific camera.
   * @return Always null.
   */
  @Override
  public Range<Long> getExposureTimeRange(CameraCharacteristics characteristics) {
    // Unlike the other ranges this is null, so callers must check before reading bounds.
    return null;
  }
}
