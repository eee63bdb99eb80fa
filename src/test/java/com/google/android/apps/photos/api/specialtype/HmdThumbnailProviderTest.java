/*
 * Registers the provider under its authority in Robolectric and queries it through the content
 * resolver. Pictures are inserted into the media store with a registered byte stream: a small JPEG
 * whose XMP carries a SpecialTypeID. The type query under /type/ answers with that id when the
 * type is known and with an empty cursor when it is not. A video's processing thumbnail, opened
 * under /processing/, must be the later of two placeholders given to the processing list. Three
 * singletons are cleared before each test so that no state from an earlier application carries
 * over.
 */
package com.google.android.apps.photos.api.specialtype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import app.camera.util.AppContext;

import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.SerializeOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HmdThumbnailProviderTest {
    /**
     * The authority both registers the provider and prefixes every query and call URI below.
     */
    private static final String AUTHORITY = "com.hmdglobal.app.camera.specialtypes";
    /**
     * The namespace under which SpecialTypeID is written into the XMP.
     */
    private static final String CAMERA_NS = "http://ns.google.com/photos/1.0/camera/";

    @Before
    public void freshSingletons() {
        // The app's context, the provider's database and the processing list are process-wide;
        // each test has a fresh application.
        ReflectionHelpers.setStaticField(AppContext.class, "instance", null);
        ReflectionHelpers.setStaticField(SpecialTypeDbHelper.class, "instance", null);
        // The provider's database and the processing list are cleared along with the context, so
        // each test builds them again.
        ReflectionHelpers.setStaticField(ProcessingManager.class, "instance", null);
    }

    /** A JPEG header with an APP1 XMP segment carrying the given SpecialTypeID. */
    private static byte[] jpegWithSpecialType(String typeId) throws Exception {
        // Registering the namespace with a prefix lets the property be set and serialized under
        // it.
        XMPMetaFactory.getSchemaRegistry().registerNamespace(CAMERA_NS, "GCamera");
        XMPMeta meta = XMPMetaFactory.create();
        meta.setProperty(CAMERA_NS, "SpecialTypeID", typeId);
        // Without the packet wrapper, the buffer holds only the XMP body, which goes straight
        // after the signature.
        byte[] xmp = XMPMetaFactory.serializeToBuffer(meta, new SerializeOptions().setOmitPacketWrapper(true));
        // The signature's closing NUL byte is part of the segment and counts toward its length.
        byte[] signature = "http://ns.adobe.com/xap/1.0/\0".getBytes("US-ASCII");
        // The length counts its own two bytes plus signature and payload. For example, a 29-byte
        // signature and a 300-byte payload give 2 + 29 + 300 = 331.
        int length = 2 + signature.length + xmp.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The length goes in two bytes, high byte first, and the byte cast keeps the low 8 bits:
        // 331 is written as 1 and 75.
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length});
        out.write(signature);
        out.write(xmp);
        // The closing bytes mean the stream does not end inside the XMP segment.
        out.write(new byte[]{(byte) 0xFF, (byte) 0xDA, 0, 2, (byte) 0xFF, (byte) 0xD9});
        return out.toByteArray();
    }

    @Test
    public void typeQueryReadsTheSpecialTypeFromThePicturesXmp() throws Exception {
        Robolectric.setupContentProvider(HmdThumbnailProvider.class, AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri picture = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        // Opening the picture's URI through the resolver returns this stream, so the provider
        // reads these bytes.
        shadowOf(resolver).registerInputStream(picture,
                new ByteArrayInputStream(jpegWithSpecialType("PORTRAIT_TYPE")));
        // The last path segment of the inserted URI is the row id that the type query is addressed
        // by.
        long id = Long.parseLong(picture.getLastPathSegment());

        try (Cursor cursor = resolver.query(Uri.parse("content://" + AUTHORITY + "/type/" + id),
                null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The id read from the XMP comes back in the special_type_id column.
            assertEquals("PORTRAIT_TYPE", cursor.getString(cursor.getColumnIndexOrThrow("special_type_id")));
        }
        // The provider's version call reports 4.
        assertEquals(4, resolver.call(Uri.parse("content://" + AUTHORITY), "version", null, null).getInt("version"));
    }

    @Test
    public void typeQueryOfAnUnknownSpecialTypeGivesNoType() throws Exception {
        Robolectric.setupContentProvider(HmdThumbnailProvider.class, AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri picture = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        shadowOf(resolver).registerInputStream(picture,
                new ByteArrayInputStream(jpegWithSpecialType("NEWER_TYPE")));
        long id = Long.parseLong(picture.getLastPathSegment());

        try (Cursor cursor = resolver.query(Uri.parse("content://" + AUTHORITY + "/type/" + id),
                null, null, null, null)) {
            // An id the provider does not know yields no row at all, rather than a row carrying
            // the raw id.
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void processingThumbOfAVideoIsTheLatestPlaceholder() throws Exception {
        Robolectric.setupContentProvider(HmdThumbnailProvider.class, AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri video = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        // A recording's placeholder is shown twice, each time added and removed at once.
        for (int color : new int[] {Color.RED, Color.BLUE}) {
            Bitmap placeholder = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            placeholder.eraseColor(color);
            ProcessingManager.getInstance().addProcessingMedia(video, placeholder,
                    ProcessingManager.MediaType.VIDEO);
            ProcessingManager.getInstance().removeProcessingMedia(video);
        }

        Uri thumb = Uri.parse("content://" + AUTHORITY + "/processing/" + video.getLastPathSegment());
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(thumb, "r")) {
            Bitmap shown = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
            int pixel = shown.getPixel(4, 4);
            // The centre pixel of the 8 by 8 thumb must be strongly blue and barely red, which
            // matches the second placeholder.
            assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
        }
    }
}
