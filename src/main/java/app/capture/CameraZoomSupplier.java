/*
 * Supplies a rotation value computed from a fixed sensor orientation, a flip flag and the current
 * state value of the camera object. create reads the orientation from CameraConfig, and
 * getSensorValue wraps getSensorData in a lazy supplier.
 */
package app.capture;

import android.annotation.TargetApi;
import android.os.Build;

import app.camera2.CameraConfig;
import app.camera.util.CameraUtil;
import app.camera3.DialogManager;
import supplier.ValueSupplier;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraZoomSupplier implements SensorInfo {
    private final int orientation;
    private final boolean flipped;
    private final DialogManager camera;


    public CameraZoomSupplier(DialogManager camera, int orientation, boolean flipped) {
        this.orientation = orientation;
        this.flipped = flipped;
        this.camera = camera;
    }

    public static SensorInfo create(DialogManager camera, CameraConfig config) {
        int sensorOrientation = config.getSensorOrientation();
        // Instances built through this factory are never flipped.
        return new CameraZoomSupplier(camera, sensorOrientation, false);
    }

    @Override
    public ValueSupplier<Integer> getSensorValue() {
        return new ValueSupplier<Integer>() {
            @Override
            public Integer get() {
                // This is recomputed on each get, so it follows the camera state at read time, not
                // at supplier creation.
                return getSensorData().getValue();
            }
        };
    }

    @Override
    public DialogManager.DialogState getSensorData() {
        return DialogManager.DialogState.of(CameraUtil.computeRotation(orientation, camera.getState().getValue(), flipped));
    }
}
