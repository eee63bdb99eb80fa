package app.camera.video;

/**
 * Hears a recording module start or stop recording (CameraModule.RecordingHost).
 */
public interface RecordListener {
    void onRecordingToggled();
}
