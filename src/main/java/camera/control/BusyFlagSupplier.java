package camera.control;

import app.camera2.OneCameraCaptureSetting;

import observable.BooleanValueProvider;

/**
 * Reports busy when any capture-state check is true. The value is recomputed on every get().
 */
public class BusyFlagSupplier extends BooleanValueProvider<Boolean> {
    private final OneCameraCaptureSetting characteristics;

    public BusyFlagSupplier(OneCameraCaptureSetting characteristics) {
        super(Boolean.valueOf(false));
        this.characteristics = characteristics;
    }

    /**
     * Checks short-circuit in this order, so an earlier true result stops later getters from being
     * called.
     */
    private boolean isBusy() {
        boolean busy = false;
        if (this.characteristics.isSecondaryEnabled()) {
            return true;
        }
        if (this.characteristics.getCaptureMode().isSyroNixHdr()) {
            return true;
        }
        if (this.characteristics.isSceneDetectEnabled()) {
            return true;
        }
        if (this.characteristics.isSecondaryEnabled()) {
            return true;
        }
        if (this.characteristics.getSceneDetectionSwitch().get()) {
            return true;
        }
        if (this.characteristics.getQrScanEnabled().get()) {
            return true;
        }
        if (this.characteristics.isNightSelfieActive()) {
            busy = true;
        }
        return busy;
    }

    @Override
    public Boolean get() {
        return Boolean.valueOf(isBusy());
    }
}
