package app.camera.video;

/**
 * The UI of the video capture intent.
 */
public interface VideoModeUi extends ModeUi {
    /** Shows the capture controls as the ready state is entered. */
    void start();
}
