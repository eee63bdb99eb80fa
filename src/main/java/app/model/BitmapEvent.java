/*
 * Event with a final Bitmap field set at construction and returned by getBitmap.
 */
package app.model;

import android.graphics.Bitmap;
import app.event.Event;

public class BitmapEvent implements Event {
    private final Bitmap bitmap;

    public BitmapEvent(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
