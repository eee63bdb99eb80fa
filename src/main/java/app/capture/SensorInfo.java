package app.capture;

import app.camera3.CameraInfo;
import app.function.ValueSupplier;

/**
 * Supplies a sensor value and its state; DefaultSensorInfo derives both from sensor orientation.
 */
public interface SensorInfo {
    ValueSupplier<Integer> getSensorValue();
    CameraInfo.DialogState getSensorData();
}
