package camera.capture;

import android.content.ContentResolver;
import android.hardware.camera2.CameraCharacteristics;
import android.provider.Settings;

import com.google.common.base.Optional;

/**
 * Builds the CaptureModeSelector: the capture path follows the camera's hardware level unless a
 * capture mode code (CaptureMode.fromCode) is stored in the global settings.
 */
public class CaptureModeSelectorFactory {
    /** Global setting holding a forced capture mode code; 0 or absent leaves the choice to the device. */
    private static final String KEY_FORCED_MODE = "camera_capture_support_level";

    /** Image buffers of each capture reader. */
    private static final int MAX_IMAGES = 10;

    public static CaptureModeSelector create(ContentResolver contentResolver) {
        final Optional<CaptureModeSelector.CaptureMode> forced = CaptureModeSelector.CaptureMode.fromCode(
                Settings.Global.getInt(contentResolver, KEY_FORCED_MODE, 0));
        return new CaptureModeSelector(characteristics -> {
            if (forced.isPresent()) {
                return forced.get();
            }
            Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                    || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL) {
                return CaptureModeSelector.CaptureMode.LEGACY_JPEG;
            }
            if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) {
                return CaptureModeSelector.CaptureMode.LIMITED_JPEG;
            }
            return CaptureModeSelector.CaptureMode.LIMITED_YUV;
        }, MAX_IMAGES);
    }
}
