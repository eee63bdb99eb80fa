package app.camera.focus;

import android.graphics.Rect;

import app.camera.util.ImageSize;

/**
 * Maps a metering region in sensor (active array) coordinates to pixel coordinates of a picture.
 *
 * @see Camera2FocusRegionMapper
 */
public interface FocusRegionMapper {
    /**
     * @param region     metering region in active array coordinates
     * @param imageSize  raw size of the picture
     * @param cropRegion active array crop the picture was taken with
     * @return the region in picture pixels, empty when it lies outside the crop
     */
    Rect convert(Rect region, ImageSize imageSize, Rect cropRegion);
}
