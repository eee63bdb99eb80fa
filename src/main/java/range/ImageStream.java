package range;

/**
 * Linear map from a lens domain [domainLow, domainHigh] (focus distance in diopters) onto
 * [rangeLow, rangeHigh], the radius ratio that the focus indicator draws.
 */
public class ImageStream {
    private final float domainLow;
    private final float domainHigh;
    private final float rangeLow;
    private final float rangeHigh;

    public ImageStream(float domainLow, float domainHigh, float rangeLow, float rangeHigh) {
        this.domainLow = domainLow;
        this.domainHigh = domainHigh;
        this.rangeLow = rangeLow;
        this.rangeHigh = rangeHigh;
    }

    public boolean isInRange(float value) {
        return value >= domainLow && value <= domainHigh;
    }

    public float toRadiusRatio(float value) {
        if (domainHigh == domainLow) {
            return rangeLow;
        }
        return rangeLow + (value - domainLow) * (rangeHigh - rangeLow) / (domainHigh - domainLow);
    }
}
