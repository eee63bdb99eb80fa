/*
 * Picks a camera capture mode by handing CameraCharacteristics to a mapping function fixed at
 * construction, which yields one of five CaptureMode values. An integer level is also set at
 * construction and returned unchanged by getLevel. CaptureMode.fromCode turns numeric codes into
 * modes.
 */
package camera.capture;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraCharacteristics;

import com.google.common.base.Function;
import com.google.common.base.Optional;

@TargetApi(21)
public class CaptureModeSelector {
  private final Function<CameraCharacteristics, CaptureMode> modeMapper;

  private final int level;
  private int cached = -1;

  CaptureModeSelector(Function<CameraCharacteristics, CaptureMode> mapper, int level) {
    this.modeMapper = mapper;
    this.level = level;
  }

  /**
   * Every decision lives in the mapper, so a null or an exception from it reaches the caller
   * unchanged.
   */
  public CaptureMode detectMode(CameraCharacteristics characteristics) {
    return modeMapper.apply(characteristics);
  }

  public int getLevel() {
    return level;
  }

  public enum CaptureMode {
    ZSL, LEGACY_JPEG, LIMITED_JPEG, LIMITED_YUV, LIMITED_RAW;

    public static Optional<CaptureMode> fromCode(int code) {
      // Each code is the constant's ordinal plus one: code 3 gives LIMITED_JPEG, ordinal 2. Any
      // other code, including 0 or negatives, gives Optional.absent() instead of a mode.
      switch (code) {
        case 5:
          return Optional.of(LIMITED_RAW);
        case 4:
          return Optional.of(LIMITED_YUV);
        case 3:
          return Optional.of(LIMITED_JPEG);
        case 2:
          return Optional.of(LEGACY_JPEG);
        case 1:
          return Optional.of(ZSL);
        default:
          return Optional.absent();
      }
    }
  }
}
