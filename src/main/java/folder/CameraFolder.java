/*
 * Saves pictures and videos into the MediaStore collections of the primary external volume, and is
 * chosen whenever the locked folder is off.
 */
package folder;

import android.net.Uri;
import android.provider.MediaStore;

import logging.Log2;

/** The camera's ordinary folder, on the primary shared storage. */
public class CameraFolder extends SaveFolder {
    private static final Log2.LogTag TAG = new Log2.LogTag("CameraFolder");

    @Override
    protected Uri getImageCollection(String mimeType) {
        // The MIME type is ignored; every image type goes to one collection.
        return MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    }

    @Override
    protected Uri getVideoCollection() {
        return MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    }

    @Override
    public Log2.LogTag getLogTag() {
        return TAG;
    }

    @Override
    public boolean matches(Uri uri, boolean sessionEnabled, boolean lockedFolderEnabled) {
        // The uri and the session switch are not consulted; this is the exact opposite of
        // LockedFolder.matches.
        return !lockedFolderEnabled;
    }
}
