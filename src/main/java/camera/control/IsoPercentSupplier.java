/*
 * Converts a manual ISO string into a percentage of maxIso for use as a sensitivity boost, with
 * 100 as the floor.
 */
package camera.control;

import android.annotation.TargetApi;
import android.os.Build;

import app.camera2.CameraControl;
import supplier.ValueSupplier;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class IsoPercentSupplier implements ValueSupplier<Integer> {
    private final ValueSupplier<String> exposureString;
    private final ValueSupplier<String> isoString;
    private final int maxIso;

    public IsoPercentSupplier(ValueSupplier<String> isoSupplier, ValueSupplier<String> exposureSupplier, int maxIso) {
        isoString = isoSupplier;
        exposureString = exposureSupplier;
        this.maxIso = maxIso;
    }

    @Override
    public Integer get() {
        if (CameraControl.PhotoRequest.ZoomMode.AUTO.getValue().equals(isoString.get()) ||
                CameraControl.PhotoRequest.IsoMode.AUTO.getValue().equals(exposureString.get())) {
            return 100;
        }
        int iso = Integer.parseInt(isoString.get());
        // At or below maxIso no boost is applied, so the result stays at 100.
        if (maxIso >= iso) {
            return 100;
        }
        // Integer math: with maxIso 3200, an iso of 6400 gives 200 and an iso of 4000 gives 125.
        return iso * 100 / maxIso;
    }
}
