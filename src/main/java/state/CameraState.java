package state;

import android.media.CamcorderProfile;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import app.camera.util.ImageSize;
import app.camera2.CameraConfig;
import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.camera2.SessionHandle;
import app.capture.SensorInfo;
import camera.util.CameraId;

/**
 * What a two-camera module keeps for one camera slot: the lens and facing it asks for, the camera
 * found for them, the camera once open, and the open attempt in progress. openTimestamp names the
 * current open attempt, so callbacks of an older attempt can tell they are stale; openCloseLock
 * lets one open or close of the slot run at a time.
 */
public class CameraState {
    public final int index;
    public CameraControl.LensType lens;
    public CameraControl.CameraFacing facing;
    public CameraId cameraId;
    public CameraConfig characteristics;
    public CameraControl camera;
    public OneCameraCaptureSetting captureSetting;
    public SessionHandle previewSizeSelector;
    public CameraControl.PreviewFrameInfo previewDataCallback;
    public SensorInfo rotationCalculator;
    public ImageSize pictureSize;
    public CamcorderProfile profile;
    public int captureRate;
    public CameraControl.StateListener openCallback;
    public boolean selected;
    public boolean ready;
    public boolean needsReopen;
    public final AtomicLong openTimestamp = new AtomicLong(0L);
    public final Semaphore openCloseLock = new Semaphore(1);

    public CameraState(int index, CameraControl.LensType lens, CameraControl.CameraFacing facing) {
        this.index = index;
        this.lens = lens;
        this.facing = facing;
    }
}
