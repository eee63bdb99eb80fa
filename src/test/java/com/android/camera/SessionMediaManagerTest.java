/*
 * Calls SessionMediaManager's static save methods with inputs whose bytes cannot be encoded or
 * written. Each test checks that the save returns null and that the images table has the same
 * number of rows as before. setUp registers a HostMediaStore provider under the MediaStore
 * authority, and entries() counts every row of the external images table through it.
 */
package com.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.hardware.camera2.CameraCharacteristics;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import exif.ExifReader;
import standin.host.HostMediaStore;

/** A save whose bytes cannot be written gives no Uri and leaves no MediaStore entry. */
@RunWith(RobolectricTestRunner.class)
public class SessionMediaManagerTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
    }

    private int entries() {
        // No projection, selection or order, so every image row is counted; the try closes the
        // cursor.
        try (Cursor rows = context.getContentResolver().query(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null, null)) {
            return rows.getCount();
        }
    }

    @Test
    public void aHeifThatCannotBeEncodedIsNotSaved() {
        // Counted before the call, so the test does not depend on the provider starting empty.
        int before = entries();
        // A 640x480 frame needs 460,800 bytes of YUV; the encoder is handed fewer and fails.
        Uri uri = SessionMediaManager.addImage(context.getContentResolver(), "IMG_1", false, 1000L, null, 0,
                new ExifReader(), new byte[1000], 640, 480, false, "image/heif");

        assertNull(uri);
        assertEquals(before, entries());
    }

    @Test
    public void aDngThatCannotBeWrittenIsNotSaved() {
        int before = entries();
        // DngCreator refuses characteristics without a timestamp source.
        Uri uri = SessionMediaManager.addDngImage(TotalCaptureResultBuilder.newBuilder().build(),
                ShadowCameraCharacteristics.newCameraCharacteristics(), context.getContentResolver(), "IMG_2",
                false, 1000L, null, 0, new ExifReader(), new byte[64 * 48 * 2], 64, 48, "image/raw");

        assertNull(uri);
        assertEquals(before, entries());
    }
}
