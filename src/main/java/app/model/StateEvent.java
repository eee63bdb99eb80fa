/*
 * Event with a final CameraControl field supplied at construction and returned by getState.
 */
package app.model;

import app.camera2.CameraControl;
import app.event.Event;

public class StateEvent implements Event {
    private final CameraControl state;

    public StateEvent(CameraControl state) {
        this.state = state;
    }

    public CameraControl getState() {
        return state;
    }
}
