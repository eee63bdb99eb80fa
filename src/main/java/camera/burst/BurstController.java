package camera.burst;

import app.camera.CameraActivity2;
import app.camera2.CameraControl;

/**
 * Takes one burst at a time. startBurst starts the request's listener; stop ends the burst, after
 * which the listener gets onBurstCompleted with the burst's ErrorCode.
 */
public interface BurstController {
  void startBurst(CameraControl.CaptureInfoBase info, CameraPipeline request, CameraActivity2 session);

  void stop();

  enum ErrorCode {
    NONE,
    INSUFFICIENT_FRAMES
  }
}
