/*
 * Checked exception carrying a message and, through the second constructor, an underlying cause.
 */
package app.camera2;

public class CameraException2 extends Exception {

    public CameraException2(String message) {
        super(message);
    }

    public CameraException2(String message, Throwable cause) {
        super(message, cause);
    }
}
