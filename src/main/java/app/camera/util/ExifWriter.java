package app.camera.util;

import android.hardware.camera2.CaptureResult;
import android.location.Location;
import android.util.Rational;

import com.google.common.base.Optional;

import java.util.HashMap;

import app.camera.process.ImageResult;
import app.frame.TotalCaptureResultInfo;
import exif.ExifReader;

/**
 * Fills the EXIF tags of a picture from what is known of it: the orientation from the rotation of
 * the image, and the ISO, shutter speed, white balance (auto or manual) and, when focused by hand,
 * the subject distance from its capture result; and the location, when there is one, as GPS tags.
 */
public class ExifWriter {
    private final ExifReader exif;

    public ExifWriter(ExifReader exif) {
        this.exif = exif;
    }

    public void write(Optional<ImageResult.ImageSize> size, Optional<TotalCaptureResultInfo> result,
            HashMap<Integer, Object> extras, Optional<Location> location) {
        if (size.isPresent()) {
            exif.setTag(exif.buildTag(ExifReader.TAG_ORIENTATION,
                    ExifReader.getOrientationValue(size.get().rotation.getDegrees(), false)));
        }
        if (result.isPresent() && result.get() != null) {
            Integer iso = result.get().get(CaptureResult.SENSOR_SENSITIVITY);
            if (iso != null) {
                exif.setTag(exif.buildTag(ExifReader.TAG_ISO, iso));
            }
            Long exposureNs = result.get().get(CaptureResult.SENSOR_EXPOSURE_TIME);
            if (exposureNs != null && exposureNs > 0) {
                // APEX shutter speed value: -log2 of the exposure time in seconds.
                double apex = -Math.log(exposureNs / 1e9) / Math.log(2);
                exif.setTag(exif.buildTag(ExifReader.TAG_SHUTTER_SPEED,
                        new Rational((int) Math.round(apex * 1000), 1000)));
            }
            Integer awb = result.get().get(CaptureResult.CONTROL_AWB_MODE);
            if (awb != null) {
                exif.setTag(exif.buildTag(ExifReader.TAG_WHITE_BALANCE, awb == CaptureResult.CONTROL_AWB_MODE_AUTO ? 0 : 1));
            }
            // The lens focus distance is in diopters; the subject distance in metres.
            Float diopters = result.get().get(CaptureResult.LENS_FOCUS_DISTANCE);
            Integer af = result.get().get(CaptureResult.CONTROL_AF_MODE);
            if (af != null && af == CaptureResult.CONTROL_AF_MODE_OFF && diopters != null && diopters > 0) {
                exif.setTag(exif.buildTag(ExifReader.TAG_SUBJECT_DISTANCE,
                        new Rational(Math.round(1000 / diopters), 1000)));
            }
        }
        if (location.isPresent()) {
            double latitude = location.get().getLatitude();
            double longitude = location.get().getLongitude();
            exif.setTag(exif.buildTag(ExifReader.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N"));
            exif.setTag(exif.buildTag(ExifReader.TAG_GPS_LATITUDE, toDegreesMinutesSeconds(latitude)));
            exif.setTag(exif.buildTag(ExifReader.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E"));
            exif.setTag(exif.buildTag(ExifReader.TAG_GPS_LONGITUDE, toDegreesMinutesSeconds(longitude)));
        }
    }

    /** The size of a coordinate as whole degrees, whole minutes and seconds to 1/1000. */
    private static Rational[] toDegreesMinutesSeconds(double coordinate) {
        double minutes = (Math.abs(coordinate) % 1) * 60;
        return new Rational[] {new Rational((int) Math.abs(coordinate), 1), new Rational((int) minutes, 1),
                new Rational((int) Math.round((minutes % 1) * 60000), 1000)};
    }
}
