package camera.burst;

import android.view.Surface;

import app.burst.BurstPreviewFacade;
import app.burst.CinemaFacadeImpl;
import app.burst.DualSightFacadeImpl;
import app.burst.RecordListener;
import app.burst.VideoMuxerFacade;
import app.burst.VideoRecorder;
import app.camera.CameraActivity2;
import app.camera.panorama.PanoBurstFacade;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.camera3.CameraContext;
import app.camera3.DialogManager;
import app.capture.BurstEventListener;

/**
 * Picks the burst holder for a capture mode: panorama takes its frames in a burst of its own,
 * cinema and dual sight have their own recorders, the lapse modes record through the
 * DirectorEngine muxer, night video records the processed preview frames, and every other mode
 * uses the plain video recorder. Recording modes need a RecordListener as the listener.
 */
public final class VideoControllerFactory {
  private VideoControllerFactory() {
  }

  public static CaptureCallbacksHolder create(CameraContext context, OneCameraCaptureSetting setting,
      BurstLifecycle lifecycle, BurstEventListener eventListener) {
    OneCameraCaptureSetting.CaptureMode mode = setting.getCaptureMode();
    if (mode == OneCameraCaptureSetting.CaptureMode.PANORAMA) {
      return new PanoBurstFacade(context, lifecycle, eventListener);
    }
    RecordListener listener = (RecordListener) eventListener;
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

  /**
   * The holder of a mode that records nothing: no burst ever starts, so there is nothing to stop
   * and no surface to record to.
   */
  public static class BurstFacade implements CaptureCallbacksHolder {
    @Override
    public void startBurst(CameraActivity2.SessionSource sessionSource, DialogManager.DialogState dialogState,
        CameraControl.CameraFacing facing, int imageOrientation) {
    }

    @Override
    public boolean stopBurst() {
      return false;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Surface getPreviewSurface() {
      return null;
    }

    @Override
    public void setBurstController(BurstController burstController) {
    }

    @Override
    public void setCallback(Callback callback) {
    }

    @Override
    public boolean isReady() {
      return true;
    }

    @Override
    public boolean isRunning() {
      return false;
    }

    @Override
    public boolean isAvailable() {
      return false;
    }
  }
}
