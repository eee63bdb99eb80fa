package app.camera.focus;

import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;

/**
 * The AF and AE metering regions to request, in sensor coordinates of the given crop region.
 */
interface ResultRecorder {
    MeteringRectangle[] afRegions(Rect cropRegion);

    MeteringRectangle[] aeRegions(Rect cropRegion);
}
