/*
 * Looks up tuned beauty parameters for the current beauty level and packs seven of their fields
 * into an Integer array whose fixed order readers of the array rely on.
 */
package camera.control;

import android.annotation.TargetApi;
import android.os.Build;

import com.arcsoft.common.BeautyParam;

import app.camera2.CameraConfig;
import app.camera2.CameraControl.CameraFacing;
import app.camera2.OneCameraCaptureSetting;
import app.tuning.TuningController2;
import supplier.ValueSupplier;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BeautyParamSupplier implements ValueSupplier<Integer[]> {
    private final String cameraId;
    private final String sensorName;
    private final CameraFacing facing;
    private final ValueSupplier<Integer> backValue;
    private final ValueSupplier<Integer> frontValue;

    public BeautyParamSupplier(String cameraId, CameraConfig config, OneCameraCaptureSetting setting) {
        this.cameraId = cameraId;
        this.sensorName = config.getSensorType();
        this.facing = config.getFacing();
        this.backValue = setting.getBeautyLevelSetting();
        this.frontValue = setting.getBeautyFrontLevelSetting();
    }

    @Override
    public Integer[] get() {
        // The facing is fixed at construction; only the level is read per call.
        final ValueSupplier<Integer> valueSupplier = facing == CameraFacing.FRONT ? frontValue : backValue;
        int level = valueSupplier.get();
        BeautyParam param = TuningController2.getInstance().getBeautyParam(cameraId, sensorName, level);
        // A null lookup result falls back to a freshly constructed BeautyParam, so the array is
        // still built from that object's field values instead of failing.
        if (param == null) {
            param = new BeautyParam();
        }
        return new Integer[] {
                param.i32AutoSkinToneBright, param.i32SkinSoften, param.i32EyeBright,
                param.i32Deblemish, param.i32Contrast,
                param.i32Saturation, param.i32Sharpness,
        };
    }
}
