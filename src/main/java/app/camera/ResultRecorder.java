package app.camera;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import com.android.camera.SessionMediaManager;
import com.google.android.apps.photos.api.specialtype.ProcessingManager;

import java.util.HashMap;
import java.util.Map;

import logging.Log2;

/**
 * Records the course of capture sessions, keyed by their session Uri: start, progress, result
 * code, thumbnail and end. It keeps the media that is still being processed listed with the
 * ProcessingManager under its MediaStore Uri, so that the gallery shows it as processing.
 */
public class ResultRecorder {
    private static final Log2.LogTag TAG = new Log2.LogTag("ResultRecorder");

    private final Map<Uri, Long> startTimes = new HashMap<>();

    /**
     * The MediaStore Uri that a session Uri is mapped to, or the Uri itself if it is a content Uri;
     * null for a session Uri without media yet.
     */
    private static Uri contentUri(Uri uri) {
        Uri mapped = SessionMediaManager.getContentUri(uri);
        if (mapped != null) {
            return mapped;
        }
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ? uri : null;
    }

    public synchronized void markStart(Uri uri) {
        startTimes.put(uri, System.currentTimeMillis());
        Log2.i(TAG, "start: " + uri);
    }

    /** The number of sessions started and not yet finished, cancelled or failed. */
    public synchronized int getActiveCount() {
        return startTimes.size();
    }

    public void recordProgress(Uri uri, int progress) {
        Log2.d(TAG, "progress: " + uri + " " + progress);
    }

    public void recordResultCode(Uri uri, int resultCode) {
        Log2.i(TAG, "result code: " + uri + " " + resultCode);
    }

    /**
     * Shows the session's final thumbnail, turned upright by its orientation in degrees; the time
     * since the capture started (captureStartTime, -1 when unknown) is logged.
     */
    public void saveThumbnail(Uri uri, Bitmap thumbnail, int orientation, long captureStartTime) {
        if (uri == null || thumbnail == null) {
            return;
        }
        Bitmap upright = thumbnail;
        if (orientation % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            upright = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
        }
        SessionMediaManager.replacePlaceholder(uri, upright);
        Log2.i(TAG, "thumbnail: " + uri + (captureStartTime > 0
                ? ", " + (System.currentTimeMillis() - captureStartTime) + " ms after capture start" : ""));
    }

    public void addProcessingMedia(Uri uri, Bitmap thumbnail, ProcessingManager.MediaType mediaType) {
        ProcessingManager.getInstance().addProcessingMedia(contentUri(uri), thumbnail, mediaType);
    }

    public void removeProcessingMedia(Uri uri) {
        ProcessingManager.getInstance().removeProcessingMedia(contentUri(uri));
    }

    public void recordSavedImage(Uri uri, byte[] data, int width, int height, int orientation) {
        Log2.i(TAG, "saved: " + uri + ", " + width + "x" + height + ", " + orientation + " degrees, "
                + (data != null ? data.length : 0) + " bytes");
    }

    public void markFinish(Uri uri) {
        ProcessingManager.getInstance().removeProcessingMedia(contentUri(uri));
        Log2.i(TAG, "finish: " + uri + took(uri));
    }

    public void markCancel(Uri uri) {
        ProcessingManager.getInstance().deleteFailedProcessingMedia(contentUri(uri));
        Log2.i(TAG, "cancel: " + uri + took(uri));
    }

    public void markFailure(Uri uri, int reason) {
        ProcessingManager.getInstance().deleteFailedProcessingMedia(contentUri(uri));
        Log2.w(TAG, "failure: " + uri + ", reason " + reason + took(uri));
    }

    private synchronized String took(Uri uri) {
        Long start = startTimes.remove(uri);
        return start != null ? ", after " + (System.currentTimeMillis() - start) + " ms" : "";
    }
}
