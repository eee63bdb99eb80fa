/*
 * Computes a rotation value from a stored sensor orientation, the camera facing and the current
 * state of a DialogManager, and wraps the result as a DialogState. create reads orientation and
 * facing from a CameraConfig. Each call to getSensorData recomputes from the manager's current
 * state, and so does each get on the supplier returned by getSensorValue.
 */
package app.capture;

import android.annotation.TargetApi;
import android.os.Build;

import app.camera.util.CameraUtil;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera3.DialogManager;
import supplier.ValueSupplier;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DefaultSensorInfo implements SensorInfo {

    private final DialogManager sensorCharacteristics;
    private final int sensorId;
    private final boolean frontFacing;

    public DefaultSensorInfo(DialogManager sensorCharacteristics, int cameraId, boolean frontFacing) {
        this.sensorId = cameraId;
        this.frontFacing = frontFacing;
        this.sensorCharacteristics = sensorCharacteristics;
    }

    public static SensorInfo create(DialogManager sensorCharacteristics, CameraConfig cameraDeviceInfo) {
        // The sensor orientation, not a camera id, fills sensorId and is what feeds
        // computeRotation.
        int mSensorId = cameraDeviceInfo.getSensorOrientation();
        boolean isFrontCamera = cameraDeviceInfo.getFacing() == CameraControl.CameraFacing.FRONT;
        return new DefaultSensorInfo(sensorCharacteristics, mSensorId, isFrontCamera);
    }

    @Override
    public ValueSupplier<Integer> getSensorValue() {
        // Returns a lazy supplier, so every get follows later changes in the manager's state
        // instead of returning a fixed value.
        return new ValueSupplier<Integer>() {
            @Override
            public Integer get() {
                return getSensorData().getValue();
            }
        };
    }

    @Override
    public DialogManager.DialogState getSensorData() {
        return DialogManager.DialogState.of(CameraUtil.computeRotation(sensorId, sensorCharacteristics.getState().getValue(), frontFacing));
    }
}
