package app.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

import logging.Log2;

/**
 * Looks up what the media behind a content URI shows.
 */
public final class PhotoUris {
    private static final Log2.LogTag LOG_TAG = new Log2.LogTag("PhotoUris");

    private PhotoUris() {
    }

    /** The first frame of the video at uri, or null if it can't be read. */
    public static Bitmap resolve(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            Log2.warn(LOG_TAG, "No frame from " + uri, e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log2.warn(LOG_TAG, "release failed", e);
            }
        }
    }
}
