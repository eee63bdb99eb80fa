/*
 * Forwards the integer value of the current color effect setting, read on each call; a null
 * setting value throws.
 */
package camera.control;

import app.camera2.CameraControl;
import observable.Setting;
import supplier.ValueSupplier;

public class SceneEffectSupplier implements ValueSupplier<Integer> {
    private final Setting<CameraControl.ColorEffect> effectSupplier;

    public SceneEffectSupplier(Setting<CameraControl.ColorEffect> effectSupplier) {
        this.effectSupplier = effectSupplier;
    }

    @Override
    public Integer get() {
        return effectSupplier.get().getValue();
    }
}
