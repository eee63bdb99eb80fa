/*
 * Callback receiving a photo request together with a CameraActivity2 instance.
 */
package app.capture;

import app.camera.CameraActivity2;
import app.camera2.CameraControl;

public interface QuickExposeCallback {

    void onQuickExpose(CameraControl.PhotoRequest photoRequest, CameraActivity2 preview);
}
