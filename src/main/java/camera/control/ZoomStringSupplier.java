package camera.control;

import android.annotation.TargetApi;
import android.os.Build;

import app.camera2.CameraControl.PhotoRequest.ZoomMode;

import supplier.ValueSupplier;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ZoomStringSupplier implements ValueSupplier<Float> {
    private final ValueSupplier<String> zoomStringSupplier;

    public ZoomStringSupplier(ValueSupplier<String> zoomStringSupplier) {
        this.zoomStringSupplier = zoomStringSupplier;
    }

    @Override
    public Float get() {
        // AUTO maps to 0.0. Any other string must parse as a float, or parseFloat throws.
        if (ZoomMode.AUTO.getValue().equals(this.zoomStringSupplier.get())) {
            return Float.valueOf(0.0f);
        }
        return Float.valueOf(Float.parseFloat(this.zoomStringSupplier.get()));
    }
}
