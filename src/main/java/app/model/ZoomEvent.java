/*
 * Event holding a float zoom value that is fixed at construction.
 */
package app.model;

import app.event.Event;

public class ZoomEvent implements Event {
    private final float zoom;

    public ZoomEvent(float zoom) {
        this.zoom = zoom;
    }

    public float getZoom() {
        return zoom;
    }
}
