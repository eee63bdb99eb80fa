package app.xmp.errors;

/**
 * The XMP text or the JPEG it goes into could not be parsed.
 */
public class XmpParseFailure extends Exception {
    public XmpParseFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
