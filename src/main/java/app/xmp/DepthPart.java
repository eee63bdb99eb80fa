package app.xmp;

/**
 * The depth image appended after the primary image of a container file, listed in its XMP
 * directory with the Depth semantic.
 */
public class DepthPart extends JpegPart {
    public DepthPart(byte[] data) {
        super(data);
    }
}
