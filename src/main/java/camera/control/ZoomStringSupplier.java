/*
 * Turns a string setting into a Float: the AUTO zoom value gives 0, and any other string is parsed
 * as a number.
 */
package camera.control;

import android.annotation.TargetApi;
import android.os.Build;

import app.camera2.CameraControl.PhotoRequest.ZoomMode;

import supplier.ValueSupplier;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ZoomStringSupplier implements ValueSupplier<Float> {
    private final ValueSupplier<String> focusModeSupplier;

    public ZoomStringSupplier(ValueSupplier<String> focusModeSupplier) {
        this.focusModeSupplier = focusModeSupplier;
    }

    @Override
    public Float get() {
        if (ZoomMode.AUTO.getValue().equals(this.focusModeSupplier.get())) {
            return Float.valueOf(0.0f);
        }
        // A null or non-numeric string makes parseFloat throw; the supplier is read a second time
        // here.
        return Float.valueOf(Float.parseFloat(this.focusModeSupplier.get()));
    }
}
