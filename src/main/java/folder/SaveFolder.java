package folder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;

import logging.Log2;

/**
 * A place in MediaStore that captures are saved to. A row is inserted pending, the bytes are
 * written to it, and the update then publishes it with its final metadata.
 */
public abstract class SaveFolder {

    /** The image collection this folder inserts into for the MIME type. */
    protected abstract Uri getImageCollection(String mimeType);

    /** The video collection this folder inserts into. */
    protected abstract Uri getVideoCollection();

    public abstract Log2.LogTag getLogTag();

    /** Whether this folder is the one to save to, given the session and locked folder switches. */
    public abstract boolean matches(Uri uri, boolean sessionEnabled, boolean lockedFolderEnabled);

    private static ContentValues imageValues(String filename, long date, Location location, int orientation,
                                             long size, String relativePath, int width, int height,
                                             String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, filename);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, date);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        values.put(MediaStore.Images.ImageColumns.SIZE, size);
        values.put(MediaStore.Images.ImageColumns.WIDTH, width);
        values.put(MediaStore.Images.ImageColumns.HEIGHT, height);
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, relativePath);
        if (location != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
        }
        return values;
    }

    /** Inserts the row of a picture, pending until updateImage; null when MediaStore refuses it. */
    public Uri insertImage(ContentResolver resolver, String filename, long date, Location location,
                           int orientation, long size, String relativePath, int width, int height,
                           String mimeType) {
        ContentValues values = imageValues(filename, date, location, orientation, size, relativePath,
                width, height, mimeType);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        try {
            return resolver.insert(getImageCollection(mimeType), values);
        } catch (RuntimeException e) {
            Log2.error(getLogTag(), "insertImage failed for " + filename, e);
            return null;
        }
    }

    /** Publishes a picture whose bytes are written, with its final metadata. */
    public void updateImage(Uri contentUri, ContentResolver resolver, String filename, long date,
                            Location location, int orientation, long size, String relativePath,
                            int width, int height, String mimeType) {
        ContentValues values = imageValues(filename, date, location, orientation, size, relativePath,
                width, height, mimeType);
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(contentUri, values, null, null);
    }

    /** Whether rows are inserted pending and need updateImage once their bytes are written. */
    public boolean needsUpdate() {
        return true;
    }

    /** Where the bytes of a thumbnail-only save of the picture go: the picture's own row. */
    public Uri getThumbnailUri(Uri contentUri) {
        return contentUri;
    }

    public Uri insertVideo(ContentResolver resolver, ContentValues values) {
        try {
            return resolver.insert(getVideoCollection(), values);
        } catch (RuntimeException e) {
            Log2.error(getLogTag(), "insertVideo failed", e);
            return null;
        }
    }

    /** Gives a saved video its final metadata (and publishes it when the values say so). */
    public void updateVideo(Uri contentUri, ContentResolver resolver, ContentValues values) {
        resolver.update(contentUri, values, null, null);
    }

    /** A row can be deleted when MediaStore still has it. */
    public static boolean canDelete(Uri uri, ContentResolver resolver) {
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns._ID}, null, null, null)) {
            return cursor != null && cursor.moveToFirst();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
