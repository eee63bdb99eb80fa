package app.camera.video;

import android.graphics.RectF;

import app.camera.defaults.SettingsStore;
import app.camera.util.ImageSize;

/**
 * The UI of a capture intent mode: its preview area, its shutter and controls.
 */
public interface ModeUi {

    /** Hears the user's actions on the mode UI. */
    interface Listener {
    }

    /** Shows the controls for the current settings and zoom. */
    void setup(SettingsStore settings, float zoom);

    void setEnabled(boolean enabled);

    void setShutterEnabled(boolean enabled);

    RectF getPreviewArea();

    ImageSize getPreviewSize();

    /** Removes what the last capture left on screen. */
    void clear();

    void hide();
}
