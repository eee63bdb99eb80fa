/*
 * Event with a final ImageSize field set at construction and returned unchanged by getRequest.
 */
package app.model;

import app.camera.util.ImageSize;
import app.event.Event;

public class RequestEvent implements Event {
    private final ImageSize request;

    public RequestEvent(ImageSize request) {
        this.request = request;
    }

    public ImageSize getRequest() {
        return request;
    }
}
