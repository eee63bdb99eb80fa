package app.camera2;

import app.setting.MappedValueSource;
import observable.Setting;
import observable.Settings2;
import java.util.function.Function;

/**
 * Exposes the string capture-mode setting as a parsed CaptureModeValue. It follows that setting as
 * it changes.
 */
public class NightHdrCaptureCommand extends MappedValueSource<AnimatorHandle.CameraEnums.CaptureModeValue> {
    public NightHdrCaptureCommand(Setting<String> captureModeSetting) {
        super(Settings2.map(captureModeSetting, new CaptureModeParser()));
    }

    private static class CaptureModeParser implements Function<String, AnimatorHandle.CameraEnums.CaptureModeValue> {
        @Override
        public AnimatorHandle.CameraEnums.CaptureModeValue apply(String input) {
            return AnimatorHandle.CameraEnums.CaptureModeValue.parse(input);
        }
    }
}
