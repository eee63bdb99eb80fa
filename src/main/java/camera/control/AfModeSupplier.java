/*
 * Supplies CONTROL_AF_MODE from a mode name: AF_MODE_OFF unless the name equals
 * StabilizationMode.AUTO's value, and otherwise AF_MODE_AUTO, a continuous mode, or null. The
 * wasAuto field remembers whether the previous call saw auto, so the lock yields null only once
 * auto was already active.
 */
package camera.control;

import android.annotation.TargetApi;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;

import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import observable.Setting;
import supplier.ValueSupplier;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AfModeSupplier implements ValueSupplier<Integer> {
    private final ValueSupplier<String> modeNameSupplier;
    private final ValueSupplier<Boolean> lockedSupplier;
    private final Setting<Boolean> readySupplier;
    private final OneCameraCaptureSetting.CaptureMode captureMode;
    private boolean wasAuto;

    public AfModeSupplier(ValueSupplier<String> nameSupplier, ValueSupplier<Boolean> afLocked, Setting<Boolean> readySupplier, OneCameraCaptureSetting.CaptureMode captureMode) {
        this.modeNameSupplier = nameSupplier;
        this.lockedSupplier = afLocked;
        this.readySupplier = readySupplier;
        this.captureMode = captureMode;
        // Seeded from the current name, so a supplier built in auto mode with the lock set returns
        // null from its first call.
        this.wasAuto = isAutoMode();
    }

    private boolean isAutoMode() {
        return CameraControl.PhotoRequest.StabilizationMode.AUTO.getValue().equals(modeNameSupplier.get());
    }

    @Override
    public Integer get() {
        if (isAutoMode()) {
            // Example: the name switches from manual to auto while locked; wasAuto is false, so
            // this call returns a mode and the next returns null.
            if (lockedSupplier.get() && wasAuto) {
                return null;
            }
            wasAuto = true;
            if (readySupplier.get()) {
                return CaptureRequest.CONTROL_AF_MODE_AUTO;
            }
            return captureMode.isVideoFamily() ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        }
        wasAuto = false;
        return CaptureRequest.CONTROL_AF_MODE_OFF;
    }
}
