package module;

import app.camera3.CameraAppUI;

/**
 * What the app UI reads from the current capture mode to lay out the mode options, the bottom bar
 * and the shutter.
 */
public interface ModeSpec {
    CameraAppUI.ModeOptions2 getModeOptions();

    CameraAppUI.ModeUiState getUiState();

    /** Whether swiping between modes is allowed again when the mode's UI comes back. */
    boolean shouldRestoreSwipe();
}
