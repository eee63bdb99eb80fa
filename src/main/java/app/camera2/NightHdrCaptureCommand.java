/*
 * Exposes a string setting as a value source of ToggleState. Settings2.map applies a parser that
 * hands each string to ToggleState.parse, and whatever that returns becomes the value.
 */
package app.camera2;

import app.setting.MappedValueSource;
import observable.Setting;
import observable.Settings2;
import java.util.function.Function;

public class NightHdrCaptureCommand extends MappedValueSource<CameraControl.PhotoRequest.ToggleState> {
    public NightHdrCaptureCommand(Setting<String> captureModeSetting) {
        super(Settings2.map(captureModeSetting, new CaptureModeParser()));
    }

    /**
     * Has no state of its own. It only adapts ToggleState.parse to the Function type that
     * Settings2.map takes.
     */
    private static class CaptureModeParser implements Function<String, CameraControl.PhotoRequest.ToggleState> {
        @Override
        public CameraControl.PhotoRequest.ToggleState apply(String input) {
            return CameraControl.PhotoRequest.ToggleState.parse(input);
        }
    }
}
