package camera.callback;

import app.camera2.CameraControl;
import app.camera.util.ImageSize;

public interface CameraCallbacks {

  void handleEvent(CameraControl.PreviewFrameListener event);

  /**
   * Returns an ImageSize, whatever the name suggests.
   */
  ImageSize getSession();

  int getIndex();
}
