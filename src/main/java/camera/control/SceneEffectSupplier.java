package camera.control;

import app.camera2.CameraControl;
import observable.Setting;
import supplier.ValueSupplier;

public class SceneEffectSupplier implements ValueSupplier<Integer> {
    private final Setting<CameraControl.ColorEffect> sceneSupplier;

    public SceneEffectSupplier(Setting<CameraControl.ColorEffect> sceneSupplier) {
        this.sceneSupplier = sceneSupplier;
    }

    /**
     * Passes the effect's numeric value through. The setting must hold a non-null effect, or this
     * throws.
     */
    @Override
    public Integer get() {
        return sceneSupplier.get().getValue();
    }
}
