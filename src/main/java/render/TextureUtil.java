package render;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import logging.Log2;

public class TextureUtil {
    private static final Log2.LogTag LOG = new Log2.LogTag("TextureUtil");

    // Binds an external OES texture and sets linear filtering with edge clamping.
    public static void setupTexture(int i) {
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, i);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, (float) GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, (float) GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, (int) GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, (int) GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Frees every name in the array; a GL context must be current on this thread.
     */
    public static void deleteTextures(int[] iArr) {
        Log2.debug(LOG, "GLUtil glDeleteTextures num = " + iArr.length);
        GLES20.glDeleteTextures(iArr.length, iArr, 0);
    }

    /**
     * Allocates an i by i2 RGBA texture with undefined contents, 4 bytes per pixel, so 1280x720
     * reserves 3,686,400 bytes. Returns a one-element array holding the texture name.
     */
    public static int[] createTexture(int i, int i2) {
        int[] iArr = new int[1];
        GLES20.glGenTextures(iArr.length, iArr, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iArr[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, (float) GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, (float) GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, (float) GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, (float) GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iArr[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, i, i2, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // Unbinding keeps later GL_TEXTURE_2D calls from changing this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        Log2.debug(LOG, "GLUtil glGenTextures width = " + i + ", height = " + i2 + ", id = " + iArr[0]);
        return iArr;
    }

    /**
     * The size comes from the bitmap. Unlike createTexture, the texture is left bound on return.
     */
    public static int[] createTextureFromBitmap(Bitmap bitmap) {
        int[] iArr = new int[1];
        GLES20.glGenTextures(iArr.length, iArr, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iArr[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, (float) GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, (float) GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, (float) GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, (float) GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iArr[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap, 0);
        Log2.debug(LOG, "GLUtil glGenTextures width = " + bitmap.getWidth() + ", height = " + bitmap.getHeight() + ", id = " + iArr[0]);
        return iArr;
    }

    /**
     * Returns i new texture names without setting parameters or storage.
     */
    public static int[] generateTextures(int i) {
        Log2.debug(LOG, "GLUtil glGenTextures num = " + i);
        int[] iArr = new int[i];
        GLES20.glBindFramebuffer(36160, 0);
        GLES20.glGenTextures(iArr.length, iArr, 0);
        int[] iArr2 = new int[2];
        // The maximum size is only logged, never checked against anything.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, iArr2, 0);
        Log2.debug(LOG, "GL_MAX_TEXTURE_SIZE sizes[0] = " + iArr2[0] + " size[1] = " + iArr2[1]);
        return iArr;
    }
}
