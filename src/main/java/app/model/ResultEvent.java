/*
 * Event with a final CaptureSession.CaptureOptions field, set once in the constructor and handed
 * back by getResult.
 */
package app.model;

import app.camera.module.CaptureSession;
import app.event.Event;

public class ResultEvent implements Event {
    private final CaptureSession.CaptureOptions result;

    public ResultEvent(CaptureSession.CaptureOptions result) {
        this.result = result;
    }

    public CaptureSession.CaptureOptions getResult() {
        return result;
    }
}
