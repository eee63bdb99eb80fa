package scene;

import java.util.List;

import app.camera2.CameraControl;

/**
 * What a detector found in one preview frame: the detections (for example barcodes), empty when
 * there were none, and the frame they were found in.
 */
public class CameraStatus {
    public final List<?> detections;
    public final CameraControl.PreviewFrameInfo frameInfo;

    public CameraStatus(List<?> detections, CameraControl.PreviewFrameInfo frameInfo) {
        this.detections = detections;
        this.frameInfo = frameInfo;
    }
}
