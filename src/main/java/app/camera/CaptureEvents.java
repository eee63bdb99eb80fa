package app.camera;

import android.graphics.Bitmap;
import android.net.Uri;

import logging.Log2;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the listeners when a capture session, known by the URI of its placeholder, starts, gets
 * its thumbnail, is saved, is cancelled or fails.
 */
public class CaptureEvents {
    private static final Log2.LogTag TAG = new Log2.LogTag("CaptureEvents");

    /** Hears what happens to the media of the capture sessions. */
    public interface Listener {
        void onUriPending(Uri uri);

        void onUriQueued(Uri uri);

        void onUriStarted(Uri uri);

        void onUriDone(Uri uri);

        void onUriRetry(Uri uri, int retry);

        void onUriFailed(Uri uri, int message);

        void onUriSaved(Uri uri);

        void onSessionFailed(Uri uri, int message);

        void onUriRemoved(Uri uri);

        void onThumbnail(Uri uri, Bitmap bitmap, int rotation, long number);

        void onBitmap(Bitmap bitmap);

        void onJpeg(byte[] data, int rotation);
    }

    private final List<Listener> listeners = new ArrayList<>();

    public synchronized void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void onSessionStart(Uri uri, CameraActivity2 session) {
        List<Listener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        Log2.debug(TAG, "session started: " + uri);
        for (Listener listener : copy) {
            listener.onUriStarted(uri);
        }
    }

    public void onSessionCancel(Uri uri) {
        List<Listener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        Log2.debug(TAG, "session cancelled: " + uri);
        for (Listener listener : copy) {
            listener.onUriRemoved(uri);
        }
    }

    /** The session is dropped and the listeners get the reason, a string resource id or -1. */
    public void onSessionFailure(Uri uri, int reason) {
        List<Listener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        Log2.warning(TAG, "session failed: " + uri + ", reason " + reason);
        for (Listener listener : copy) {
            listener.onSessionFailed(uri, reason);
        }
    }

    /** The session's final thumbnail is set; captureStartTime is -1 when unknown. */
    public void onSessionThumbnail(Uri uri, Bitmap thumbnail, int orientation, long captureStartTime) {
        List<Listener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (Listener listener : copy) {
            listener.onThumbnail(uri, thumbnail, orientation, captureStartTime);
        }
    }

    /**
     * A session's media is saved under uri: the listeners get its JPEG (null for a video), then
     * saved and done.
     */
    public void onSessionSaved(Uri uri, byte[] jpeg, int orientation) {
        List<Listener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        Log2.debug(TAG, "session saved: " + uri);
        for (Listener listener : copy) {
            if (jpeg != null) {
                listener.onJpeg(jpeg, orientation);
            }
            listener.onUriSaved(uri);
            listener.onUriDone(uri);
        }
    }
}
