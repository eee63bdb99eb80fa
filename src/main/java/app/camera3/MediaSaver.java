package app.camera3;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import exif.ExifReader;
import logging.Log2;

/**
 * Writes the media of capture sessions: a picture, with its EXIF written into it, becomes a
 * MediaStore entry in DCIM/ the session's folder; a recorded video's row is updated with its final
 * values. Saves run one after another on a background thread, and the
 * callback is called there.
 */
public class MediaSaver {
    private static final Log2.LogTag TAG = new Log2.LogTag("MediaSaver");
    private static final String DEFAULT_FOLDER = "Camera";

    /** Hears how a save ended: the Uri of the saved media, or that nothing was saved. */
    public interface SaveCallback {
        void onMediaSaved(Uri uri);

        void onMediaIgnored();
    }

    private final ContentResolver resolver;
    private final Executor executor = Executors.newSingleThreadExecutor();

    public MediaSaver(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /** Saves a JPEG with its EXIF as title.jpg in the folder and adds it to MediaStore. */
    public void saveImage(final byte[] data, final String title, final String folder,
            final long timestamp, final Location location, final int width, final int height,
            final int orientation, final ExifReader exif, final SaveCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] jpeg = data;
                if (exif != null) {
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 1024);
                        exif.writeExif(data, out);
                        jpeg = out.toByteArray();
                    } catch (IOException e) {
                        Log2.e(TAG, "writing EXIF failed, saving without it: " + e);
                    }
                }
                finish(callback, insert(jpeg, title + ".jpg", "image/jpeg", folder, timestamp,
                        location, width, height, orientation));
            }
        });
    }

    /**
     * Saves the bytes of a RAW capture as they are, under the given mime type, and adds them to
     * MediaStore; an HDR capture gets "_HDR" after its title.
     */
    public void saveRawImage(final byte[] data, final String title, final String folder,
            final long timestamp, final Location location, final int width, final int height,
            final int orientation, ExifReader exif, final String mimeType,
            TotalCaptureResult result, final boolean hdr, final SaveCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String name = title + (hdr ? "_HDR" : "") + ".raw";
                finish(callback, insert(data, name, mimeType, folder, timestamp, location, width,
                        height, orientation));
            }
        });
    }

    /** Writes the bytes of a YUV frame to a file in the app's files folder, for debugging. */
    public void dumpYuvImage(final byte[] data, final String title, final long timestamp,
            final int width, final int height, final int format, final long timeOnFrameAvailable,
            final SaveCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File dir = new File(Environment.getExternalStorageDirectory(), "yuv_dump");
                File file = new File(dir, title + "_" + width + "x" + height + "_" + format + "_"
                        + timeOnFrameAvailable + ".yuv");
                if ((dir.isDirectory() || dir.mkdirs()) && write(file, data)) {
                    callback.onMediaSaved(Uri.fromFile(file));
                } else {
                    callback.onMediaIgnored();
                }
            }
        });
    }

    /** Writes the final values of a recorded video into its MediaStore row. */
    public void saveMedia(final Uri uri, final ContentValues values, final SaveCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int rows;
                try {
                    rows = resolver.update(uri, values, null, null);
                } catch (RuntimeException e) {
                    Log2.e(TAG, "updating " + uri + " failed: " + e);
                    rows = 0;
                }
                finish(callback, rows > 0 ? uri : null);
            }
        });
    }

    private static void finish(SaveCallback callback, Uri uri) {
        if (uri != null) {
            callback.onMediaSaved(uri);
        } else {
            callback.onMediaIgnored();
        }
    }

    /**
     * Adds a pending MediaStore row in DCIM/folder, writes the bytes through it and then
     * publishes it; a row whose bytes could not be written is removed again.
     */
    private Uri insert(byte[] bytes, String name, String mimeType, String folder, long timestamp,
            Location location, int width, int height, int orientation) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, name.substring(0, name.lastIndexOf('.')));
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
        String relativePath = Environment.DIRECTORY_DCIM + "/"
                + (folder != null ? folder : DEFAULT_FOLDER);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, timestamp);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        values.put(MediaStore.Images.ImageColumns.WIDTH, width);
        values.put(MediaStore.Images.ImageColumns.HEIGHT, height);
        values.put(MediaStore.Images.ImageColumns.SIZE, bytes.length);
        if (location != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Before scoped storage the file is written first and the row points at it.
            File dir = new File(Environment.getExternalStorageDirectory(), relativePath);
            File file = new File(dir, name);
            if (!(dir.isDirectory() || dir.mkdirs()) || !write(file, bytes)) {
                return null;
            }
            values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
            try {
                return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (RuntimeException e) {
                Log2.e(TAG, "adding " + file + " to MediaStore failed: " + e);
                return null;
            }
        }
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            Log2.e(TAG, "adding " + name + " to MediaStore failed: " + e);
            return null;
        }
        if (uri == null) {
            return null;
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(bytes);
        } catch (IOException | RuntimeException e) {
            Log2.e(TAG, "writing " + uri + " failed: " + e);
            resolver.delete(uri, null, null);
            return null;
        }
        ContentValues published = new ContentValues();
        published.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, published, null, null);
        return uri;
    }

    private static boolean write(File file, byte[] bytes) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            Log2.e(TAG, "writing " + file + " failed: " + e);
            return false;
        }
    }
}
