package appcore;

import android.content.Context;

import com.google.android.apps.photos.api.specialtype.ProcessingManager;

import logging.Log2;

/**
 * The application's startup work, run off the main thread when the process starts: the
 * processing media table is set up, which drops the thumbnails left by media that an earlier
 * process was still processing.
 */
public final class Initializer {
    private static final Log2.LogTag TAG = new Log2.LogTag("Initializer");
    private static final Initializer instance = new Initializer();

    private Initializer() {
    }

    public static Initializer getInstance() {
        return instance;
    }

    public void init(Context context) {
        ProcessingManager.getInstance();
        Log2.i(TAG, "init done for " + context.getPackageName());
    }
}
