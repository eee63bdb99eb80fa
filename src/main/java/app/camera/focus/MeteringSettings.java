package app.camera.focus;

import android.hardware.camera2.params.MeteringRectangle;

/**
 * Size and weight of the metering regions put around a tapped point.
 */
public class MeteringSettings {
    /** Side of the AF region as a fraction of the shorter side of the crop region. */
    private static final float AF_REGION_FRACTION = 0.1f;
    /** Side of the AE region as a fraction of the shorter side of the crop region. */
    private static final float AE_REGION_FRACTION = 0.15f;

    public float getAfRegionFraction() {
        return AF_REGION_FRACTION;
    }

    public float getAeRegionFraction() {
        return AE_REGION_FRACTION;
    }

    public int getMeteringWeight() {
        return MeteringRectangle.METERING_WEIGHT_MAX;
    }
}
