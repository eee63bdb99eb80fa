package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;

import app.camera.video.VideoIntentSession;
import app.camera3.MediaSaver;

/**
 * Makes the capture sessions of the app. All sessions share one placeholder store, media saver,
 * result recorder and event hub, so the listeners hear every session and the recorder knows how
 * many are still running.
 */
public class DefaultPictureSaver implements PictureSaver {
    private final Context context;
    private final ExternalStorage storage;
    private final CaptureEvents captureEvents = new CaptureEvents();
    private final ResultRecorder resultRecorder = new ResultRecorder();
    private final BitrateCalculator placeholders;
    private final MediaSaver mediaSaver;

    public DefaultPictureSaver(Context context, ExternalStorage storage) {
        this.context = context;
        this.storage = storage;
        this.placeholders = new BitrateCalculator(context.getContentResolver());
        this.mediaSaver = new MediaSaver(context.getContentResolver());
    }

    @Override
    public CameraActivity2 createPhotoSession(String title, long timestamp, Location location,
            CameraActivity2.SessionCallback parameters) {
        return new CaptureSession(context, title, timestamp, location, new CacheFile(storage, title, ".jpg"),
                captureEvents, resultRecorder, placeholders, mediaSaver, parameters);
    }

    @Override
    public CameraActivity2 createVideoSession(String title, long timestamp, Location location,
            RecordingConfig config) {
        // A capture for another app that names its output (EXTRA_OUTPUT) records into it; one that
        // sets a limit (EXTRA_DURATION_LIMIT in rotation, EXTRA_SIZE_LIMIT in maxDuration, as the
        // recorders read them) keeps it through the intent session, which copies both.
        if (config.getOutputUri() != null || config.getRotation() > 0 || config.getMaxDuration() > 0) {
            return new VideoIntentSession(title, timestamp, location, config, null, new HubListener(), mediaSaver);
        }
        return new VideoRecordSession(context, title, timestamp, location, config, captureEvents,
                resultRecorder, placeholders, mediaSaver);
    }

    @Override
    public void addListener(CaptureEvents.Listener listener) {
        captureEvents.addListener(listener);
    }

    @Override
    public void removeListener(CaptureEvents.Listener listener) {
        captureEvents.removeListener(listener);
    }

    @Override
    public int getActiveSessionCount() {
        return resultRecorder.getActiveCount();
    }

    /** Hands a session's own reports on to the listeners of all sessions. */
    private class HubListener implements CaptureEvents.Listener {
        @Override public void onUriPending(Uri uri) {}
        @Override public void onUriQueued(Uri uri) {}
        @Override public void onUriStarted(Uri uri) {}
        @Override public void onUriDone(Uri uri) {
            captureEvents.onSessionSaved(uri, null, 0);
        }
        @Override public void onUriRetry(Uri uri, int retry) {}
        @Override public void onUriFailed(Uri uri, int message) {}
        @Override public void onUriSaved(Uri uri) {}
        @Override public void onSessionFailed(Uri uri, int message) {
            captureEvents.onSessionFailure(uri, message);
        }
        @Override public void onUriRemoved(Uri uri) {}
        @Override public void onThumbnail(Uri uri, Bitmap bitmap, int rotation, long number) {
            captureEvents.onSessionThumbnail(uri, bitmap, rotation, number);
        }
        @Override public void onBitmap(Bitmap bitmap) {}
        @Override public void onJpeg(byte[] data, int rotation) {}
    }
}
