package geometry;

/**
 * A pair of lengths taken as a proportion, for example an aspect ratio 16:9 or the width and
 * height of a rectangle; the pair is kept as given, not reduced.
 */
public final class Size2 {
    private final long width;
    private final long height;

    public Size2(long width, long height) {
        this.width = width;
        this.height = height;
    }

    /** width / height, for example 1.777... for 16:9. */
    public double getRatio() {
        return (double) width / height;
    }

    /** getRatio as a float. */
    public float aspectRatio() {
        return (float) width / height;
    }

    @Override
    public String toString() {
        return width + ":" + height;
    }
}
