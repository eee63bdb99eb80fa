/*
 * Reports whether the device has a default gyroscope sensor, warning in the log when it does not.
 */
package app.camera.util;

import android.hardware.Sensor;

import logging.Log2;

public class GyroUtil {
    public static final Log2.LogTag logger = new Log2.LogTag("GyroUtil");

    public static boolean isGyroscopeAvailable() {
        try {
            Sensor gyroSensor = CameraEnvironment.getInstance().getSensorManager().getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            boolean supported = gyroSensor != null;
            if (!supported) {
                Log2.warn(logger, "GyroSensor Not Supported.");
            }
            return supported;
        } catch (Exception e) {
            Log2.error(logger, "Get GyroSensor error: ", e);
            return false;
        }
    }
}
