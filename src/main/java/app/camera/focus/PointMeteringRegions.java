package app.camera.focus;

import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;

/**
 * Metering regions around one point of the picture. The point comes in normalized (0..1)
 * coordinates of the upright picture and is turned into sensor coordinates by the sensor
 * orientation. The AF region always sits at the point; the AE region only when exposure is to be
 * metered there too, else AE meters the whole frame.
 */
final class PointMeteringRegions implements ResultRecorder {
    private final PointF sensorPoint;
    private final boolean meterExposure;
    private final MeteringSettings settings;

    PointMeteringRegions(float x, float y, int sensorOrientation, boolean meterExposure,
                         MeteringSettings settings) {
        this.sensorPoint = toSensor(x, y, sensorOrientation);
        this.meterExposure = meterExposure;
        this.settings = settings;
    }

    /**
     * Turns a point of the upright picture back by the sensor orientation: at 90 degrees, (0.75,
     * 0.5) becomes (0.5, 0.25).
     */
    private static PointF toSensor(float x, float y, int sensorOrientation) {
        switch ((sensorOrientation % 360 + 360) % 360) {
            case 90:
                return new PointF(y, 1.0f - x);
            case 180:
                return new PointF(1.0f - x, 1.0f - y);
            case 270:
                return new PointF(1.0f - y, x);
            default:
                return new PointF(x, y);
        }
    }

    @Override
    public MeteringRectangle[] afRegions(Rect cropRegion) {
        return new MeteringRectangle[]{region(cropRegion, settings.getAfRegionFraction())};
    }

    @Override
    public MeteringRectangle[] aeRegions(Rect cropRegion) {
        if (!meterExposure) {
            return NoMeteringRegions.getInstance().aeRegions(cropRegion);
        }
        return new MeteringRectangle[]{region(cropRegion, settings.getAeRegionFraction())};
    }

    /**
     * A square of the given fraction of the crop's shorter side, centred on the point and moved
     * inside the crop where it would stick out.
     */
    private MeteringRectangle region(Rect crop, float fraction) {
        int side = Math.max(1, (int) (Math.min(crop.width(), crop.height()) * fraction));
        int centerX = crop.left + (int) (sensorPoint.x * crop.width());
        int centerY = crop.top + (int) (sensorPoint.y * crop.height());
        int left = Math.max(crop.left, Math.min(centerX - side / 2, crop.right - side));
        int top = Math.max(crop.top, Math.min(centerY - side / 2, crop.bottom - side));
        return new MeteringRectangle(left, top, side, side, settings.getMeteringWeight());
    }
}
