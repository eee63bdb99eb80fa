/*
 * Draws an external camera texture into one of two screen regions. The regions are either split by
 * a movable divider line or, in mirrored mode, cover the whole screen or a rectangle taken from a
 * TouchRectController. Geometry and texture coordinates are cached per slot, keyed by
 * primary/secondary and normal/preview, and updateSlot rebuilds a slot only when it is dirty or
 * its requested mode has changed. Divider moves (through the listener set in attachPreview),
 * setRotation, resizeSlots and markAllDirty flag slots dirty. drawFrame picks the viewport,
 * refreshes the slot and issues the draw, and all of its GL work needs a current context.
 */
package app.render6;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import logging.Log2;
import render.GlHelper;
import render.divider.DividerRenderer;
import render.divider.TouchRectController;

public class OesSightCamRender extends ProgramRender {
    private static String vertexShader =
            "attribute vec4 position;\n" +
                    "uniform mat4 camTextureTransform;\n" +
                    "attribute vec4 camTexCoordinate;\n" +
                    "varying vec2 v_CamTexCoordinate;\n" +
                    "void main()\n" +
                    "{\n" +
                    "v_CamTexCoordinate = (camTextureTransform * camTexCoordinate).xy;\n" +
                    "gl_Position = position;\n" +
                    "}\n";
    private static String fragmentShader =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "uniform samplerExternalOES camTexture;\n" +
                    "varying vec2 v_CamTexCoordinate;\n" +
                    "varying vec2 v_TexCoordinate;\n" +
                    "void main ()\n" +
                    "{\n" +
                    "vec4 cameraColor = texture2D(camTexture, v_CamTexCoordinate);\n" +
                    "gl_FragColor = cameraColor;\n" +
                    "}\n";
    private static final Log2.LogTag tag = new Log2.LogTag("OESSightCamRender");
    /**
     * The first pair of constants picks the slot row, the full/partial pair is the value stored in
     * Slot.index, and the normal/preview pair picks the slot column.
     */
    private static int primaryIndex = 0;
    private static int secondaryIndex = 1;
    private static int fullIndex = 0;
    private static int partialIndex = 1;
    private static int normalIndex = 0;
    private static int previewIndex = 1;
    private int height;
    private int width;
    private DividerRenderer divider;
    /**
     * Divider callbacks reach setOffset through this reference once attachPreview registers it.
     */
    DividerRenderer.PositionListener frameListener = this::onOffsetChanged;
    private int previewWidth = 0;
    private int previewHeight = 0;

    private void onOffsetChanged(float offset, float line) {
        setOffset(offset, line);
    }

    /**
     * Screen-space x,y pairs for the upper and lower regions. They start split at y=0, and
     * setOffset moves that shared edge to the divider line.
     */
    float[] topQuad = new float[]{
            -1f, 1f, 1f, 1f,
            -1f, 0f, 1f, 0f
    };
    float[] bottomQuad = new float[]{
            -1f, 0f, 1f, 0f,
            -1f, -1f, 1f, -1f
    };
    /**
     * Scratch texture coordinates that are rewritten on each rebuild. toBuffer copies them into a
     * fresh buffer, so later edits do not touch buffers already stored in a slot.
     */
    float[] leftCoords = new float[QuadGeometry.defaultCoords.length];
    float[] rightCoords = new float[QuadGeometry.defaultCoords.length];


    float offset = 0f; // 0 .. height
    /**
     * Full-screen quad used unchanged by the mirrored full-mode path.
     */
    float[] baseVertices;

    private int transformLocation;
    private int positionLocation;
    private int textureLocation;
    private int texCoordLocation;

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    private TouchRectController matrixSource;
    private int rotation = 0;
    private boolean mirrored = false;

    /**
     * Cached draw inputs for one primary/preview combination. width and height are the image size
     * used in the aspect calculations, and index and mirrored record the mode the buffers were
     * last built for.
     */
    class Slot {
        public FloatBuffer vertices;
        public FloatBuffer texCoords;

        public int width;
        public int height;
        public int index; // 0 = full, 1 = partial;
        public boolean dirty;
        public boolean mirrored;


        public Slot() {
            dirty = true;
            mirrored = false; // causes texCoords to differ
        }
    }

    private FloatBuffer altTexCoordBuffer;
    private Slot[][] slots; // primary-secondary, normal-preview

    public OesSightCamRender(int width, int height) {
        super(vertexShader, fragmentShader);
        this.width = width;
        this.height = height;
        // The loops set index to the row number. updateSlot overwrites it with the requested full
        // value on its first rebuild, which always happens because every slot starts dirty.
        slots = new Slot[2][2];
        for (int i = 0; i < 2; i++) {
            slots[i] = new Slot[2];
            for (int j = 0; j < 2; j++) {
                slots[i][j] = new Slot();
                slots[i][j].width = width;
                slots[i][j].height = height;
                slots[i][j].index = i;
            }
        }
        baseVertices = QuadGeometry.positions.clone();
        vertexBuffer = toBuffer(QuadGeometry.positions);
        altTexCoordBuffer = toBuffer(QuadGeometry.mirroredTexCoords);
        texCoordBuffer = toBuffer(QuadGeometry.texCoords);
        System.arraycopy(QuadGeometry.defaultCoords, 0, leftCoords, 0, QuadGeometry.defaultCoords.length);
        System.arraycopy(QuadGeometry.defaultCoords, 0, rightCoords, 0, QuadGeometry.defaultCoords.length);

        transformLocation = GLES20.glGetUniformLocation(program, "camTextureTransform");
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        textureLocation = GLES20.glGetUniformLocation(program, "camTexture");
        texCoordLocation = GLES20.glGetAttribLocation(program, "camTexCoordinate");
        this.colorLocation = GLES20.glGetUniformLocation(program, "cameraColor");
        GLES20.glViewport(0, 0, this.width, this.height);
        GLES20.glClearColor(0, 0, 0, 1);
    }

    private int colorLocation;

    /**
     * Returns null, arrays shorter than eight floats and non-preview coordinates as they are; only
     * preview geometry is rotated.
     */
    private float[] rotateIfNeeded(float[] coords, boolean preview) {
        if (coords == null) return coords;
        if (coords.length < 8) return coords;
        if (!preview) {
            return coords;
        }
        return rotateCoords(coords);
    }

    /**
     * Remaps each x,y pair according to rotation: 0 gives (-y, x), 180 gives (y, -x), and 270
     * gives (-x, -y). Rotation 90, or any other remainder, returns the input array itself. For
     * example, the corner (1, 0.5) becomes (-0.5, 1) at 0 degrees. A negative rotation keeps its
     * sign under %, so -90 also falls to the default.
     */
    private float[] rotateCoords(float[] coords) {
        int r = rotation % 360;
        switch (r) {
            case 180:
                return new float[]{
                        coords[1], -1 * coords[0],
                        coords[3], -1 * coords[2],
                        coords[5], -1 * coords[4],
                        coords[7], -1 * coords[6],
                };
            case 270:
                return new float[]{-1 * coords[0], -1 * coords[1],
                        -1 * coords[2], -1 * coords[3],
                        -1 * coords[4], -1 * coords[5],
                        -1 * coords[6], -1 * coords[7],
                };
            case 0:
                return new float[]{
                        -1 * coords[1], coords[0],
                        -1 * coords[3], coords[2],
                        -1 * coords[5], coords[4],
                        -1 * coords[7], coords[6],
                };
            default:
                return coords;
        }
    }

    /**
     * Copies the array into a new native-order direct buffer rewound to zero, the form
     * glVertexAttribPointer reads.
     */
    public static FloatBuffer toBuffer(float[] src) {
        ByteBuffer bb = ByteBuffer.allocateDirect(src.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer b = bb.asFloatBuffer();
        b.put(src);
        b.position(0);
        return b;
    }

    void setOffset(float offset, float line) {
        // the lower edge of the top quad and the upper edge of the bottom quad follow the divider line
        topQuad[2 * 2 + 1] = line;
        topQuad[3 * 2 + 1] = line;
        bottomQuad[0 * 2 + 1] = line;
        bottomQuad[1 * 2 + 1] = line;
        this.offset = offset;
        // Every slot is marked dirty because both regions and their crops depend on offset and
        // line.
        markAllDirty();
    }

    /**
     * Rebuilds slot [primary][preview] unless it is clean and was built for the same full value
     * and mirrored flag. While the renderer-wide mirrored flag is on, it always rebuilds. Here
     * full is 0 for the whole/top variant and 1 for the partial/bottom one.
     */
    public void updateSlot(int primary, int full, boolean mirrored, boolean preview) {
        int previewIndex = preview ? OesSightCamRender.previewIndex : OesSightCamRender.normalIndex;
        Slot slot = slots[primary][previewIndex];
        if (!slot.dirty && slot.index == full && slot.mirrored == mirrored && !this.mirrored) {
            return;
        }

        if (mirrored) {
            float[] targetTexCoords = QuadGeometry.texCoords.clone();
            int divisorW;
            // Compares aspect ratios by cross-multiplying in int, which avoids division. When the
            // aspects are equal, neither branch runs and the texture coordinates stay at the
            // QuadGeometry defaults.
            if (this.width * slots[primary][previewIndex].height > slots[primary][previewIndex].width * this.height) {
                // screen wider than image -> maintain height
                divisorW = slots[primary][previewIndex].height;
                // The bracketed part is int arithmetic. Example: screen 1000x500 and slot 1600x900
                // give 500*1600/1000 = 800, and 800/900 is about 0.889. The second coordinate of
                // the first two vertices then becomes about 0.944 and that of the last two about
                // 0.056, a centered crop.
                float targetWidth = (float) (this.height * slots[primary][previewIndex].width / this.width) / divisorW;
                float lessRightTex = (float) (0.5 - targetWidth / 2);
                float moreRightTex = (float) (0.5 + targetWidth / 2);
                targetTexCoords[1] = targetTexCoords[3] = moreRightTex;
                targetTexCoords[7] = targetTexCoords[5] = lessRightTex;
            } else if (this.width * slots[primary][previewIndex].height < slots[primary][previewIndex].width * this.height) {
                // image wider than screen -> maintain width
                divisorW = slots[primary][previewIndex].width;
                // Example: screen 500x1000 and slot 900x1600 enter here because 800000 < 900000.
                // Then 500*1600/1000 = 800, and 800/900 is about 0.889, so the first coordinate of
                // vertices 0 and 2 becomes about 0.056 and that of vertices 1 and 3 about 0.944.
                float targetWidth = (float) (this.width * slots[primary][previewIndex].height / this.height) / divisorW;
                float lessRightTex = (float) (0.5 - targetWidth / 2);
                float moreRightTex = (float) (0.5 + targetWidth / 2);
                targetTexCoords[0] = targetTexCoords[4] = lessRightTex;
                targetTexCoords[2] = targetTexCoords[6] = moreRightTex;
            }
            slots[primary][previewIndex].texCoords = toBuffer(targetTexCoords);
            if (full == 0) {
                // Full mode fills the screen with the base quad, rotated when this is a preview.
                slots[primary][previewIndex].vertices = toBuffer(rotateIfNeeded(baseVertices, preview));
            } else {
                // Partial mode takes its corners from matrixSource, so setMatrixSource must be
                // called before this path runs.
                slots[primary][previewIndex].vertices = updateBuffer(null, rotateIfNeeded(matrixSource.getCorners(), preview));
            }

        } else {
            if (full == 0) {
                // Crop width of the top region as a texture fraction, driven by offset. With width
                // 1080, height 1920, slot 1080x1920 and offset 960, 1080*960/1080/1920 = 0.5, so
                // the second coordinates span 0.25 to 0.75.
                float targetWidth = slots[primary][previewIndex].width * offset / this.width / slots[primary][previewIndex].height;
                float lessLeftTex = (float) (0.5 - targetWidth / 2);
                float moreLeftTex = (float) (0.5 + targetWidth / 2);
                leftCoords[1] = leftCoords[3] = moreLeftTex;
                leftCoords[5] = leftCoords[7] = lessLeftTex;
                slots[primary][previewIndex].vertices = toBuffer(rotateIfNeeded(topQuad, preview));
                slots[primary][previewIndex].texCoords = toBuffer(leftCoords);
            } else {
                // The bottom region uses the remaining height minus offset; with the same numbers,
                // 1920-960 again gives 0.5.
                float targetWidth = slots[primary][previewIndex].width * (this.height - offset) / this.width / slots[primary][previewIndex].height;
                float moreRightTex = (float) (0.5 + targetWidth / 2);
                float lessRightTex = (float) (0.5 - targetWidth / 2);
                rightCoords[1] = rightCoords[3] = moreRightTex;
                rightCoords[5] = rightCoords[7] = lessRightTex;
                slots[primary][previewIndex].vertices = toBuffer(rotateIfNeeded(bottomQuad, preview));
                slots[primary][previewIndex].texCoords = toBuffer(rightCoords);
            }
        }
        // Records the mode the buffers now match, which the early-return check compares on the
        // next call.
        slots[primary][previewIndex].dirty = false;
        slots[primary][previewIndex].index = full;
        slots[primary][previewIndex].mirrored = mirrored;
    }

    public void attachPreview(DividerRenderer divider) {
        this.divider = divider;
        // From here on, each divider position change calls setOffset and marks every slot dirty.
        this.divider.setListener(frameListener);
    }

    public void markAllDirty() {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                slots[i][j].dirty = true;
            }
        }
    }

    public void setRotation(int currentRotation) {
        this.rotation = currentRotation;
        // just the preview has rotation
        for (int k = 0; k < 2; k++) {
            slots[k][previewIndex].dirty = true;
        }
    }

    /**
     * These sizes feed only the viewport choice in drawFrame, so no slot is marked dirty.
     */
    public void setPreviewSize(int previewWidth, int previewHeight) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    @Override
    public void draw(int texture, float[] matrix) {
    }

    /**
     * Returns orig unchanged when corners is null; otherwise returns a new native-order direct
     * buffer holding the corners, rewound to zero.
     */
    public FloatBuffer updateBuffer(FloatBuffer orig, float[] corners) {
        if (corners == null) {
            return orig;
        }
        FloatBuffer vertices = ByteBuffer
                .allocateDirect(corners.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertices.clear();
        vertices.put(corners);
        vertices.position(0);
        return vertices;
    }

    public void setMatrixSource(TouchRectController matrixSource) {
        this.matrixSource = matrixSource;
    }

    /**
     * vrMode goes to updateSlot as its mirrored argument and selects the whole-screen or
     * touch-rectangle layout instead of the divider split.
     */
    public void drawFrame(int texture, float[] matrix, boolean primary, boolean full, boolean vrMode, boolean isPreview) {
        int primaryIndex = primary ? OesSightCamRender.primaryIndex : OesSightCamRender.secondaryIndex;
        int fullIndex = full ? OesSightCamRender.fullIndex : OesSightCamRender.partialIndex;
        int previewIndex = isPreview ? OesSightCamRender.previewIndex : OesSightCamRender.normalIndex;

        // A preview at rotation 90 or 270 uses the preview size as given, and at 0 or 180 it swaps
        // the sides. A preview at any other rotation keeps the viewport from the previous draw. A
        // non-preview draw, or a preview before setPreviewSize supplies nonzero sizes, uses the
        // renderer size.
        if (isPreview && previewWidth != 0 && previewHeight != 0) {
            if (isPreview && (rotation == 90 || rotation == 270)) {
                GLES20.glViewport(0, 0, previewWidth, previewHeight);
            } else if (isPreview && (rotation == 0 || rotation == 180)) {
                GLES20.glViewport(0, 0, previewHeight, previewWidth);
            }
        } else {
            // fallback to the full size
            GLES20.glViewport(0, 0, width, height);
        }
        GlHelper.checkGlError("OESBasicRender draw start");
        GLES20.glUseProgram(program);

        // position is the actual vertex
        GLES20.glEnableVertexAttribArray(positionLocation);
        // The slot must be refreshed before its buffers are read below, because a dirty slot's
        // buffers are stale or, on first use, not yet created.
        updateSlot(primaryIndex, fullIndex, vrMode, isPreview);
        FloatBuffer vertices = slots[primaryIndex][previewIndex].vertices;
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, vertices);

        // texture (in this renderer case the camera image) to openGL texture id
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glUniform1i(textureLocation, 0);

        // texture coordinate is the pixel in the texture
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        FloatBuffer texCoords = slots[primaryIndex][previewIndex].texCoords;
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        // Transpose is false, so the column-major matrix is applied to each texture coordinate in
        // the vertex shader.
        GLES20.glUniformMatrix4fv(transformLocation, 1, false, matrix, 0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GlHelper.checkGlError("OESBasicRender draw end");
    }


    public void setMirrored(boolean on) {
        this.mirrored = on;
    }

    /**
     * Marks both the normal and preview slots of one row dirty and stores the arguments swapped:
     * slot width takes height and slot height takes width. updateSlot then uses these values in
     * its crop ratios.
     */
    public void resizeSlots(int index, int width, int height) {
        for (int j = 0; j < 2; j++) {
            final Slot slot = slots[index][j];
            slot.width = height;
            slot.height = width;
            slot.dirty = true;
        }
    }
}
