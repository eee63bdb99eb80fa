/*
 * Draws an ordinary GL_TEXTURE_2D texture onto a quad that fills the viewport, where the other
 * renderers here sample external OES textures. The constructor builds direct buffers from
 * QuadGeometry and caches five shader locations. Each draw binds the buffers, sets the position
 * matrix to identity and the caller's matrix as the texture-coordinate transform, then issues the
 * shared six-index draw. Every GL call needs a current context.
 */
package app.render6;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import logging.Log2;
import render.GlHelper;

public class TextureBasicRender extends ProgramRender {
    private int positionLocation;
    private int texMatrixLocation;
    private int texCoordLocation;
    private int posMatrixLocation;
    private int samplerLocation;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private int height;
    private int width;
    private static final Log2.LogTag tag = new Log2.LogTag("OESBasicRender");

    /**
     * Both position and texture coordinate pass through a 4x4 matrix, but drawRotated changes only
     * the texture one per call.
     */
    private static String vertexShader =
            "attribute vec4 aPosition;\n" +
                    "attribute vec4 aTexCoord;\n" +
                    "uniform   mat4 uPosMtx;\n" +
                    "uniform   mat4 uTexRotateMtx;\n" +
                    "varying   vec2 vTexCoord;\n" +
                    "void main() {\n" +
                    "  gl_Position = uPosMtx * aPosition;\n" +
                    "  vTexCoord   = (uTexRotateMtx * aTexCoord).xy;\n" +
                    "}\n";
    private static String fragmentShader =
            "precision mediump float;\n" +
                    "uniform sampler2D uSampler;\n" +
                    "varying vec2      vTexCoord;\n" +
                    "void main() {\n" +
                    "  gl_FragColor = texture2D(uSampler, vTexCoord);\n" +
                    "}\n";

    public TextureBasicRender(int width, int height) {
        super(vertexShader, fragmentShader);
        this.width = width;
        this.height = height;

        // Four bytes per float in native-order direct memory, rewound after put() because GL reads
        // from the buffer's current position.
        ByteBuffer bb = ByteBuffer.allocateDirect(QuadGeometry.positions.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(QuadGeometry.positions);
        vertexBuffer.position(0);

        ByteBuffer bb2 = ByteBuffer.allocateDirect(QuadGeometry.texCoords.length * 4);
        bb2.order(ByteOrder.nativeOrder());
        texCoordBuffer = bb2.asFloatBuffer();
        texCoordBuffer.put(QuadGeometry.texCoords);
        texCoordBuffer.position(0);
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");
        posMatrixLocation = GLES20.glGetUniformLocation(program, "uPosMtx");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexRotateMtx");
        samplerLocation = GLES20.glGetUniformLocation(program, "uSampler");
        // Viewport and clear color are context-wide state; each draw sets the viewport again.
        GLES20.glViewport(0, 0, this.width, this.height);
        GLES20.glClearColor(0, 0, 0, 1);
    }


    @Override
    public void draw(int texture, float[] matrix) {
        drawRotated(texture, matrix, 0);
    }

    public void drawRotated(int texture, float[] matrix, int angle) {
        // Angles that are not a multiple of 180 swap the viewport sides. With 1280x720, angle 90
        // gives 720x1280 and angle 180 keeps 1280x720. The angle does nothing else.
        boolean sizeIsSwitched = angle % 180 != 0;
        GLES20.glViewport(0, 0, sizeIsSwitched ? height : width, sizeIsSwitched ? width : height);
        GlHelper.checkGlError("TextureBasicRender draw start");

        GLES20.glUseProgram(program);
        // position is the actual vertex
        // texturecoord is the image coord
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);

        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        // The identity matrix keeps the quad exactly as QuadGeometry defines it.
        GLES20.glUniformMatrix4fv(posMatrixLocation, 1, false, GlHelper.identityMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, matrix, 0);
        // Sampler 0 matches the GL_TEXTURE0 unit activated next. Uniforms are program state, so
        // setting this after glUseProgram is enough.
        GLES20.glUniform1i(samplerLocation, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        GlHelper.checkGlError("TextureBasicRender draw end");
    }


}
