/*
 * Maps the flash mode setting to a camera2 flash mode: OFF turns the flash off, TORCH keeps it
 * lit, and every other mode gives a single flash unless the auto-flash setting is true, which
 * turns it off.
 */
package camera.control;

import android.hardware.camera2.CaptureRequest;

import app.camera2.CameraControl.PhotoRequest.FlashMode;

import observable.Setting;

import supplier.ValueSupplier;

public class TorchModeSupplier implements ValueSupplier<Integer> {
    private final ValueSupplier<FlashMode> flashModeSupplier;
    private final Setting<Boolean> autoFlashSupplier;

    public TorchModeSupplier(ValueSupplier<FlashMode> flashModeSupplier, Setting<Boolean> autoFlashSupplier) {
        this.flashModeSupplier = flashModeSupplier;
        this.autoFlashSupplier = autoFlashSupplier;
    }

    @Override
    public Integer get() {
        // A null flash mode throws NullPointerException at this switch.
        switch (this.flashModeSupplier.get()) {
            case OFF:
                return CaptureRequest.FLASH_MODE_OFF;
            case TORCH:
                return CaptureRequest.FLASH_MODE_TORCH;
            default:
                // A null auto-flash value throws on unboxing.
                if (this.autoFlashSupplier.get().booleanValue()) {
                    return CaptureRequest.FLASH_MODE_OFF;
                }
                return CaptureRequest.FLASH_MODE_SINGLE;
        }
    }
}
