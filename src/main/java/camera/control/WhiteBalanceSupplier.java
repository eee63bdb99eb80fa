/*
 * Chooses the camera2 auto white balance mode: a scene mode other than -1 turns AWB off; otherwise
 * the white balance setting maps to the AWB constant of the same name, with AUTO as the fallback.
 */
package camera.control;

import android.hardware.camera2.CaptureRequest;

import android.annotation.TargetApi;
import android.os.Build;

import app.camera2.CameraControl;
import app.camera2.CameraControl.PhotoRequest.WhiteBalance;

import supplier.ValueSupplier;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class WhiteBalanceSupplier implements ValueSupplier<Integer> {
    private final ValueSupplier<CameraControl.PhotoRequest.WhiteBalance> awbModeSupplier;
    private final ValueSupplier<Integer> sceneModeSupplier;

    public WhiteBalanceSupplier(ValueSupplier<CameraControl.PhotoRequest.WhiteBalance> awbModeSupplier, ValueSupplier<Integer> sceneModeSupplier) {
        this.awbModeSupplier = awbModeSupplier;
        this.sceneModeSupplier = sceneModeSupplier;
    }

    @Override
    public Integer get() {
        // The Integer is unboxed for the comparison, so a null scene mode throws
        // NullPointerException rather than falling through.
        if (-1 != this.sceneModeSupplier.get()) {
            return CaptureRequest.CONTROL_AWB_MODE_OFF;
        }
        // equals is called on the constant, so a null white balance matches no case and ends at
        // AUTO; the supplier is read again for each check.
        if (WhiteBalance.AUTO.equals(this.awbModeSupplier.get())) {
            return CaptureRequest.CONTROL_AWB_MODE_AUTO;
        }
        if (WhiteBalance.CLOUDY_DAYLIGHT.equals(this.awbModeSupplier.get())) {
            return CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT;
        }
        if (WhiteBalance.DAYLIGHT.equals(this.awbModeSupplier.get())) {
            return CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT;
        }
        if (WhiteBalance.FLUORESCENT.equals(this.awbModeSupplier.get())) {
            return CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT;
        }
        if (WhiteBalance.INCANDESCENT.equals(this.awbModeSupplier.get())) {
            return CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT;
        }
        if (WhiteBalance.SHADE.equals(this.awbModeSupplier.get())) {
            return CaptureRequest.CONTROL_AWB_MODE_SHADE;
        }
        return CaptureRequest.CONTROL_AWB_MODE_AUTO;
    }
}
