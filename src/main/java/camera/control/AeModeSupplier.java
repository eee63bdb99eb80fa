/*
 * Picks a CONTROL_AF_MODE constant for each request from a boolean flag, a boolean setting, the
 * capture mode read once at construction and the video speed setting read on each call. With the
 * flag false, the setting alone chooses between AF_MODE_AUTO and the continuous mode for the
 * mode's family; with it true, the capture mode splits the cases further.
 */
package camera.control;

import android.annotation.TargetApi;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;

import app.camera2.CameraControl;
import app.camera2.OneCameraCaptureSetting;
import app.camera2.OneCameraCaptureSetting.CaptureMode;
import observable.Setting;
import supplier.ValueSupplier;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AeModeSupplier implements ValueSupplier<Integer> {
    private final ValueSupplier<Boolean> recordingFlag;
    private final CaptureMode captureMode;
    private final Setting<Boolean> enabled;
    private final Setting<CameraControl.SlowMotionSpeed> timelapseInfo;

    public AeModeSupplier(ValueSupplier<Boolean> recordingFlag, Setting<Boolean> enabled, OneCameraCaptureSetting setting) {
        this.recordingFlag = recordingFlag;
        captureMode = setting.getCaptureMode();
        timelapseInfo = setting.getVideoSpeedSetting();
        this.enabled = enabled;
    }

    @Override
    public Integer get() {
        // Flag true: TIME_LAPSE and SLOW_MOTION skip both inner checks and reach AF_MODE_AUTO.
        if (recordingFlag.get()) {
            if (captureMode != CaptureMode.TIME_LAPSE &&
                    captureMode != CaptureMode.SLOW_MOTION) {
                if (captureMode != CaptureMode.HYPER_LAPSE &&
                        captureMode != CaptureMode.DIV_TIMELAPSE &&
                        captureMode != CaptureMode.DIV_HYPERLAPSE) {
                    if (!enabled.get()) {
                        return captureMode.isVideoFamily() ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                                : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
                    }
                    // Null here rather than a mode constant: other modes with the flag and the
                    // setting both true supply no value.
                    return null;
                }
                // Lapse modes: only the slowest speed with the setting false gives continuous
                // video; a faster speed falls through to AF_MODE_AUTO.
                if (timelapseInfo.get().isSlowest() && !enabled.get()) {
                    return CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
                }
            }
            return CaptureRequest.CONTROL_AF_MODE_AUTO;
        }
        if (enabled.get()) {
            return CaptureRequest.CONTROL_AF_MODE_AUTO;
        }
        return captureMode.isVideoFamily() ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
    }
}
