package camera.capture;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraCharacteristics;

import r7.c_2;
import r7.f_2;

@TargetApi(21)
public class CaptureModeSelector {
  private final c_2<CameraCharacteristics, CaptureMode> modeMapper;

  private final int level;
  private int cached = -1;

  CaptureModeSelector(c_2<CameraCharacteristics, CaptureMode> mapper, int level) {
    this.modeMapper = mapper;
    this.level = level;
  }

  /**
   * The mode comes from the mapper alone; level plays no part in it.
   */
  public CaptureMode detectMode(CameraCharacteristics characteristics) {
    return modeMapper.apply(characteristics);
  }

  public int getLevel() {
    return level;
  }

  public enum CaptureMode {
    ZSL, LEGACY_JPEG, LIMITED_JPEG, LIMITED_YUV, LIMITED_RAW;

    public static f_2<CaptureMode> fromCode(int code) {
      // Each code is the constant's ordinal plus one: code 3 gives LIMITED_JPEG, ordinal 2. Any
      // other code, including 0 or negatives, gives f_2.a() instead of a mode.
      switch (code) {
        case 5:
          return f_2.e(LIMITED_RAW);
        case 4:
          return f_2.e(LIMITED_YUV);
        case 3:
          return f_2.e(LIMITED_JPEG);
        case 2:
          return f_2.e(LEGACY_JPEG);
        case 1:
          return f_2.e(ZSL);
        default:
          return f_2.a();
      }
    }
  }
}
