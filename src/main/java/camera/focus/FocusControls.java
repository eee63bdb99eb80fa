/*
 * Contract for the focus-ring UI that FocusController drives. An implementation also receives
 * layout, preview overlay and exposure callbacks through the interfaces it extends.
 */
package camera.focus;

import com.android.camera.ui.OrientationSource;
import com.android.camera.ui.PreviewOverlay;

import app.camera2.CameraConfig;

public interface FocusControls extends OrientationSource.LayoutListener, PreviewOverlay.PreviewOverlayListener, ExposureControlListener {
    void cancelActiveFocus();

    boolean isActiveScanning();

    boolean isFocusAvailable();

    boolean isFocusLocked();

    /** Whether the point falls on the lock icon of the focus ring. */
    boolean isLockIconTouched(float x, float y);

    boolean isPassiveScanning();

    void onActiveFocused();

    void onActiveUnfocused();

    void onPassiveFocused();

    void onPassiveUnfocused();

    void resetFocus();

    void resetFocusToCenter();

    void setExposureAdjustEnabled(boolean enabled);

    void setExposureControlAvailableChangedListener(ExposureControlListener listener);

    void setFocusRingVisibility(int visibility);

    void setLockFocusEnabled(boolean enabled);

    /**
     * FocusController sets this just before showFocusAt, using the lockFocus flag passed to
     * showActiveFocusAt.
     */
    void setLockFocusRegion(boolean toLock);

    void setOneCameraCharacteristics(CameraConfig characteristics);

    void setOrientation(int orientation);

    void setRadiusRatio(float ratio);

    void showFocusAt(float x, float y);

    void showPassiveFocusIndicator();

    /**
     * FocusController.startTouchFocus returns this boolean unchanged.
     */
    boolean tryFocusAt(float x, float y);
}
