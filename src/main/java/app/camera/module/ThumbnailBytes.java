/*
 * Pairs a bitmap with a byte array, both fixed at construction; the array is stored and returned
 * as given, not copied.
 */
package app.camera.module;

import android.graphics.Bitmap;

public class ThumbnailBytes implements ModuleListener {
    private final Bitmap bitmap;
    private final byte[] data;

    public ThumbnailBytes(Bitmap bitmap, byte[] bArr) {
        this.bitmap = bitmap;
        this.data = bArr;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public byte[] getData() {
        return this.data;
    }
}
