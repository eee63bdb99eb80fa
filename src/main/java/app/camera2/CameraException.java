package app.camera2;

/**
 * Thrown when the camera service, and with it the list of cameras, cannot be had.
 */
public class CameraException extends Exception {

    public CameraException(String message) {
        super(message);
    }

    public CameraException(String message, Throwable cause) {
        super(message, cause);
    }
}
