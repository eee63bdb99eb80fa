/*
 * Renders one texture onto a four-vertex quad with an OpenGL ES 2.0 program, rotating the quad by
 * the stored orientation and optionally center-cropping the sampled region. init builds
 * native-order float buffers, two dynamic VBOs and the two matrix buffers, while createProgram
 * links the shaders and caches attribute and uniform locations. updateViewSize stores the texture
 * and view sizes that computeOutputPosVertices, computeOutputTexVertices and draw all read. The
 * two compute methods rewrite VBO contents in place, and draw reads them through the vertex
 * attributes each frame. release deletes the program and VBOs and zeroes their handles so init and
 * createProgram can rebuild them, and every GL call needs a current context on the calling thread.
 */
package app.render;

import android.opengl.GLES20;

import app.render3.GlShaderUtils;
import logging.Logger2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Fields are public and mutable; LookupFilter reuses the same handles, buffers and locations, so
 * they are the shared state between init, createProgram, the compute methods and draw.
 */
public class GlRenderer {
    public int program;
    /**
     * Source texture size in pixels; used as a divisor in the ratio code, so a zero height gives
     * Infinity or NaN floats rather than an exception.
     */
    public int texWidth;
    public int texHeight;
    public int samplerLocation;
    public int texCoordLocation;
    public int positionLocation;
    public int transformLocation;
    public int stTransformLocation;
    public FloatBuffer texCoordBuffer;
    public FloatBuffer positionBuffer;
    public FloatBuffer transformBuffer;
    public FloatBuffer stTransformBuffer;
    /**
     * Output view size in pixels, set by updateViewSize; computeOutputPosVertices always reads it,
     * draw only when cropEnabled is true.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Column-major 4x4 matrices in android.opengl.Matrix layout; draw rebuilds both from identity
     * on each call, so values written here between frames are overwritten.
     */
    public float[] transformMatrix = new float[16];
    public float[] stTransformMatrix = new float[16];
    public boolean cropEnabled;
    /**
     * Rotation in degrees; draw passes its negation to rotateM, and computeOutputPosVertices
     * treats only exactly 90 and 270 as rotated, so -90 or 450 count as unrotated there.
     */
    public int orientation;
    public int fboTexture;

    /**
     * GL buffer names; zero means not created, which init checks before generating and release
     * restores after deleting.
     */
    public int positionVbo;
    public int texCoordVbo;

    /**
     * Four (s, t) pairs in the same vertex order as quadPositions; t is 1 at the bottom vertices
     * and 0 at the top, so the image is flipped vertically against the position y axis.
     */
    public final float[] texCoords = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
    };

    /**
     * Clip-space corners ordered for GL_TRIANGLE_STRIP: the triangles BL-BR-TL and BR-TL-TR
     * together cover the whole viewport.
     */
    public static final float[] quadPositions = {
            -1.0f, -1.0f, // bottom left
            1.0f, -1.0f, // bottom right
            -1.0f, 1.0f, // top left
            1.0f, 1.0f, // top right
    };

    public GlRenderer() {
    }

    /**
     * Shrinks one axis of the quad so it keeps the texture's aspect ratio inside the view.
     * yContentRatio is the view aspect divided by the texture aspect; e.g. texture 1920x1080 in a
     * 1080x1920 view at orientation 0 gives 0.5625 / 1.778 = 0.316, so y spans -0.316..0.316 and x
     * stays full width. Needs init and updateViewSize first, and returns quietly while the buffer
     * is null.
     */
    public void computeOutputPosVertices() {
        if (positionBuffer == null) {
            return;
        }
        Logger2.debug("a.a.a.a.l.a", "computeOutputPosVertices::");
        float yRatio = (float) texWidth / (float) texHeight;
        float yContentRatio = ((float) viewWidth / (float) viewHeight) / yRatio;
        float[] pos;
        // For 90 and 270 draw rotates the quad a quarter turn, which swaps its screen axes, so the
        // test on yContentRatio is inverted for those orientations.
        if (((orientation != 90) && (orientation != 270) && !(yContentRatio > 1.0f)) ||
                ((orientation == 90 || orientation == 270) && yContentRatio > 1.0f)) {
            pos = new float[]{
                    -1.0f, -yContentRatio,
                    1.0f, -yContentRatio,
                    -1.0f, yContentRatio,
                    1.0f, yContentRatio,
            };
        } else {
            // Scales x by the reciprocal instead; in the rotated case with yContentRatio below 1
            // this exceeds 1, e.g. 0.316 gives 3.16, so that axis extends past clip space.
            float xContentRatio = 1.0f / yContentRatio;
            pos = new float[]{
                    -xContentRatio, -1.0f,
                    xContentRatio, -1.0f,
                    -xContentRatio, 1.0f,
                    xContentRatio, 1.0f,
            };
        }
        ((Buffer) positionBuffer.put(pos)).position(0);
        // put writes from the current position, which every writer resets to 0, so the eight
        // floats replace the old ones; the upload is 8 floats x 4 bytes = 32 bytes, matching the
        // store init created.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionVbo);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, positionBuffer.capacity() * 4, positionBuffer);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public void setFboTexture(int fboTexture) {
    }

    /**
     * Limits sampling to a texWidth x texHeight region at the origin of a larger bufferWidth x
     * bufferHeight texture. e.g. texWidth 1280 in bufferWidth 1920 gives xCutRatio 1 - 0.667 =
     * 0.333, so the right-hand s is 0.667. Vertex order and the vertical flip match texCoords.
     */
    public void computeOutputTexVertices(int bufferWidth, int bufferHeight) {
        if (texCoordBuffer == null) {
            return;
        }
        Logger2.debug("a.a.a.a.l.a", "computeOutputTexVertices::");
        float xCutRatio = 1.0f - ((float) texWidth * 1.0f / (float) bufferWidth);
        float yCutRatio = 1.0f - ((float) texHeight * 1.0f / (float) bufferHeight);
        float[] texs = new float[]{
                0.0f, 1.0f - yCutRatio,
                1.0f - xCutRatio, 1.0f - yCutRatio,
                0.0f, 0.0f,
                1.0f - xCutRatio, 0.0f
        };
        ((Buffer) texCoordBuffer.put(texs)).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordVbo);
        // Overwrites the 32-byte store from init, so texCoordVbo must already exist.
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, texCoordBuffer.capacity() * 4, texCoordBuffer);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Only stores values; computeOutputPosVertices must be called afterwards for the quad to
     * follow new sizes, while draw picks them up on its next call.
     */
    public void updateViewSize(int texWidth, int texHeight, int viewWidth, int viewHeight, int orientation) {
        Logger2.verbose("a.a.a.a.l.a", "updateViewSize:: texWidth:" + texWidth + " texHeight:" + texHeight);
        Logger2.verbose("a.a.a.a.l.a", "updateViewSize:: viewWidth:" + viewWidth + " viewHeight:" + viewHeight);
        Logger2.verbose("a.a.a.a.l.a", "updateViewSize:: orientation:" + orientation);
        this.orientation = orientation;
        this.texWidth = texWidth;
        this.texHeight = texHeight;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public void onEnabledChanged(boolean enabled) {
    }

    public void onTransformChanged(float[] vertexTransform) {
    }

    /**
     * Draws textures[0] once with the program from createProgram; index is ignored here. Requires
     * init and createProgram first, since it reads the VBOs, locations and matrix buffers they
     * create.
     */
    public void draw(int[] textures, int index) {
        Logger2.verbose("a.a.a.a.l.a", "draw:: mProgram: " + program);
        // Set initial state.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GlShaderUtils.checkGlError("glUseProgram");
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glCullFace(GLES20.GL_BACK);


        // Bind the texture coordinates.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordVbo);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        // An attribute pointer with offset 0 records the VBO bound at that moment, so each bind
        // must come directly before its pointer call; unbinding afterwards leaves both attributes
        // attached.
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, 0);

        // Bind the vertex positions.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionVbo);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GlShaderUtils.checkGlError("vertex attribute setup");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GlShaderUtils.checkGlError("glActiveTexture");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GlShaderUtils.checkGlError("glBindTexture");
        // The sampler reads texture unit 0, where textures[0] was just bound.
        GLES20.glUniform1i(samplerLocation, 0);

        // compute transform matrix uniform
        android.opengl.Matrix.setIdentityM(transformMatrix, 0);
        // Rotates about the z axis by -orientation degrees; e.g. orientation 90 turns the quad 90
        // degrees clockwise.
        android.opengl.Matrix.rotateM(transformMatrix, 0, -orientation, 0.0f, 0.0f, 1.0f);
        ((Buffer) transformBuffer.put(transformMatrix)).position(0);
        GLES20.glUniformMatrix4fv(transformLocation, 1, false, transformBuffer);

        // crop: scale the texture coordinates so the source keeps its aspect ratio in the view
        android.opengl.Matrix.setIdentityM(stTransformMatrix, 0);
        // Center crop on texture coordinates, with texRatio flipped to height/width for portrait
        // views. e.g. texture 1920x1080 in view 1080x2340: viewRatio 0.4615 and texRatio 0.5625,
        // so sourceScaleX = 1 and sourceScaleY = 0.8205.
        if (cropEnabled) {
            float sourceScaleX, sourceScaleY;
            float texRatio = 1.0f * texWidth / texHeight;
            float viewRatio = 1.0f * viewWidth / viewHeight;
            if (viewWidth < viewHeight) {
                texRatio = 1.0f * texHeight / texWidth;
            }

            if (viewRatio <= texRatio) {
                sourceScaleX = 1.0f;
                sourceScaleY = viewRatio / texRatio;
            } else {
                sourceScaleX = texRatio / viewRatio;
                sourceScaleY = 1.0f;
            }

            Logger2.verbose("a.a.a.a.l.a", "draw:: sourceScaleX:" + sourceScaleX + " sourceScaleY:" + sourceScaleY);
            android.opengl.Matrix.scaleM(stTransformMatrix, 0, sourceScaleX, sourceScaleY, 1.0f);
            // translateM post-multiplies, so a coordinate c becomes s*(c + t) = s*c + 0.5*(1 - s);
            // with s = 0.8205 the range 0..1 maps to 0.0897..0.9103, keeping the middle of the
            // texture.
            android.opengl.Matrix.translateM(stTransformMatrix, 0, 0.5f * ((1 / sourceScaleX) - 1), 0.5f * ((1 / sourceScaleY) - 1), 0);
        }
        ((Buffer) stTransformBuffer.put(stTransformMatrix)).position(0);
        GLES20.glUniformMatrix4fv(stTransformLocation, 1, false, stTransformBuffer);

        // Draw the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Links the pass-through shader pair once and caches its locations; it returns at once while
     * program is non-zero, so it relinks only after release. The vertex shader applies
     * u_matTransform to positions and u_matSTTransform to texture coordinates.
     */
    public void createProgram() {
        if (program != 0) {
            return;
        }

        String weakVertexShaderStr = "uniform mediump mat4 u_matTransform;\n" +
                "uniform mediump mat4 u_matSTTransform;\n" +
                "attribute vec4 a_position;\n" +
                "attribute vec4 a_texCoord;\n" +
                "varying vec2 v_texCoord;\n" +
                "void main() {\n" +
                "  gl_Position = u_matTransform * a_position;\n" +
                "  v_texCoord = (u_matSTTransform * a_texCoord).xy;\n" +
                "}\n";
        String weakFragmentShaderStr = "precision highp float;\n" +
                "uniform sampler2D tex_sampler;\n" +
                "varying vec2 v_texCoord;\n" +
                "void main() {\n" +
                "  gl_FragColor = texture2D(tex_sampler, v_texCoord);\n" +
                "}\n";
        program = GlShaderUtils.linkProgram(weakVertexShaderStr, weakFragmentShaderStr);
        Logger2.debug("a.a.a.a.l.a", "createProgram:: mProgram:" + program);

        GLES20.glUseProgram(program);
        // Locations come from the names in the shader source above; renaming one side without the
        // other yields -1, and GL ignores uniform updates at location -1.
        samplerLocation = GLES20.glGetUniformLocation(program, "tex_sampler");
        texCoordLocation = GLES20.glGetAttribLocation(program, "a_texCoord");
        positionLocation = GLES20.glGetAttribLocation(program, "a_position");
        transformLocation = GLES20.glGetUniformLocation(program, "u_matTransform");
        stTransformLocation = GLES20.glGetUniformLocation(program, "u_matSTTransform");
    }

    public void setCropEnabled(boolean cropEnabled) {
        this.cropEnabled = cropEnabled;
    }

    // release gpu resource
    public void release() {
        // After this, init regenerates the VBOs and createProgram relinks, as both test for zero
        // handles; the client-side FloatBuffers are kept.
        Logger2.debug("a.a.a.a.l.a", "delete:: mProgram: " + program);
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }

        // GL ignores zero names in glDeleteBuffers, so a second release makes no GL changes.
        GLES20.glDeleteBuffers(2, new int[]{positionVbo, texCoordVbo}, 0);
        positionVbo = 0;
        texCoordVbo = 0;
    }

    // allocate vertex buffers, VBOs and matrix buffers
    public void init() {
        // Each client buffer is created only when null, so positions written by
        // computeOutputPosVertices survive a later init and are uploaded into new VBOs.
        Logger2.debug("a.a.a.a.l.a", "init::");
        if (texCoordBuffer == null) {
            texCoordBuffer =
                    ByteBuffer.allocateDirect(texCoords.length * 4)
                            .order(ByteOrder.nativeOrder())
                            .asFloatBuffer();
            ((Buffer) texCoordBuffer.put(texCoords)).position(0);
        }

        if (positionBuffer == null) {
            positionBuffer =
                    ByteBuffer.allocateDirect(quadPositions.length * 4)
                            .order(ByteOrder.nativeOrder())
                            .asFloatBuffer();
            ((Buffer) positionBuffer.put(quadPositions)).position(0);
        }

        // The CPU buffers must exist before this step because glBufferData copies them and fixes
        // each VBO at capacity x 4 = 32 bytes, the size the compute methods later overwrite.
        if (positionVbo == 0 || texCoordVbo == 0) {
            //create vbo
            int[] vbos = new int[2];
            GLES20.glGenBuffers(2, vbos, 0);
            Logger2.debug("a.a.a.a.l.a", "init:: allocate VBO: " + vbos[0]);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbos[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, positionBuffer.capacity() * 4, positionBuffer, GLES20.GL_DYNAMIC_DRAW);

            Logger2.debug("a.a.a.a.l.a", "init:: allocate VBO: " + vbos[1]);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbos[1]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texCoordBuffer.capacity() * 4, texCoordBuffer, GLES20.GL_DYNAMIC_DRAW);

            positionVbo = vbos[0];
            texCoordVbo = vbos[1];
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }

        // Matrices are reset on every call, but the matrix buffers keep their last contents until
        // draw refills them.
        android.opengl.Matrix.setIdentityM(transformMatrix, 0);
        android.opengl.Matrix.setIdentityM(stTransformMatrix, 0);
        if (transformBuffer == null) {
            transformBuffer = ByteBuffer.allocateDirect(transformMatrix.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            ((Buffer) transformBuffer.put(transformMatrix)).position(0);
        }
        if (stTransformBuffer == null) {
            stTransformBuffer = ByteBuffer.allocateDirect(stTransformMatrix.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            ((Buffer) stTransformBuffer.put(stTransformMatrix)).position(0);
        }
    }
}
