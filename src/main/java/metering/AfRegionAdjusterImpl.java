package metering;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.params.MeteringRectangle;

import java.util.ArrayList;
import java.util.List;

import app.camera.focus.Camera2FocusRegionMapper;
import app.camera.focus.FocusRegionMapper;
import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;

/**
 * Maps each region into the picture first (the crop cut to the picture's aspect ratio), then turns
 * the picture by the preview's display orientation and mirrors it for the front camera.
 */
public class AfRegionAdjusterImpl implements AfRegionAdjuster {
    private final CameraConfig config;
    private final FocusRegionMapper pictureMapper;

    public AfRegionAdjusterImpl(CameraConfig config) {
        this.config = config;
        this.pictureMapper = new Camera2FocusRegionMapper(config);
    }

    @Override
    public Rect[] adjust(MeteringRectangle[] regions, ImageSize pictureSize, Rect cropRegion, int displayRotation) {
        boolean front = config.getFacing() == CameraControl.CameraFacing.FRONT;
        int sensorOrientation = config.getSensorOrientation();
        // The orientation the preview is shown in, as Camera.setDisplayOrientation computes it.
        int orientation = front ? (sensorOrientation + displayRotation) % 360
                : (sensorOrientation - displayRotation + 360) % 360;
        float width = pictureSize.getRawWidth();
        float height = pictureSize.getRawHeight();
        // Picture pixels to -1000..1000 around the picture's centre, turned, then mirrored.
        Matrix matrix = new Matrix();
        matrix.setTranslate(-width / 2f, -height / 2f);
        matrix.postScale(2000f / width, 2000f / height);
        matrix.postRotate(orientation);
        if (front) {
            matrix.postScale(-1f, 1f);
        }
        List<Rect> adjusted = new ArrayList<>();
        for (MeteringRectangle region : regions) {
            Rect inPicture = pictureMapper.convert(region.getRect(), pictureSize, cropRegion);
            if (inPicture.isEmpty()) {
                continue;
            }
            RectF mapped = new RectF(inPicture);
            matrix.mapRect(mapped);
            Rect out = new Rect();
            mapped.round(out);
            adjusted.add(out);
        }
        return adjusted.toArray(new Rect[0]);
    }
}
