/*
 * Turns the beauty level setting for the camera's facing into five equal float strengths, reading
 * the setting on each call.
 */
package camera.control;

import android.annotation.TargetApi;
import android.os.Build;

import app.camera2.CameraConfig;
import app.camera2.CameraControl.CameraFacing;
import app.camera2.OneCameraCaptureSetting;
import supplier.ValueSupplier;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BeautyLevelSupplier implements ValueSupplier<Float[]> {
    private final String cameraId;
    private final String sensorName;
    /**
     * Read once from the config; FRONT selects the front-camera setting, and any other facing
     * selects the back one.
     */
    private final CameraFacing facing;
    private final ValueSupplier<Integer> backValue;
    private final ValueSupplier<Integer> frontValue;

    public BeautyLevelSupplier(String cameraId, CameraConfig config, OneCameraCaptureSetting setting) {
        this.cameraId = cameraId;
        this.sensorName = config.getSensorType();
        this.facing = config.getFacing();
        this.backValue = setting.getBeautyLevelSetting();
        this.frontValue = setting.getBeautyFrontLevelSetting();
    }

    @Override
    public Float[] get() {
        final ValueSupplier<Integer> valueSupplier = facing == CameraFacing.FRONT ? frontValue : backValue;
        // Float division: a level of 10 gives about 3.0 and 0 gives 0.0; a null setting value
        // throws on unboxing.
        float level = valueSupplier.get() / 3.33f;
        return new Float[] {level, level, level, level, level};
    }
}
