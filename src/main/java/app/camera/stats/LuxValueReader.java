/*
 * Reads the float lux value from a capture result through the aecLux key.
 */
package app.camera.stats;

import app.camera.vendor.FloatExtractor;
import app.frame.TotalCaptureResultInfo;

public class LuxValueReader extends FloatExtractor {

    @Override
    public Float extractFloat(TotalCaptureResultInfo result) {
        return result.get(StatsKeys.aecLux);
    }
}
