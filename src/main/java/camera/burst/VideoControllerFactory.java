package camera.burst;

import app.burst.BurstPreviewFacade;
import app.burst.CinemaFacadeImpl;
import app.burst.DualSightFacadeImpl;
import app.burst.RecordListener;
import app.burst.VideoMuxerFacade;
import app.burst.VideoRecorder;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.CameraContext;

/**
 * Picks the recording controller for a capture mode: cinema and dual sight have their own, the
 * lapse modes record through the DirectorEngine muxer, night video records the processed preview
 * frames, and every other mode uses the plain video recorder.
 */
public final class VideoControllerFactory {
  private VideoControllerFactory() {
  }

  public static CaptureCallbacksHolder create(CameraContext context, OneCameraCaptureSetting setting,
      BurstLifecycle lifecycle, RecordListener listener) {
    OneCameraCaptureSetting.CaptureMode mode = setting.getCaptureMode();
    switch (mode) {
      case CINEMA:
        return new CinemaFacadeImpl(context, lifecycle, listener);
      case PIP_VIDEO:
        return new DualSightFacadeImpl(context, lifecycle, listener);
      case HYPER_LAPSE:
      case DIV_TIMELAPSE:
      case DIV_HYPERLAPSE:
        return new VideoMuxerFacade(context, lifecycle, listener, setting);
      case NIGHT_VIDEO:
        return new BurstPreviewFacade(context, lifecycle, listener);
      default:
        return new VideoRecorder(context, lifecycle, listener, mode);
    }
  }
}
