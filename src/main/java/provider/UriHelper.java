package provider;

import android.net.Uri;

/**
 * The special types provider's uris: content://AUTHORITY/KIND/ID, where ID is a MediaStore id or
 * the name of a special type.
 */
public final class UriHelper {
    private static final String AUTHORITY = "com.hmdglobal.app.camera.specialtypes";

    private UriHelper() {
    }

    public static String getAuthority() {
        return AUTHORITY;
    }

    /** The ID segment, the one after the kind. */
    public static String getIdSegment(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    public static long getMediaStoreId(Uri uri) {
        return Long.parseLong(getIdSegment(uri));
    }
}
