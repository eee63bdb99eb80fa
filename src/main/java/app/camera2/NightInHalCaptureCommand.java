/*
 * Exposes a string setting as a value source of ToggleOption. Settings2.map applies a parser that
 * hands each string to ToggleOption.parse, and whatever that returns becomes the value.
 */
package app.camera2;

import app.setting.MappedValueSource;
import observable.Setting;
import observable.Settings2;
import java.util.function.Function;

public class NightInHalCaptureCommand extends MappedValueSource<CameraControl.PhotoRequest.ToggleOption> {
    public NightInHalCaptureCommand(Setting<String> captureModeSetting) {
        super(Settings2.map(captureModeSetting, new NightModeParser()));
    }

    /**
     * Has no state of its own. It only adapts ToggleOption.parse to the Function type that
     * Settings2.map takes.
     */
    private static class NightModeParser implements Function<String, CameraControl.PhotoRequest.ToggleOption> {
        @Override
        public CameraControl.PhotoRequest.ToggleOption apply(String input) {
            return CameraControl.PhotoRequest.ToggleOption.parse(input);
        }
    }
}
