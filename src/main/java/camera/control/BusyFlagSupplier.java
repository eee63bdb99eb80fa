/*
 * Reports whether the capture setting has any busy-making feature on, recomputing it on every
 * get(): true when the secondary mode, the SyroNix HDR capture mode, scene detection, the scene
 * detection switch, QR scanning or night selfie is on.
 */
package camera.control;

import app.camera2.OneCameraCaptureSetting;

import observable.BooleanValueProvider;

public class BusyFlagSupplier extends BooleanValueProvider<Boolean> {
    private final OneCameraCaptureSetting setting;

    public BusyFlagSupplier(OneCameraCaptureSetting setting) {
        super(Boolean.valueOf(false));
        this.setting = setting;
    }

    /**
     * Checks stop at the first active feature, so false comes back only when every check fails.
     */
    private boolean isBusy() {
        boolean busy = false;
        if (this.setting.isSecondaryEnabled()) {
            return true;
        }
        if (this.setting.getCaptureMode().isSyroNixHdr()) {
            return true;
        }
        if (this.setting.isSceneDetectEnabled()) {
            return true;
        }
        if (this.setting.isSecondaryEnabled()) {
            return true;
        }
        if (this.setting.getSceneDetectionSwitch().get()) {
            return true;
        }
        if (this.setting.getQrScanEnabled().get()) {
            return true;
        }
        if (this.setting.isNightSelfieActive()) {
            busy = true;
        }
        return busy;
    }

    @Override
    public Boolean get() {
        return Boolean.valueOf(isBusy());
    }
}
