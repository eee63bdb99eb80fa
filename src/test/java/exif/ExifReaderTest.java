/*
 * Round-trips EXIF data through a minimal JPEG. Tags are set on an ExifReader and written with
 * writeExif around a four-byte JPEG, then read back one of two ways. The first test uses
 * ExifHelper, the app's own reader; the second uses the platform ExifInterface, so the GPS tags
 * that ExifWriter produces are checked against a reader outside the app.
 */
package exif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.media.ExifInterface;

import app.camera.util.ExifWriter;

import com.android.camera.ExifHelper;
import com.google.common.base.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/** Tags written into a JPEG are read back from it, the orientation as a rotation in degrees. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExifReaderTest {

    @Test
    public void orientationAndIsoWrittenIntoJpegAreReadBack() throws Exception {
        ExifReader exif = new ExifReader();
        // getOrientationValue turns a rotation of 90, with false as its second argument, into the
        // tag's orientation value; the first assertion checks that ExifHelper.getOrientation maps
        // it back to 90.
        exif.setTag(exif.buildTag(ExifReader.TAG_ORIENTATION, ExifReader.getOrientationValue(90, false)));
        exif.setTag(exif.buildTag(ExifReader.TAG_ISO, 400));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exif.writeExif(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}, out);

        ExifReader read = ExifHelper.readExif(out.toByteArray());

        assertEquals(90, ExifHelper.getOrientation(read));
        assertEquals(Integer.valueOf(400), read.getTagIntValue(ExifReader.TAG_ISO));
    }

    @Test
    public void locationIsWrittenAsGpsTagsThatThePhoneReads() throws Exception {
        Location fix = new Location("gps");
        fix.setLatitude(-33.8568);
        fix.setLongitude(151.2153);
        ExifReader exif = new ExifReader();
        // Every argument but the location is absent or an empty map, so only the GPS tags derived
        // from the fix are written.
        new ExifWriter(exif).write(Optional.absent(), Optional.absent(), new HashMap<>(), Optional.of(fix));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exif.writeExif(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}, out);

        float[] latLong = new float[2];
        // getLatLong returns false when the GPS tags are missing or unreadable; otherwise it fills
        // latitude then longitude in signed degrees, with south and west negative.
        assertTrue(new ExifInterface(new ByteArrayInputStream(out.toByteArray())).getLatLong(latLong));

        // The 1e-4 degree tolerance allows for rounding when the coordinates are stored as EXIF
        // rationals.
        assertEquals(-33.8568, latLong[0], 1e-4);
        assertEquals(151.2153, latLong[1], 1e-4);
    }
}
