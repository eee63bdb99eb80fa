package app.camera2;

import app.setting.MappedValueSource;
import observable.Setting;
import observable.Settings2;

/**
 * Exposes the string white balance setting as a parsed WhiteBalance.
 */
public class WhiteBalanceSetting extends MappedValueSource<CameraControl.PhotoRequest.WhiteBalance> {
    public WhiteBalanceSetting(Setting<String> whiteBalanceSetting) {
        super(Settings2.map(whiteBalanceSetting, CameraControl.PhotoRequest.WhiteBalance::parse));
    }
}
