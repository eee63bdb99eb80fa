/*
 * Chooses the face detection level for a capture mode: NONE when the mode lacks HDR support,
 * otherwise the best level the camera lists.
 */
package app.camera.face;

import android.annotation.TargetApi;

import java.util.List;

import app.camera2.CameraConfig;
import app.camera2.OneCameraCaptureSetting;

@TargetApi(21)
public class HardwareLevelSelector {

    /**
     * FULL wins over SIMPLE when both are listed. A list with neither gives NONE.
     */
    public static CameraConfig.HardwareLevel select(CameraConfig config, OneCameraCaptureSetting.CaptureMode captureMode) {
        boolean noBatch = !captureMode.supportsHdrMode();
        if (noBatch) {
            return CameraConfig.HardwareLevel.NONE;
        }
        List<CameraConfig.HardwareLevel> supportedHardwareLevels = config.getFaceDetectModes();
        if (supportedHardwareLevels.contains(CameraConfig.HardwareLevel.FULL)) {
            return CameraConfig.HardwareLevel.FULL;
        } else if (supportedHardwareLevels.contains(CameraConfig.HardwareLevel.SIMPLE)) {
            return CameraConfig.HardwareLevel.SIMPLE;
        } else {
            return CameraConfig.HardwareLevel.NONE;
        }
    }

}
