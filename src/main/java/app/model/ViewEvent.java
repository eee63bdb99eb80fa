/*
 * Event with a final OverlayView field supplied at construction and returned by getView.
 */
package app.model;

import com.android.camera.ui.OverlayView;
import app.event.Event;

public class ViewEvent implements Event {
    private final OverlayView view;

    public ViewEvent(OverlayView view) {
        this.view = view;
    }

    public OverlayView getView() {
        return view;
    }
}
