package app.xmp;

/**
 * The geometry of a portrait's depth map as written to XMP: its size and its orientation once
 * turned by the capture rotation. A rotation of 90 or 270 swaps width and height.
 */
public class DepthMap {
    public final int width;
    public final int height;
    public final int orientation;
    public final int format;

    private DepthMap(int width, int height, int orientation, int format) {
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.format = format;
    }

    public static DepthMap build(Params params, int rotation) {
        int degrees = ((rotation % 360) + 360) % 360;
        boolean swap = degrees == 90 || degrees == 270;
        return new DepthMap(swap ? params.height : params.width, swap ? params.width : params.height,
                (params.orientation + degrees) % 360, params.format);
    }

    /** The depth map as the algorithm gives it; format 0 is a linear range. */
    public static class Params {
        public final int width;
        public final int height;
        public final int format;
        public int orientation;

        public Params(int width, int height, int format) {
            this.width = width;
            this.height = height;
            this.format = format;
        }
    }
}
