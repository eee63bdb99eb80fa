package metering;

import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;

import app.camera.util.ImageSize;

/**
 * Turns the AF regions of a capture result into regions of the preview as the debug overlay draws
 * them: -1000..1000 on both axes of the preview, as seen on the display.
 */
public interface AfRegionAdjuster {
    /**
     * @param regions         AF regions in active array coordinates
     * @param pictureSize     size of the picture the preview shows
     * @param cropRegion      active array crop of the request (zoom)
     * @param displayRotation rotation of the display in degrees
     * @return the regions that lie inside the crop, mapped to the preview
     */
    Rect[] adjust(MeteringRectangle[] regions, ImageSize pictureSize, Rect cropRegion, int displayRotation);
}
