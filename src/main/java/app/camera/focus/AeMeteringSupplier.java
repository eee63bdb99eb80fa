/*
 * Produces AE metering rectangles on demand by asking the current ResultRecorder for its aeRegions
 * within the current rectangle. Both suppliers are read on every get, so changes to either take
 * effect without rebuilding this object.
 */
package app.camera.focus;

import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;

import supplier.ValueSupplier;

class AeMeteringSupplier implements ValueSupplier<MeteringRectangle[]> {
    private final ValueSupplier<ResultRecorder> provider;
    private final ValueSupplier<Rect> rectSupplier;

    public AeMeteringSupplier(ValueSupplier<ResultRecorder> provider,
            ValueSupplier<Rect> rectSupplier) {
        this.provider = provider;
        this.rectSupplier = rectSupplier;
    }

    @Override
    public MeteringRectangle[] get() {
        ResultRecorder regions = provider.get();
        return regions.aeRegions(rectSupplier.get());
    }
}
