/*
 * Chooses CONTROL_MODE per call: USE_SCENE_MODE only when the color effect equals OFF and the
 * hardware level is FULL or SIMPLE, AUTO in every other case.
 */
package camera.control;

import android.hardware.camera2.CaptureRequest;

import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import observable.Setting;
import supplier.ValueSupplier;

public class ControlModeSupplier implements ValueSupplier<Integer> {
    private final ValueSupplier<CameraConfig.HardwareLevel> levelSupplier;
    private final Setting<CameraControl.ColorEffect> effectSupplier;

    public ControlModeSupplier(ValueSupplier<CameraConfig.HardwareLevel> supplier, Setting<CameraControl.ColorEffect> effectSupplier) {
        levelSupplier = supplier;
        this.effectSupplier = effectSupplier;
    }

    @Override
    public Integer get() {
        // Example: effect OFF on a level other than FULL or SIMPLE gives AUTO, as does any non-OFF
        // effect at any level.
        return !CameraControl.ColorEffect.OFF.equals(effectSupplier.get()) || (levelSupplier.get() != CameraConfig.HardwareLevel.FULL &&
                levelSupplier.get() != CameraConfig.HardwareLevel.SIMPLE) ? CaptureRequest.CONTROL_MODE_AUTO : CaptureRequest.CONTROL_MODE_USE_SCENE_MODE;
    }
}
