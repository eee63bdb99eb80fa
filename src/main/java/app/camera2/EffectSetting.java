package app.camera2;

import app.setting.MappedValueSource;
import observable.Setting;
import observable.Settings2;

/**
 * Exposes the int colour effect preference as a ColorEffect.
 */
public class EffectSetting extends MappedValueSource<CameraControl.ColorEffect> {
    public EffectSetting(Setting<Integer> effectSetting) {
        super(Settings2.map(effectSetting, CameraControl.ColorEffect::fromValue));
    }
}
