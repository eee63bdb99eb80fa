/*
 * Base for the quad renderers. It links a shader pair into a GL program and builds a direct index
 * buffer that subclasses pass to glDrawElements. close() deletes the program, so no subclass can
 * draw afterwards.
 */
package app.render6;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import render.GlHelper;
import common.Releasable;

public class ProgramRender implements Releasable {
    protected int program;
    protected ShortBuffer indexBuffer;
    /**
     * Two triangles, 0-1-2 and 1-3-2, cover four vertices with one shared diagonal. The array is
     * static, so every renderer shares it.
     */
    protected static short[] indices = new short[]{
            0, 1, 2,
            1, 3, 2,
    };
    private int lastError = 0;
    private long lastTime = 0;

    public ProgramRender(String vertexShader, String fragmentShader) {
        program = GlHelper.createProgram(vertexShader, fragmentShader);
        GlHelper.checkGlError("BasicRender after createProgram");

        ByteBuffer imbb = ByteBuffer.allocateDirect(indices.length * 2);
        imbb.order(ByteOrder.nativeOrder());
        indexBuffer = imbb.asShortBuffer();
        indexBuffer.put(indices);
        indexBuffer.position(0);
    }

    public void draw(int texture, float[] matrix) {
        throw new NullPointerException();
    }

    @Override
    public void close() {
        GLES20.glDeleteProgram(program);
    }

}
