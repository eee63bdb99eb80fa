/*
 * Supplies CONTROL_SCENE_MODE per call: FACE_PRIORITY for FULL or SIMPLE hardware levels and
 * DISABLED for any other level. These are the same levels at which ControlModeSupplier can select
 * USE_SCENE_MODE.
 */
package camera.control;

import android.annotation.TargetApi;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;

import app.camera2.CameraConfig;
import supplier.ValueSupplier;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SceneModeSupplier implements ValueSupplier<Integer> {
    private final ValueSupplier<CameraConfig.HardwareLevel> levelSupplier;

    public SceneModeSupplier(ValueSupplier<CameraConfig.HardwareLevel> supplier) {
        levelSupplier = supplier;
    }

    @Override
    public Integer get() {
        return (levelSupplier.get() != CameraConfig.HardwareLevel.FULL && levelSupplier.get() != CameraConfig.HardwareLevel.SIMPLE) ?
                CaptureRequest.CONTROL_SCENE_MODE_DISABLED : CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY;
    }
}
