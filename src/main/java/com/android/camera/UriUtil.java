package com.android.camera;

import android.net.Uri;

/**
 * Uri comparisons for the thumbnail.
 */
public class UriUtil {
    /** The uri of no item; it never counts as any item's uri. */
    public static final Uri EMPTY_URI = Uri.EMPTY;

    public static boolean isSameUri(Uri first, Uri second) {
        if (EMPTY_URI.equals(first)) {
            return false;
        }
        return first == null ? second == null : first.equals(second);
    }
}
