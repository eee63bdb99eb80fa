/*
 * Sensor range provider that reads nothing from the characteristics it is given: orientation 0,
 * fixed [0, 0] ranges, a null exposure-time range, and no range reported as supported.
 */
package camera.extension;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Range;

import app.camera.util.ImageSize;
import app.camera.vendor.SensorRangeProvider;

import logging.Log2;

public class CharacteristicsExtension extends SensorRangeProvider {


    private static final Log2.LogTag TAG = new Log2.LogTag("MTKCharacteristicsExtension");

    @Override
    public int getSensorOrientation(CameraCharacteristics cameraCharacteristics) {
        return 0;
    }

    @Override
    public Range<Integer> getFpsRange(CameraCharacteristics cameraCharacteristics) {
        return new Range<>(0, 0);
    }

    @Override
    public Range<Integer> getExposureCompensationRange(CameraCharacteristics cameraCharacteristics) {
        return new Range<>(0, 0);
    }

    /**
     * Unlike the other range methods this returns null, not a [0, 0] range.
     */
    @Override
    public Range<Long> getExposureTimeRange(CameraCharacteristics cameraCharacteristics) {
        return null;
    }

    @Override
    public boolean isRangeSupported(CameraCharacteristics cameraCharacteristics, ImageSize imageSize, Range<Integer> range) {
        return false;
    }
}
