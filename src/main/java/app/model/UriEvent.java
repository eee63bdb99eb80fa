/*
 * Event pairing a Uri with an enabled flag; both are final fields set at construction and read
 * back through getters.
 */
package app.model;

import android.net.Uri;
import app.event.Event;

public class UriEvent implements Event {
    private final Uri uri;
    private final boolean enabled;

    public UriEvent(Uri uri, boolean enabled) {
        this.uri = uri;
        this.enabled = enabled;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
