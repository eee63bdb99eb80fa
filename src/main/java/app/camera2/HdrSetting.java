package app.camera2;

import java.util.Arrays;

import app.setting.MappedValueSource;
import observable.Setting;
import observable.Settings2;

/**
 * Exposes the HDR switch and HDR mode preferences as one HdrPlusMode: OFF while the switch is off,
 * otherwise the parsed mode. It follows both as they change.
 */
public class HdrSetting extends MappedValueSource<CameraControl.PhotoRequest.HdrPlusMode> {
    public HdrSetting(Setting<Boolean> hdrSwitchSetting, Setting<String> hdrModeSetting) {
        super(Settings2.combine(Arrays.asList(hdrSwitchSetting, hdrModeSetting),
                () -> Boolean.TRUE.equals(hdrSwitchSetting.get())
                        ? CameraControl.PhotoRequest.HdrPlusMode.parse(hdrModeSetting.get())
                        : CameraControl.PhotoRequest.HdrPlusMode.OFF));
    }
}
