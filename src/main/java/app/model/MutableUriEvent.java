/*
 * Event holding a Uri that can be replaced after creation through setUri.
 */
package app.model;

import android.net.Uri;
import app.event.Event;

public class MutableUriEvent implements Event {
    private Uri uri;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
