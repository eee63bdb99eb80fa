/*
 * Draws an external OES texture, such as a camera frame, onto a quad that fills the viewport. The
 * constructor compiles the shader pair through ProgramRender, copies the QuadGeometry positions
 * and texture coordinates into native-order direct buffers, and caches the attribute and uniform
 * locations. Each draw then binds those buffers, puts the texture on unit 0, loads the caller's
 * 4x4 texture transform and issues the shared six-index draw. Construction and drawing both make
 * GLES20 calls, so each needs a current GL context on the calling thread.
 */
package app.render6;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import logging.Log2;
import render.GlHelper;

public class OesBasicRender extends ProgramRender {
    private int transformLocation;
    private int positionLocation;
    private int textureLocation;
    private int texCoordLocation;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private int height;
    private int width;
    private static final Log2.LogTag tag = new Log2.LogTag("OESBasicRender");

    /**
     * Passes the position through unchanged and multiplies each texture coordinate by the 4x4
     * transform, keeping only x and y for the fragment stage.
     */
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
    /**
     * The samplerExternalOES type needs the GL_OES_EGL_image_external extension, and GLSL requires
     * that directive before any other code, so it must stay the first line.
     */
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

    public OesBasicRender(int width, int height) {
        super(vertexShader, fragmentShader);
        this.width = width;
        this.height = height;

        // Four bytes per float. GL reads these arrays as native memory, so the buffers must be
        // direct and in native byte order.
        ByteBuffer bb = ByteBuffer.allocateDirect(QuadGeometry.positions.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(QuadGeometry.positions);
        // Rewinds to zero because glVertexAttribPointer reads from the buffer's current position,
        // and put() left that position at the end.
        vertexBuffer.position(0);

        ByteBuffer bb2 = ByteBuffer.allocateDirect(QuadGeometry.texCoords.length * 4);
        bb2.order(ByteOrder.nativeOrder());
        texCoordBuffer = bb2.asFloatBuffer();
        texCoordBuffer.put(QuadGeometry.texCoords);
        texCoordBuffer.position(0);
        transformLocation = GLES20.glGetUniformLocation(program, "camTextureTransform");
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        textureLocation = GLES20.glGetUniformLocation(program, "camTexture");
        texCoordLocation = GLES20.glGetAttribLocation(program, "camTexCoordinate");
        // Viewport and clear color are context-wide GL state, so setting them here also affects
        // whatever draws next in this context.
        GLES20.glViewport(0, 0, this.width, this.height);
        GLES20.glClearColor(0, 0, 0, 1);
    }


    @Override
    public void draw(int texture, float[] matrix) {
        drawRotated(texture, matrix, 0);
    }

    public void drawRotated(int texture, float[] matrix, int angle) {
        // Any angle that is not a multiple of 180 swaps the viewport sides. With width 1920 and
        // height 1080, angle 90 or -90 gives a 1080x1920 viewport, while 0 or 180 keeps 1920x1080.
        // The angle changes only the viewport, not the geometry.
        boolean sizeIsSwitched = angle % 180 != 0;
        GLES20.glViewport(0, 0, sizeIsSwitched ? height : width, sizeIsSwitched ? width : height);
        GlHelper.checkGlError("OESBasicRender draw start (swap size: " + sizeIsSwitched + ")");

        GLES20.glUseProgram(program);
        // position is the actual vertex
        GLES20.glEnableVertexAttribArray(positionLocation);
        // Two floats per vertex with an 8-byte stride, matching the x,y pairs in the position
        // array.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);

        // texture (in this renderer case the camera image) to openGL texture id
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        // Sampler value 0 ties camTexture to the GL_TEXTURE0 unit selected above.
        GLES20.glUniform1i(textureLocation, 0);

        // texture coordinate is the pixel in the texture
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        // Transpose is false, so the 16-float array is read in column-major order.
        GLES20.glUniformMatrix4fv(transformLocation, 1, false, matrix, 0);

        // Draws two triangles from ProgramRender's index buffer over the four vertices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        // Leaves both attribute arrays disabled for whatever program draws next in this context.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GlHelper.checkGlError("OESBasicRender draw end");
    }

}
