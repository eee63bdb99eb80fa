package app.session;

/**
 * Thrown to a command whose capture session was closed, or taken over, while it was using it.
 */
public class CaptureException extends Exception {
    public CaptureException(String message) {
        super(message);
    }
}
