/*
 * Describes a capture session for one opened camera. It exposes focus, picture saving, mode UI and
 * the holders for context and camera, plays capture sounds, and starts photo or video capture. It
 * extends Releasable, and DefaultCaptureSession closes the holders it retained when it is closed.
 */
package app.camera.module;

import com.android.camera.ui.OverlayView;

import camera.focus.FocusController;

import app.camera.PictureSaver;
import app.camera.video.ModeUi;
import app.camera2.CameraControl.ImageSaveListener;

import lifecycle.ComponentHolder;
import common.Releasable;
import async.Scheduler;

public interface CaptureSession extends Releasable {
    FocusController getFocusController();

    PictureSaver getPictureSaver();

    ModeUi getModeUi();

    ComponentHolder<OpenedCamera> getVideoProvider();

    ComponentHolder<VideoPreviewTarget> getPhotoProvider();

    ComponentHolder<CameraContext> getContextProvider();

    Scheduler getSettings();

    void playShutterSound();

    /**
     * DefaultCaptureSession plays one clip for 1, another for 2 or 3, and nothing for any other
     * index.
     */
    void playTimerSound(int timerIndex);

    void takePicture(ImageSaveListener saveListener, CaptureOptions captureOptions, boolean skipFlashCheck);

    void takeVideo();

    /**
     * Options for a single shot: takePicture passes the rotation and the preview view into the
     * frame stats.
     */
    public interface CaptureOptions {
        OverlayView getPreviewSource();

        int getRotation();
    }

}
