/*
 * Stand-in for the system's media provider (MediaStore, authority "media"), which Robolectric
 * does not have: rows inserted into a collection (content://media/VOLUME/images|video|.../media)
 * get an id and are kept with their values; the bytes the app writes through openFile /
 * openOutputStream go to a real file, DIR/RELATIVE_PATH/DISPLAY_NAME, under the host's output
 * folder, whose path is the row's _data column. As on the phone, a display name without the
 * extension of the row's MIME type gets it (IMG_1 of image/jpeg is stored as IMG_1.jpg). Queries
 * answer the stored values; update merges values; delete removes the row and its file. No
 * thumbnails, no scanning, no selections other than by id in the uri.
 */
package standin.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HostMediaStore extends ContentProvider {
    private static File root = new File(System.getProperty("standin.media.dir", "target/host-media"));
    private static final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private static final Map<Long, Uri> uris = new LinkedHashMap<>();
    private static long nextId = 1;
    /** The phone's extensions of the MIME types the app saves; the first is the one added. */
    private static final Map<String, List<String>> EXTENSIONS = new LinkedHashMap<>();

    static {
        EXTENSIONS.put("image/jpeg", Arrays.asList("jpg", "jpeg"));
        EXTENSIONS.put("image/heif", Arrays.asList("heif", "heic"));
        EXTENSIONS.put("image/png", Arrays.asList("png"));
        EXTENSIONS.put("image/x-adobe-dng", Arrays.asList("dng"));
        EXTENSIONS.put("video/mp4", Arrays.asList("mp4"));
        EXTENSIONS.put("video/3gpp", Arrays.asList("3gp", "3gpp"));
    }

    static void setRoot(File dir) {
        root = dir;
    }

    /** The saved rows, by uri, with their values. */
    static synchronized Map<Uri, ContentValues> saved() {
        Map<Uri, ContentValues> result = new LinkedHashMap<>();
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            result.put(uris.get(row.getKey()), row.getValue());
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static long idOf(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Adds the extension of the row's MIME type to its display name when the name lacks it. */
    private static void addExtension(ContentValues row) {
        String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        List<String> extensions = EXTENSIONS.get(row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        if (name != null && extensions != null
                && !extensions.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT))) {
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, name + "." + extensions.get(0));
        }
    }

    private static File fileOf(ContentValues values, long id) {
        String dir = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        File folder = dir == null ? root : new File(root, dir);
        return new File(folder, name == null ? String.valueOf(id) : name);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        row.put(MediaStore.MediaColumns._ID, id);
        addExtension(row);
        row.put(MediaStore.MediaColumns.DATA, fileOf(row, id).getPath());
        rows.put(id, row);
        Uri itemUri = ContentUris.withAppendedId(uri, id);
        uris.put(id, itemUri);
        return itemUri;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(idOf(uri));
        if (row == null || values == null) {
            return 0;
        }
        File before = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        row.putAll(values);
        addExtension(row);
        File after = fileOf(row, idOf(uri));
        if (!after.equals(before) && before.exists()) {
            after.getParentFile().mkdirs();
            before.renameTo(after);
        }
        row.put(MediaStore.MediaColumns.DATA, after.getPath());
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = rows.remove(idOf(uri));
        if (row == null) {
            return 0;
        }
        uris.remove(idOf(uri));
        new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
        return 1;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        List<ContentValues> found = new ArrayList<>();
        long id = idOf(uri);
        if (id >= 0) {
            if (rows.containsKey(id)) {
                found.add(rows.get(id));
            }
        } else {
            String collection = uri.toString();
            for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
                if (uris.get(row.getKey()).toString().startsWith(collection + "/")) {
                    found.add(row.getValue());
                }
            }
        }
        String[] columns = projection;
        if (columns == null) {
            columns = found.isEmpty() ? new String[]{MediaStore.MediaColumns._ID}
                    : found.get(0).keySet().toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(idOf(uri));
        if (row == null) {
            throw new FileNotFoundException("no media row " + uri);
        }
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(idOf(uri));
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }
}
