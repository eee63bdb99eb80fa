/*
 * Picks the camera2 face detection mode from a hardware level: FULL gives full face detection,
 * SIMPLE gives simple, and any other level, null included, turns face detection off.
 */
package camera.control;

import android.hardware.camera2.CaptureRequest;

import app.camera2.CameraConfig.HardwareLevel;

import supplier.ValueSupplier;

public class HardwareLevelSupplier implements ValueSupplier<Integer> {
    private final ValueSupplier<HardwareLevel> hardwareLevelSupplier;

    public HardwareLevelSupplier(ValueSupplier<HardwareLevel> hardwareLevelSupplier) {
        this.hardwareLevelSupplier = hardwareLevelSupplier;
    }

    @Override
    public Integer get() {
        // The supplier is read once per comparison, so it may be queried twice in one call.
        if (this.hardwareLevelSupplier.get() == HardwareLevel.FULL) {
            return Integer.valueOf(CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL);
        }
        if (this.hardwareLevelSupplier.get() == HardwareLevel.SIMPLE) {
            return Integer.valueOf(CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);
        }
        return Integer.valueOf(CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
    }
}
