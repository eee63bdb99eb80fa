/*
 * Static OpenGL ES 2.0 helpers that create, configure and delete textures; each call acts on the
 * GL context current on the calling thread. The 2D creators share the same setup of linear
 * filtering and edge clamping, then either allocate empty storage or upload a bitmap, and return
 * the name in a one-element array that deleteTextures accepts.
 */
package render;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import logging.Log2;

public class TextureUtil {
    private static final Log2.LogTag LOG = new Log2.LogTag("TextureUtil");

    // Binds an external OES texture and sets linear filtering with edge clamping.
    public static void setupTexture(int textureId) {
        // The texture stays bound to the external target after return.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, (float) GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, (float) GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public static void deleteTextures(int[] textureIds) {
        Log2.debug(LOG, "GLUtil glDeleteTextures num = " + textureIds.length);
        // Deletes every name in the array from offset 0; an empty array deletes nothing.
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
    }

    /**
     * Allocates a width by height RGBA texture with undefined contents, 4 bytes per pixel, so 1280x720
     * reserves 3,686,400 bytes. Returns a one-element array holding the texture name.
     */
    public static int[] createTexture(int width, int height) {
        int[] textureIds = new int[1];
        // Generates exactly one name into slot 0.
        GLES20.glGenTextures(textureIds.length, textureIds, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, (float) GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, (float) GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, (float) GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, (float) GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        // A null data pointer allocates storage without uploading pixels, at level 0 with no
        // border.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // Unbinding keeps later GL_TEXTURE_2D calls from changing this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        Log2.debug(LOG, "GLUtil glGenTextures width = " + width + ", height = " + height + ", id = " + textureIds[0]);
        return textureIds;
    }

    /**
     * Uploads the bitmap into a new 2D texture sized from the bitmap, at level 0; unlike
     * createTexture it leaves the texture bound on return.
     */
    public static int[] createTextureFromBitmap(Bitmap bitmap) {
        int[] textureIds = new int[1];
        GLES20.glGenTextures(textureIds.length, textureIds, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, (float) GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, (float) GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, (float) GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, (float) GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        // GLUtils.texImage2D takes width and height from the bitmap itself, so no size arguments
        // are passed.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap, 0);
        Log2.debug(LOG, "GLUtil glGenTextures width = " + bitmap.getWidth() + ", height = " + bitmap.getHeight() + ", id = " + textureIds[0]);
        return textureIds;
    }

    /**
     * Returns count new texture names without setting parameters or storage.
     */
    public static int[] generateTextures(int count) {
        Log2.debug(LOG, "GLUtil glGenTextures num = " + count);
        int[] textureIds = new int[count];
        // Binds the default framebuffer first, leaving framebuffer 0 bound after return.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glGenTextures(textureIds.length, textureIds, 0);
        int[] maxSizes = new int[2];
        // GL_MAX_TEXTURE_SIZE is a single value written to maxSizes[0]; it is only logged, not
        // returned or checked.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSizes, 0);
        Log2.debug(LOG, "GL_MAX_TEXTURE_SIZE sizes[0] = " + maxSizes[0] + " size[1] = " + maxSizes[1]);
        return textureIds;
    }
}
