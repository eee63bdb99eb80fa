package flash;

import android.content.res.Resources;

import com.android.camera.ModuleBase;

import app.camera.defaults.SettingsStore;

/**
 * The front screen flash, lit by the app UI colour by colour.
 */
public interface ScreenFlashController {
    /** Hears each colour of a screen flash animation, and whether more colours follow. */
    interface ColorListener {
        void onColorChanged(int color, boolean animating);
    }

    /** Sets up the flash for the module's camera; frontFlashAvailable: the device has a front LED. */
    void init(Resources resources, SettingsStore settings, boolean isFrontCamera, ModuleBase moduleUi,
              boolean frontFlashAvailable);

    /**
     * Shows the flash state of the module's camera as the flash is turned on or off; returns whether
     * the shown state changed.
     */
    boolean updateFlash(Resources resources, SettingsStore settings, boolean isFrontCamera, ModuleBase moduleUi,
                        boolean flashOn);

    /** Shows the stored flash state of the module's camera again. */
    void resetFlash(Resources resources, SettingsStore settings, boolean isFrontCamera, ModuleBase moduleUi);

    /** A front camera capture starts: the state left from an earlier shot is cleared. */
    void onCaptureStarted();

    /** Whether the screen flash is chosen in the settings for the current camera. */
    boolean isEnabled(SettingsStore settings);

    boolean isFlashing();

    void stopAnimation();
}
