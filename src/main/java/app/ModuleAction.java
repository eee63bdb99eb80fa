package app;

/** Work a module is asked to do once it is set up, handed over with the mode's start. */
public enum ModuleAction {
    /** Take a picture as soon as the camera is ready (voice launch). */
    CAPTURE_WHEN_READY,
    /** Start at the zoom value given with the action (a Float). */
    SET_CURRENT_ZOOM_VALUE
}
