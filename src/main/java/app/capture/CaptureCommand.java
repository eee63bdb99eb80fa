package app.capture;

import android.hardware.camera2.CameraAccessException;

import app.util.Provider;
import app.bokeh.ImageProcessor;
import app.camera.CameraActivity2;
import app.camera2.CameraControl;
import app.frame.CameraBurstException;
import app.session.CaptureException;

/**
 * A command that performs a capture.
 */
public interface CaptureCommand {

  /**
   * Runs the capture and hands the resulting images to the given image processor.
   */
  void run2(Provider<Void> exposureStarted, final ImageProcessor imageProcessor)
      throws CameraAccessException, InterruptedException, CameraBurstException,
      CaptureException;

  /**
   * Generic factory for building CaptureCommand.
   */
  public interface Factory {
    /**
     * Returns a command for one capture mode. When the command signals run2's exposureStarted
     * provider (before, during or after the burst) is up to that command.
     */
    CaptureCommand create(CameraControl.PhotoRequest.CaptureMode photoCaptureMode,
        CameraActivity2 activity, boolean screenFlashImage);
  }
}
