package app.camera2;

import app.setting.MappedValueSource;
import observable.Setting;
import observable.Settings2;

/**
 * Exposes the string flash preference as a parsed FlashMode. It follows that preference as it
 * changes.
 */
public class FlashSetting extends MappedValueSource<CameraControl.PhotoRequest.FlashMode> {
    public FlashSetting(Setting<String> flashModeSetting) {
        super(Settings2.map(flashModeSetting, CameraControl.PhotoRequest.FlashMode::parse));
    }
}
