/*
 * Callback for focus activity starting or stopping, and for focus point positions, with a flag
 * telling whether the coordinates are normalized.
 */
package app.camera.focus;

public interface FocusListener {
    void onFocusChanged(boolean running);

    void onFocusMoved(float x, float y, boolean normalized);
}
