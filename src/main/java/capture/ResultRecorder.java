package capture;

import app.session.CaptureException;

/**
 * Thrown when an output stream cannot get the resources (buffer permits) for a request; the
 * capture using it cannot go on, as when its session is lost.
 */
public class ResultRecorder extends CaptureException {
    public ResultRecorder(Throwable cause) {
        super("Unable to get the stream's resources: " + cause);
        initCause(cause);
    }
}
