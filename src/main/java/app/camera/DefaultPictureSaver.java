package app.camera;

import android.content.Context;
import android.location.Location;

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
}
