package app.xmp.errors;

/**
 * The XMP packet could not be serialized into a JPEG segment.
 */
public class XmpSerializeFailure extends Exception {
    public XmpSerializeFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
