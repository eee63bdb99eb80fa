package metadata;

import android.hardware.camera2.CaptureRequest;

/**
 * Vendor capture request keys of the night captures, read by the camera HAL.
 */
public final class VendorKeys {
    /** Night-mode state of an auto-night capture request. */
    public static final CaptureRequest.Key<Integer> NIGHT_MODE =
            new CaptureRequest.Key<>("com.hmdglobal.camera.night.mode", Integer.class);
    /** Request mode of a night burst request (4 for the night burst). */
    public static final CaptureRequest.Key<Integer> REQUEST_MODE =
            new CaptureRequest.Key<>("com.hmdglobal.camera.request.mode", Integer.class);

    private VendorKeys() {
    }
}
