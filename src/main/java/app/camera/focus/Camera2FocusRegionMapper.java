package app.camera.focus;

import android.graphics.Rect;

import app.camera.util.CameraUtil;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;

/**
 * Maps Camera2 metering regions to picture pixels in the same way as picture face bounds: the crop
 * is first cut to the picture's aspect ratio, and the region is clipped to it.
 */
public class Camera2FocusRegionMapper implements FocusRegionMapper {

    public Camera2FocusRegionMapper(CameraConfig config) {
        // Picture coordinates do not depend on facing or sensor orientation.
    }

    @Override
    public Rect convert(Rect region, ImageSize imageSize, Rect cropRegion) {
        float cropRatio = (float) cropRegion.width() / cropRegion.height();
        float imageRatio = (float) imageSize.getRawWidth() / imageSize.getRawHeight();
        Rect outCropRect = cropRegion;
        if (Math.abs(cropRatio - imageRatio) > 0.01f) {
            outCropRect = CameraUtil.cropToAspectRatio(cropRegion, cropRatio, imageRatio);
        }
        Rect clipped = new Rect(region);
        if (!clipped.intersect(outCropRect)) {
            return new Rect();
        }
        double left = (double) (clipped.left - outCropRect.left) / outCropRect.width();
        double top = (double) (clipped.top - outCropRect.top) / outCropRect.height();
        double right = (double) (clipped.right - outCropRect.left) / outCropRect.width();
        double bottom = (double) (clipped.bottom - outCropRect.top) / outCropRect.height();
        return new Rect(
                (int) (imageSize.getRawWidth() * left),
                (int) (imageSize.getRawHeight() * top),
                (int) (imageSize.getRawWidth() * right),
                (int) (imageSize.getRawHeight() * bottom));
    }
}
