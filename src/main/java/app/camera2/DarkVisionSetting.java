package app.camera2;

import app.setting.MappedValueSource;
import observable.Setting;
import observable.Settings2;

/**
 * Exposes the string dark vision toggle as a parsed ToggleSetting.
 */
public class DarkVisionSetting extends MappedValueSource<CameraControl.PhotoRequest.ToggleSetting> {
    public DarkVisionSetting(Setting<String> darkVisionSetting) {
        super(Settings2.map(darkVisionSetting, CameraControl.PhotoRequest.ToggleSetting::parse));
    }
}
