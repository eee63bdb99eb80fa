package app.render3;

import android.opengl.GLES20;

import render.GlHelper;

/**
 * GL helpers of the filter renderers. Every call needs a current GL context on the calling thread.
 */
public final class GlShaderUtils {
    private GlShaderUtils() {
    }

    /** Compiles and links the two shaders; returns the program, or 0 on failure. */
    public static int linkProgram(String vertexSource, String fragmentSource) {
        return GlHelper.createProgram(vertexSource, fragmentSource);
    }

    public static void checkGlError(String op) {
        GlHelper.checkGlError(op);
    }

    /** Linear filtering and edge clamping for the GL_TEXTURE_2D texture bound now. */
    public static void setDefaultTexParams() {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
}
