package folder;

import android.net.Uri;

import com.android.camera.SessionMediaManager;

import logging.Log2;

/**
 * The locked folder: the volume that SessionMediaManager picks while the locked folder is on (the
 * secure volume when there is one).
 */
public class LockedFolder extends SaveFolder {
    private static final Log2.LogTag TAG = new Log2.LogTag("LockedFolder");

    @Override
    protected Uri getImageCollection(String mimeType) {
        return SessionMediaManager.getMediaUri(mimeType);
    }

    @Override
    protected Uri getVideoCollection() {
        return SessionMediaManager.getMediaUri("video/mp4");
    }

    @Override
    public Log2.LogTag getLogTag() {
        return TAG;
    }

    @Override
    public boolean matches(Uri uri, boolean sessionEnabled, boolean lockedFolderEnabled) {
        return lockedFolderEnabled;
    }
}
