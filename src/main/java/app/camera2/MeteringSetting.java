package app.camera2;

import app.setting.MappedValueSource;
import observable.Setting;
import observable.Settings2;

/**
 * Exposes the string metering preference as a parsed MeteringMode.
 */
public class MeteringSetting extends MappedValueSource<CameraControl.PhotoRequest.MeteringMode> {
    public MeteringSetting(Setting<String> meteringModeSetting) {
        super(Settings2.map(meteringModeSetting, CameraControl.PhotoRequest.MeteringMode::parse));
    }
}
