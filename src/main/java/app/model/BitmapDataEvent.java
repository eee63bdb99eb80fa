/*
 * Event carrying a Bitmap and a byte array; both references are stored as passed and returned
 * unchanged, so the array is shared.
 */
package app.model;

import android.graphics.Bitmap;
import app.event.Event;

public class BitmapDataEvent implements Event {
    private final Bitmap bitmap;
    private final byte[] data;

    public BitmapDataEvent(Bitmap bitmap, byte[] data) {
        this.bitmap = bitmap;
        this.data = data;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public byte[] getData() {
        return data;
    }
}
