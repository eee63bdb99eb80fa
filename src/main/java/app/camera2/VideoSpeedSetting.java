package app.camera2;

import app.setting.MappedValueSource;
import observable.Setting;
import observable.Settings2;

/**
 * Exposes the video speed label preference ("1X", "5X", ...) as a SlowMotionSpeed.
 */
public class VideoSpeedSetting extends MappedValueSource<CameraControl.SlowMotionSpeed> {
    public VideoSpeedSetting(Setting<String> speedSetting) {
        super(Settings2.map(speedSetting, CameraControl.SlowMotionSpeed::fromLabel));
    }
}
