/*
 * Checked exception carrying a message and a stored integer code.
 */
package app.text;

public class TransformException extends Exception {
    private int code;

    public TransformException(String message, int code) {
        super(message);
        this.code = code;
    }
}
