/*
 * Event exposing a Point through getFocusPoint; it declares no constructor or setter.
 */
package app.model;

import android.graphics.Point;
import app.event.Event;

public class FocusEvent implements Event {
    private Point focusPoint;

    public Point getFocusPoint() {
        return focusPoint;
    }
}
