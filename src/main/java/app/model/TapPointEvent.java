/*
 * Event with a final Point field set by the constructor and returned by getPoint.
 */
package app.model;

import android.graphics.Point;
import app.event.Event;

public class TapPointEvent implements Event {
    private final Point point;

    public TapPointEvent(Point point) {
        this.point = point;
    }

    public Point getPoint() {
        return point;
    }
}
