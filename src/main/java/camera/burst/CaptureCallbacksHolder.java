package camera.burst;

import android.view.Surface;

import app.camera.CameraActivity2;
import app.camera2.CameraControl;
import app.camera3.DialogManager;

/**
 * The recording side of a burst or video mode: it owns the surface the camera writes the recorded
 * frames to and runs one burst at a time through the BurstController it is given.
 */
public interface CaptureCallbacksHolder {
    /**
     * The mode's recording settings, given to setCallback before the first burst.
     */
    abstract class Callback {
    }

    void startBurst(CameraActivity2.SessionSource sessionSource, DialogManager.DialogState dialogState,
            CameraControl.CameraFacing facing, int imageOrientation);

    /**
     * Returns false when no burst was running.
     */
    boolean stopBurst();

    void cancel();

    Surface getPreviewSurface();

    void setBurstController(BurstController burstController);

    void setCallback(Callback callback);

    boolean isReady();

    boolean isRunning();

    boolean isAvailable();
}
