/*
 * Supplies a manual exposure time parsed from a string, or null when either input string equals
 * its AUTO value.
 */
package camera.control;

import android.annotation.TargetApi;
import android.os.Build;

import app.camera2.CameraControl;
import supplier.ValueSupplier;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ExposureTimeSupplier implements ValueSupplier<Long> {
    private final ValueSupplier<String> isoString;
    private final ValueSupplier<String> exposureTimeString;
    private final long maxSpeed;

    public ExposureTimeSupplier(ValueSupplier<String> isoSupplier, ValueSupplier<String> exposureTimeSupplier, long maxSpeed) {
        isoString = isoSupplier;
        exposureTimeString = exposureTimeSupplier;
        this.maxSpeed = maxSpeed;
    }

    @Override
    public Long get() {
        if (CameraControl.PhotoRequest.ZoomMode.AUTO.getValue().equals(isoString.get()) ||
                CameraControl.PhotoRequest.IsoMode.AUTO.getValue().equals(exposureTimeString.get())) {
            return null;
        }
        // Parsed as a double then truncated, so a fractional string is accepted; a non-numeric one
        // throws NumberFormatException.
        long exposure = (long) Double.parseDouble(exposureTimeString.get());
        // A maxSpeed of zero or less disables the cap; with maxSpeed 100, an exposure of 250 gives
        // 100.
        return maxSpeed > 0 && exposure > maxSpeed ? maxSpeed : exposure;
    }
}
