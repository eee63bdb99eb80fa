package photo;

import android.net.Uri;

/**
 * Tells the media kept in the Photos locked folder from the rest by the authority of its uri.
 */
public final class SecureMediaUtils {
    private static final String LOCKED_FOLDER_AUTHORITY = "com.google.android.libraries.photos.api.mars";

    private SecureMediaUtils() {
    }

    public static boolean isSecure(String uri) {
        return LOCKED_FOLDER_AUTHORITY.equals(Uri.parse(uri).getAuthority());
    }
}
