package render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import logging.Log2;

/**
 * GL program building and error checks shared by the renderers. Every call needs a current GL
 * context on the calling thread.
 */
public class GlHelper {
    private static final Log2.LogTag LOG = new Log2.LogTag("GlHelper");

    /** A 4x4 identity matrix; callers clone it before changing it. */
    public static final float[] IDENTITY = new float[16];
    public static final float[] identityMatrix = IDENTITY;
    /** Texture matrix used when a texture needs no transform. */
    public static final float[] DEFAULT_TEX_MATRIX = IDENTITY;

    static {
        Matrix.setIdentityM(IDENTITY, 0);
    }

    /**
     * Compiles both shaders and links them into a program. Returns 0 if a shader does not compile
     * or the program does not link.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The shaders stay alive while attached to the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (status[0] != GLES20.GL_TRUE) {
            Log2.e(LOG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log2.e(LOG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /** Throws if GL reports an error, naming the operation that preceded the check. */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError 0x" + Integer.toHexString(error);
            Log2.e(LOG, msg);
            throw new RuntimeException(msg);
        }
    }
}
