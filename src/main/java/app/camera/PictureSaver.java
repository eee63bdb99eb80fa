package app.camera;

import android.location.Location;

/**
 * Makes the capture sessions of photos and videos and tells listeners what happens to their
 * media.
 */
public interface PictureSaver {
    CameraActivity2 createPhotoSession(String title, long timestamp, Location location,
            CameraActivity2.SessionCallback parameters);

    CameraActivity2 createVideoSession(String title, long timestamp, Location location,
            RecordingConfig config);

    void addListener(CaptureEvents.Listener listener);

    void removeListener(CaptureEvents.Listener listener);

    /** The number of sessions started and not yet finished, cancelled or failed. */
    int getActiveSessionCount();
}
