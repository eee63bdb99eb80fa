/*
 * Tracks two states, whether the selfie hint is shown and whether the screen is lit for a capture,
 * and drives the camera app UI to match them. updateFlash decides the hint from four things: the
 * flash is on, the camera faces front, there is no front LED, and the front flash setting is not
 * off. onCaptureStarted lights the screen only while that hint is up, and stopAnimation turns it
 * off again. init and resetFlash go back to no hint, and init also ends any lit flash; they do not
 * read their resources, settings or module arguments.
 */
package flash;

import android.content.res.Resources;

import com.android.camera.ModuleBase;

import app.camera.defaults.SettingsStore;
import app.camera2.CameraControl;
import app.camera3.CameraContext;
import logging.Log2;

/**
 * The screen flash of the front camera, drawn by the app UI. While the front camera would flash,
 * the top and bottom of the screen take the flash colour as a hint; a capture then lights the
 * screen until the capture's exposure is done (stopAnimation). A front camera with an LED of its
 * own needs no screen flash.
 */
public class ScreenFlashControllerImpl implements ScreenFlashController {
    private static final Log2.LogTag TAG = new Log2.LogTag("ScreenFlash");

    private final CameraContext cameraContext;
    /**
     * The facing last passed to init, updateFlash or resetFlash; onCaptureStarted checks it before
     * lighting the screen.
     */
    private boolean frontCamera;
    private boolean frontFlashAvailable;
    /**
     * Mirrors whether the top and bottom hint views are shown; only showHint changes it, so UI
     * show and hide calls happen only on a real change.
     */
    private boolean hintShown;
    /**
     * True from a lit onCaptureStarted until stopAnimation.
     */
    private boolean flashing;

    public ScreenFlashControllerImpl(CameraContext cameraContext) {
        this.cameraContext = cameraContext;
    }

    @Override
    public void init(Resources resources, SettingsStore settings, boolean isFrontCamera, ModuleBase moduleUi,
                     boolean frontFlashAvailable) {
        this.frontCamera = isFrontCamera;
        this.frontFlashAvailable = frontFlashAvailable;
        // Ends a flash still lit for the previous camera before the hint is hidden.
        stopAnimation();
        showHint(false);
    }

    @Override
    public boolean updateFlash(Resources resources, SettingsStore settings, boolean isFrontCamera, ModuleBase moduleUi,
                               boolean flashOn) {
        frontCamera = isFrontCamera;
        // Example: flash on, front camera, no LED, setting not off gives true; the same case with
        // a front LED gives false, so the hint is hidden.
        boolean show = flashOn && isFrontCamera && !frontFlashAvailable && isEnabled(settings);
        // No change means no UI call, and false tells the caller nothing moved.
        if (show == hintShown) {
            return false;
        }
        showHint(show);
        return true;
    }

    @Override
    public void resetFlash(Resources resources, SettingsStore settings, boolean isFrontCamera, ModuleBase moduleUi) {
        frontCamera = isFrontCamera;
        showHint(false);
    }

    @Override
    public void onCaptureStarted() {
        // Without the hint, flashing stays false, so the later stopAnimation does nothing.
        if (!frontCamera || !hintShown) {
            return;
        }
        Log2.i(TAG, "screen flash on");
        flashing = true;
        cameraContext.getCameraAppUI().setScreenFlashShowing(true);
    }

    @Override
    public boolean isEnabled(SettingsStore settings) {
        // String.equals(null) is false, so a missing stored value counts as enabled.
        String mode = settings.getString("default_scope", "pref_camera_flashmode_front_key");
        return !CameraControl.PhotoRequest.FlashMode.OFF.getValue().equals(mode);
    }

    @Override
    public boolean isFlashing() {
        return flashing;
    }

    @Override
    public void stopAnimation() {
        // Repeat calls and calls with nothing lit make no UI call.
        if (!flashing) {
            return;
        }
        Log2.i(TAG, "screen flash off");
        flashing = false;
        cameraContext.getCameraAppUI().setScreenFlashShowing(false);
    }

    private void showHint(boolean show) {
        if (hintShown == show) {
            return;
        }
        hintShown = show;
        if (show) {
            cameraContext.getCameraAppUI().showSelfieTopScreenFlash();
            cameraContext.getCameraAppUI().showSelfieBottomScreenFlash();
        } else {
            cameraContext.getCameraAppUI().hideSelfieTopScreenFlash();
            cameraContext.getCameraAppUI().hideSelfieBottomScreenFlash();
        }
    }
}
