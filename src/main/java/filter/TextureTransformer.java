package filter;

import android.opengl.GLES20;

import app.render6.ProgramRender;
import render.GlHelper;
import render.TextureUtil;

/**
 * Draws a texture through a renderer into a width x height 2D texture of its own, for a next
 * processing step that needs a plain 2D texture. Needs a current GL context on the calling thread.
 */
public class TextureTransformer {
    private final ProgramRender renderer;
    private final int[] framebuffer = new int[1];
    private int[] textureIds;

    public TextureTransformer(int width, int height, ProgramRender renderer) {
        this.renderer = renderer;
        textureIds = TextureUtil.createTexture(width, height);
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureIds[0], 0);
        GlHelper.checkGlError("TextureTransformer framebuffer");
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Draws textureId with the texture matrix into the own texture and returns that texture. */
    public int transform(int textureId, float[] matrix) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        renderer.draw(textureId, matrix);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return textureIds[0];
    }

    public void close() {
        if (framebuffer[0] != 0) {
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
            framebuffer[0] = 0;
        }
        if (textureIds != null) {
            TextureUtil.deleteTextures(textureIds);
            textureIds = null;
        }
    }
}
