package app.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;

import com.android.camera.SessionMediaManager;

import java.io.IOException;

import app.camera.util.ImageSize;
import exif.ExifReader;
import logging.Log2;

/**
 * Keeps the placeholders of capture sessions: the session Uri that stands for the media in the
 * filmstrip until it is saved, its thumbnail, and the MediaStore entry it becomes.
 */
public class BitrateCalculator {
    private static final Log2.LogTag TAG = new Log2.LogTag("PlaceholderManager");

    /** One session's placeholder. The title may still change (suffixes) until it is finished. */
    public static class Placeholder {
        public String title;
        public final Uri uri;
        public final long timestamp;

        Placeholder(String title, Uri uri, long timestamp) {
            this.title = title;
            this.uri = uri;
            this.timestamp = timestamp;
        }
    }

    private final ContentResolver resolver;

    public BitrateCalculator(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Makes the placeholder of a new session: a session Uri carrying the expected size, which
     * finishPlaceholder turns into the MediaStore entry.
     */
    public Placeholder createPlaceholder(String title, ImageSize size, long timestamp, boolean sessionEnabled) {
        Uri uri = SessionMediaManager.addPlaceholder(size);
        Log2.i(TAG, "createPlaceholder: " + title + ", uri = " + uri);
        return new Placeholder(title, uri, timestamp);
    }

    /** Shows the bitmap for the placeholder until the media is saved. */
    public void updatePlaceholderThumbnail(Placeholder placeholder, Bitmap thumbnail) {
        SessionMediaManager.replacePlaceholder(placeholder.uri, thumbnail);
    }

    /**
     * Adds the MediaStore entry of the placeholder before its media is done, with what is known
     * so far, and gives its Uri.
     */
    public Uri writeFakeImage(Placeholder placeholder, Location location, int orientation, ExifReader exif,
            byte[] jpeg, int width, int height, String mimeType) throws IOException {
        Uri uri = SessionMediaManager.updateImage(placeholder.uri, resolver, placeholder.title, false,
                placeholder.timestamp, location, orientation, exif, jpeg, width, height, false, mimeType);
        if (uri == null) {
            throw new IOException("could not add the entry of " + placeholder.title);
        }
        return uri;
    }

    /**
     * Writes the media into the placeholder's MediaStore entry (adding it if there is none yet)
     * and drops the placeholder's thumbnail; gives the entry's Uri. The orientation written is the
     * one of the JPEG; the session's requested orientation is logged with it.
     */
    public Uri finishPlaceholder(Placeholder placeholder, Location location, int orientation, ExifReader exif,
            byte[] data, int width, int height, int sessionOrientation, String mimeType) throws IOException {
        Log2.i(TAG, "finishPlaceholder: " + placeholder.title + ", orientation " + orientation
                + " (session " + sessionOrientation + ")");
        Uri uri = SessionMediaManager.updateImage(placeholder.uri, resolver, placeholder.title, false,
                placeholder.timestamp, location, orientation, exif, data, width, height, false, mimeType);
        if (uri == null) {
            throw new IOException("could not save " + placeholder.title);
        }
        SessionMediaManager.removePlaceholder(placeholder.uri);
        return uri;
    }

    /**
     * Writes a recording's final values (duration and the rest) into the MediaStore entry that
     * the placeholder's session Uri maps to and drops the placeholder's thumbnail; gives the
     * entry's Uri, or null when the session has no entry or it could not be updated.
     */
    public Uri finishPlaceholder(Placeholder placeholder, ContentValues values) {
        Uri uri = SessionMediaManager.getContentUri(placeholder.uri);
        if (uri != null && resolver.update(uri, values, null, null) <= 0) {
            uri = null;
        }
        Log2.i(TAG, "finishPlaceholder: " + placeholder.title + ", uri = " + uri);
        SessionMediaManager.removePlaceholder(placeholder.uri);
        return uri;
    }

    /** Forgets the placeholder of a session that ends without media; null is ignored. */
    public void removePlaceholder(Placeholder placeholder) {
        if (placeholder == null) {
            return;
        }
        SessionMediaManager.removePlaceholder(placeholder.uri);
        SessionMediaManager.removeSessionUriMap(placeholder.uri);
    }

    /** Tells the observers of the saved media's entry (filmstrip, gallery) that it is there. */
    public void recordSavedUri(Uri uri) {
        Log2.i(TAG, "saved: " + uri);
        if (uri != null) {
            resolver.notifyChange(uri, null);
        }
    }
}
