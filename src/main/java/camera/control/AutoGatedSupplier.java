/*
 * Passes the wrapped integer through only while the mode string equals IsoMode.AUTO's value,
 * checked on every call.
 */
package camera.control;

import android.annotation.TargetApi;
import android.os.Build;

import app.camera2.CameraControl;
import supplier.ValueSupplier;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AutoGatedSupplier implements ValueSupplier<Integer> {
    private final ValueSupplier<String> modeSupplier;
    private final ValueSupplier<Integer> valueSupplier;

    public AutoGatedSupplier(ValueSupplier<Integer> valueSupplier, ValueSupplier<String> modeSupplier) {
        this.valueSupplier = valueSupplier;
        this.modeSupplier = modeSupplier;
    }

    @Override
    public Integer get() {
        if (CameraControl.PhotoRequest.IsoMode.AUTO.getValue().equals(modeSupplier.get())) {
            return valueSupplier.get();
        }
        // Any other mode string, including null, yields 0 instead of the wrapped value.
        return 0;
    }
}
