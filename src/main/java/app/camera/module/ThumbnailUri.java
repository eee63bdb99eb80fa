/*
 * Pairs a bitmap with a Uri, both fixed at construction and exposed by two getters; it adds
 * nothing else to ModuleListener.
 */
package app.camera.module;

import android.graphics.Bitmap;
import android.net.Uri;

public class ThumbnailUri implements ModuleListener {
    private final Bitmap bitmap;
    private final Uri uri;

    public ThumbnailUri(Bitmap bitmap, Uri uri) {
        this.bitmap = bitmap;
        this.uri = uri;
    }

    public Uri getUri() {
        return this.uri;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }
}
