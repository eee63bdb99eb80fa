package app.xmp;

/**
 * A JPEG appended after the primary image of a container file, listed in its XMP directory.
 */
public class JpegPart {
    private final byte[] data;

    public JpegPart(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
