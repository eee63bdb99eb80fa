/*
 * Receives preview-frame listener events and reports the expected frame size and integer format.
 */
package camera.callback;

import app.camera2.CameraControl;
import app.camera.util.ImageSize;

public interface CameraCallbacks {

  void handleEvent(CameraControl.PreviewFrameListener event);

  ImageSize getFrameSize();

  int getFrameFormat();
}
