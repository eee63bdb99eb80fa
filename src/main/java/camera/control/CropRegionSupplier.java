/*
 * Computes a crop rectangle centred on the sensor array whose width and height are the array's
 * divided by the current zoom factor.
 */
package camera.control;

import android.graphics.Rect;

import supplier.ValueSupplier;

public class CropRegionSupplier implements ValueSupplier<Rect> {
    private final Rect sensorArraySize;
    private final ValueSupplier<Float> zoomSupplier;

    public CropRegionSupplier(Rect sensorArraySize, ValueSupplier<Float> zoomSupplier) {
        this.sensorArraySize = sensorArraySize;
        this.zoomSupplier = zoomSupplier;
    }

    @Override
    public Rect get() {
        float zoom = this.zoomSupplier.get().floatValue();
        int centerX = this.sensorArraySize.width() / 2;
        int centerY = this.sensorArraySize.height() / 2;
        // Example: a 4000x3000 array at zoom 2.0 gives deltas 1000 and 750 and the rectangle
        // (1000, 750, 3000, 2250); zoom 1.0 gives the whole array.
        int deltaX = (int) ((0.5f * ((float) this.sensorArraySize.width())) / zoom);
        int deltaY = (int) ((0.5f * ((float) this.sensorArraySize.height())) / zoom);
        return new Rect(centerX - deltaX, centerY - deltaY, centerX + deltaX, centerY + deltaY);
    }
}
