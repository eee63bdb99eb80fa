package camera.control;

import android.hardware.camera2.CaptureRequest;

import app.camera2.CameraConfig;
import app.camera2.CameraControl.CameraFacing;
import app.camera2.CameraControl.PhotoRequest.ZoomMode;
import app.camera2.CameraControl.PhotoRequest.FlashMode;
import app.camera2.CameraControl.PhotoRequest.HdrPlusMode;
import app.camera2.CameraControl.PhotoRequest.IsoMode;
import app.camera2.OneCameraCaptureSetting;

import observable.Setting;

import supplier.ValueSupplier;

/**
 * Chooses the integer exposure/flash mode for a request. Precedence follows the order of checks:
 * AE setting, then manual values, then front camera or AE lock, then flash.
 */
public class AeFlashModeSupplier implements ValueSupplier<Integer> {
    private final CameraConfig characteristics;
    private final ValueSupplier<FlashMode> flashModeSupplier;
    private final Setting<HdrPlusMode> aeModeSupplier;
    private final Setting<Boolean> aeLockedSupplier;
    private final ValueSupplier<String> isoSupplier;
    private final ValueSupplier<String> exposureTimeSupplier;
    private final boolean frontFacing;

    public AeFlashModeSupplier(CameraConfig cc, ValueSupplier<FlashMode> flashModeSupplier, Setting<HdrPlusMode> aeModeSupplier, Setting<Boolean> aeLockedSupplier, OneCameraCaptureSetting captureSetting) {
        this.characteristics = cc;
        this.flashModeSupplier = flashModeSupplier;
        this.aeModeSupplier = aeModeSupplier;
        this.aeLockedSupplier = aeLockedSupplier;
        this.frontFacing = cc.getFacing() == CameraFacing.FRONT;
        this.isoSupplier = captureSetting.getIsoMode();
        this.exposureTimeSupplier = captureSetting.getExposureTime();
    }

    @Override
    public Integer get() {
        // ON and HDR_PLUS give AE mode ON before the manual and flash checks. A null setting value
        // throws NullPointerException in the switch.
        switch (this.aeModeSupplier.get()) {
            case ON:
            case HDR_PLUS:
                return Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_ON);
            default:
                // Both values set manually: auto exposure is turned off
                if (this.isoSupplier != null && !ZoomMode.AUTO.getValue().equals(this.isoSupplier.get())
                        && this.exposureTimeSupplier != null && !IsoMode.AUTO.getValue().equals(this.exposureTimeSupplier.get())) {
                    return Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_OFF);
                }
                // Front-facing cameras never get the flash-driven ON_AUTO_FLASH or ON_ALWAYS_FLASH.
                if (this.frontFacing || this.aeLockedSupplier.get().booleanValue()) {
                    return Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_ON);
                }
                // Flash AUTO and ON give ON_AUTO_FLASH and ON_ALWAYS_FLASH only when the camera
                // reports flash support. Otherwise, and for every other flash mode, the result is
                // AE mode ON.
                switch (this.flashModeSupplier.get()) {
                    case AUTO:
                        if (this.characteristics.hasFlash()) {
                            return Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                        }
                        return Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_ON);
                    case ON:
                        if (this.characteristics.hasFlash()) {
                            return Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                        }
                        return Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_ON);
                    default:
                        return Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_ON);
                }
        }
    }
}
