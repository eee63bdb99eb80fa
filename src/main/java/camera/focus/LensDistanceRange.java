/*
 * Turns the lens's minimum focus distance and hyperfocal distance into an ImageStream. Its first
 * two values are those distances in ascending order, and its last two are 0 and 1.
 */
package camera.focus;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraCharacteristics;

import range.ImageStream;

@TargetApi(21)
public class LensDistanceRange {
    public static ImageStream fromCharacteristics(CameraCharacteristics cameraCharacteristics) {
        Float minimumFocusDistance = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        Float hyperfocalDistance = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
        // When neither key is reported, the result is the all-zero stream from empty(). When only
        // one is missing, it counts as 0, so a minimum of 10 alone gives (0, 10, 0, 1).
        if (minimumFocusDistance == null && hyperfocalDistance == null) {
            return empty();
        }
        Float minimum = minimumFocusDistance == null ? Float.valueOf(0) : minimumFocusDistance;
        Float hyperfocal = hyperfocalDistance == null ? Float.valueOf(0) : hyperfocalDistance;
        // The comparison keeps the lower value first: a minimum of 10 and a hyperfocal of 0.5 give
        // (0.5, 10, 0, 1).
        return minimum.floatValue() > hyperfocal.floatValue() ? new ImageStream(hyperfocal.floatValue(), minimum.floatValue(), 0.0f, 1.0f) : new ImageStream(minimum.floatValue(), hyperfocal.floatValue(), 0.0f, 1.0f);
    }

    public static ImageStream empty() {
        return new ImageStream(0.0f, 0.0f, 0.0f, 0.0f);
    }
}
