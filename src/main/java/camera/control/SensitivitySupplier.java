/*
 * Supplies a manual sensor sensitivity from the ISO string, or null when the ISO string equals
 * ZoomMode.AUTO's value or the exposure string equals IsoMode.AUTO's value.
 */
package camera.control;

import android.annotation.TargetApi;
import android.os.Build;

import app.camera2.CameraControl;
import supplier.ValueSupplier;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SensitivitySupplier implements ValueSupplier<Integer> {
    private final ValueSupplier<String> isoString;
    private final ValueSupplier<String> exposureTimeString;

    public SensitivitySupplier(ValueSupplier<String> isoSupplier, ValueSupplier<String> exposureTimeSupplier) {
        isoString = isoSupplier;
        exposureTimeString = exposureTimeSupplier;
    }

    @Override
    public Integer get() {
        if (CameraControl.PhotoRequest.ZoomMode.AUTO.getValue().equals(isoString.get()) ||
                CameraControl.PhotoRequest.IsoMode.AUTO.getValue().equals(exposureTimeString.get())) {
            return null;
        }
        // Integer.parseInt rejects fractional or non-numeric strings with NumberFormatException,
        // unlike the double parse used for exposure time.
        return Integer.parseInt(isoString.get());
    }
}
