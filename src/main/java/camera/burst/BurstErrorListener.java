package camera.burst;

import app.camera2.CameraControl;

/**
 * A frame data listener that resets its capture state when the capture fails.
 */
public interface BurstErrorListener extends CameraControl.FrameDataListener {
    void reset();
}
