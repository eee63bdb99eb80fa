package app.camera2;

import app.setting.MappedValueSource;
import observable.Setting;
import observable.Settings2;
import java.util.function.Function;

/**
 * Exposes the given string setting as a parsed NightModeSetting. Parsing is left entirely to
 * NightModeSetting.parse.
 */
public class NightInHalCaptureCommand extends MappedValueSource<AnimatorHandle.CameraEnums.NightModeSetting> {
    public NightInHalCaptureCommand(Setting<String> captureModeSetting) {
        super(Settings2.map(captureModeSetting, new NightModeParser()));
    }

    private static class NightModeParser implements Function<String, AnimatorHandle.CameraEnums.NightModeSetting> {
        @Override
        public AnimatorHandle.CameraEnums.NightModeSetting apply(String input) {
            return AnimatorHandle.CameraEnums.NightModeSetting.parse(input);
        }
    }
}
