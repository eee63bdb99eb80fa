/*
 * Wraps the app's external cache and files directories, which the static factory reads from an
 * Android Context; passing null selects the top-level files directory.
 */
package app.camera;

import android.content.Context;

import logging.Log2;

import java.io.File;

public class ExternalStorageImpl implements ExternalStorage{

    private final static Log2.LogTag TAG = new Log2.LogTag("SesnStorageMgrImpl");

    private final File externalCacheDir;
    private final File externalFilesDir;

    ExternalStorageImpl(File externalCacheDir, File externalFilesDir) {
        this.externalCacheDir = externalCacheDir;
        this.externalFilesDir = externalFilesDir;
    }

    /**
     * Either directory can be null when shared storage is unavailable; no check is made here.
     */
    public static ExternalStorage create(Context context) {
        return new ExternalStorageImpl(
                context.getExternalCacheDir(),
                context.getExternalFilesDir(null));
    }

}
