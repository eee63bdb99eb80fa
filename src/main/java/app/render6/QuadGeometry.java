package app.render6;

/**
 * Shared geometry of a full-viewport quad. Vertices run top-left, top-right, bottom-left,
 * bottom-right, matching ProgramRender's indices; each texture coordinate pair belongs to the
 * vertex at the same place.
 */
final class QuadGeometry {
    /** Clip-space x,y of the four corners. */
    static final float[] positions = {
            -1f, 1f, 1f, 1f,
            -1f, -1f, 1f, -1f
    };

    /** Texture coordinates with t = 1 at the top edge. */
    static final float[] texCoords = {
            0f, 1f, 1f, 1f,
            0f, 0f, 1f, 0f
    };

    /** texCoords mirrored left to right. */
    static final float[] mirroredTexCoords = {
            1f, 1f, 0f, 1f,
            1f, 0f, 0f, 0f
    };

    /** Starting texture coordinates of a crop that is edited in place. */
    static final float[] defaultCoords = texCoords;

    static final float[] VERTICES = positions;
    static final float[] TEX_COORDS = texCoords;

    private QuadGeometry() {
    }
}
