package exif;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.android.camera.ExifHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;

/** Tags written into a JPEG are read back from it, the orientation as a rotation in degrees. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExifReaderTest {

    @Test
    public void orientationAndIsoWrittenIntoJpegAreReadBack() throws Exception {
        ExifReader exif = new ExifReader();
        exif.setTag(exif.buildTag(ExifReader.TAG_ORIENTATION, ExifReader.getOrientationValue(90, false)));
        exif.setTag(exif.buildTag(ExifReader.TAG_ISO, 400));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exif.writeExif(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}, out);

        ExifReader read = ExifHelper.readExif(out.toByteArray());

        assertEquals(90, ExifHelper.getOrientation(read));
        assertEquals(Integer.valueOf(400), read.getTagIntValue(ExifReader.TAG_ISO));
    }
}
