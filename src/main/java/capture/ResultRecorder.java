package capture;

/**
 * Thrown when an output stream cannot get the resources (buffer permits) for a request.
 */
public class ResultRecorder extends Exception {
    public ResultRecorder(Throwable cause) {
        super(cause);
    }
}
