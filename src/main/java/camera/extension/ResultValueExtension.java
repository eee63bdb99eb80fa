/*
 * Float extractor that always returns null; unboxing that result to float would throw.
 */
package camera.extension;

import app.camera.vendor.FloatExtractor;
import app.frame.TotalCaptureResultInfo;

public class ResultValueExtension extends FloatExtractor {
    @Override
    public Float extractFloat(TotalCaptureResultInfo totalCaptureResultInfo) {
        return null;
    }
}
