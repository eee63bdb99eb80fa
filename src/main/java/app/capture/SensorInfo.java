/*
 * Exposes a sensor-derived DialogState, either directly or through a lazily read integer supplier.
 */
package app.capture;

import app.camera3.DialogManager;
import supplier.ValueSupplier;

public interface SensorInfo {
    ValueSupplier<Integer> getSensorValue();
    DialogManager.DialogState getSensorData();
}
