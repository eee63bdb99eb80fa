/*
 * Runs a GLES 2.0 color-filter pipeline with an optional offscreen first stage and reads results
 * back into Bitmaps. init needs a current GL context and should follow setTextureSize and
 * setViewSize. It builds the source stage and its framebuffer when textureType is 1 and the
 * profile is neither ORIGINAL_LOG nor ORIGINAL_STD. It then picks the main colorFilter by preset
 * ordinal and sizes pixelBuffer. renderSource draws into that framebuffer, passFramebufferTexture
 * hands its color texture to colorFilter, and renderTexture draws to the default framebuffer.
 * getTextureBitmap reads back what is currently bound, and tearDown releases the filters and GL
 * objects and resets the handles to 0.
 */
package app.render3;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLException;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

import app.render.CurveFilter;
import app.render.GlRenderer;
import app.render.LookupFilter;
import app.render2.ExternalTextureRenderer;
import app.render2.RgbaTextureRenderer;
import app.render2.YuvTextureRenderer;
import app.filter.FilterPreset;
import logging.Logger2;

public class TextureRenderer {
    private static final String TAG = "a.a.b.c";
    /**
     * 1 selects the external-texture renderers in init and enables the offscreen source stage; any
     * other value selects GlRenderer, CurveFilter or LookupFilter.
     */
    public int textureType = 0;

    /**
     * Requested profile; currentColorFilterProfile records the profile colorFilter was last built
     * for, and init rebuilds colorFilter only when the two differ.
     */
    public FilterPreset colorFilterProfile = FilterPreset.ORIGINAL_LOG;
    public FilterPreset currentColorFilterProfile;

    /**
     * One slot per FilterPreset value, passed to every draw call of both filters.
     */
    public int[] profileValues = new int[FilterPreset.values().length];

    public GlRenderer colorFilter;
    public GlRenderer sourceColorFilter;
    /**
     * Heap buffer for glReadPixels; getTextureBitmap relies on array(), which a
     * ByteBuffer.allocate buffer supports.
     */
    public ByteBuffer pixelBuffer;
    /**
     * Single-element handle arrays filled by glGen calls; 0 means not created, which init and
     * tearDown test before creating or deleting.
     */
    public int textureHandles[] = new int[1];
    public int framebufferHandles[] = new int[1];
    private int renderbufferHandles[] = new int[1];
    public int textureWidth;
    public int textureHeight;
    public int textureStride;
    public int textureStrideY;
    public int viewWidth;
    public int viewHeight;
    public int orientation;

    public void init() {
        // init source
        if((colorFilterProfile != FilterPreset.ORIGINAL_LOG) &&
                (colorFilterProfile != FilterPreset.ORIGINAL_STD)) {
            Logger2.debug(TAG, "init:: source: ");

            if (textureType == 1) {
                if (sourceColorFilter == null) {
                    sourceColorFilter = new ExternalTextureRenderer();

                }
                // init and createProgram run on every call on this path, even when the existing
                // source renderer is reused.
                sourceColorFilter.init();
                sourceColorFilter.createProgram();

                // The framebuffer is built only while its handle is 0, at the view size current at
                // that moment; later view size changes don't resize it until tearDown resets the
                // handle.
                if (framebufferHandles[0] == 0) {
                    Logger2.debug(TAG, "::createFrameBuffer: FBO frame size:: " + viewWidth + " " + viewHeight);

                    // create a texture object and bind it
                    GLES20.glGenTextures(textureHandles.length, textureHandles, 0);
                    Logger2.debug(TAG, "::createFrameBuffer: FBO texture:: " + textureHandles[0]);

                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandles[0]);
                    // create an empty texture with no pixel data
                    // so that we can attach this texture to the FBO
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,
                            0,
                            GLES20.GL_RGBA,
                            viewWidth,
                            viewHeight,
                            0,
                            GLES20.GL_RGBA,
                            GLES20.GL_UNSIGNED_BYTE,
                            null);
                    GlShaderUtils.checkGlError("glTexImage2D");

                    GlShaderUtils.setDefaultTexParams();
                    // unbind the texture ahead of FBO creation
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

                    // create a render buffer object
                    int rboHandles[] = renderbufferHandles;
                    GLES20.glGenRenderbuffers(rboHandles.length, rboHandles, 0);
                    Logger2.debug(TAG, "::createFrameBuffer: RBO Handle:: " + rboHandles[0]);

                    GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, rboHandles[0]);

                    // allocate storage memory for the RBO used for the DEPTH buffer
                    GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, viewWidth, viewHeight);
                    GlShaderUtils.checkGlError("glRenderbufferStorage");

                    // unbind the RBO used for the DEPTH BUFFER
                    GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);

                    // create the framebuffer object
                    GLES20.glGenFramebuffers(framebufferHandles.length, framebufferHandles, 0);
                    Logger2.debug(TAG, "::createFrameBuffer: FBO Handle:: " + framebufferHandles[0]);

                    // bind the FBO
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferHandles[0]);

                    // attach the texture to FBO color attachment point
                    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
                            GLES20.GL_COLOR_ATTACHMENT0,
                            GLES20.GL_TEXTURE_2D,
                            textureHandles[0],
                            0);
                    GlShaderUtils.checkGlError("glFramebufferTexture2D");

                    // attach the depth buffer to the framebuffer attachment point
                    GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
                            GLES20.GL_DEPTH_ATTACHMENT,
                            GLES20.GL_RENDERBUFFER,
                            rboHandles[0]);
                    GlShaderUtils.checkGlError("glFramebufferRenderbuffer");

                    // verify FBO status
                    int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
                    // An incomplete framebuffer is only logged; the handle stays set, so
                    // renderSource will still bind and draw into it.
                    if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                        Logger2.error(TAG, "::createFrameBuffer: Error: " + status);
                    }

                    // bind back the default framebuffer
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                }
            }
        }

        // init filter
        if((colorFilter == null) || (!(currentColorFilterProfile.equals(colorFilterProfile)))) {
            if (colorFilter != null) {
                colorFilter.release();
            }
            Logger2.debug(TAG, "init:: mCurrentColorFilterProfile: " + currentColorFilterProfile);
            Logger2.debug(TAG, "init:: colorFilterProfile: " + colorFilterProfile);
            Logger2.debug(TAG, "init:: mTextureType: " + textureType);
            // the renderer is chosen by the profile's position in FilterPreset
            if (textureType == 1) {
                // Ordinals 0 and 11 get the external-texture renderer, 12 the YUV renderer and
                // every other preset the RGBA one; the else branch maps the same ordinals to
                // GlRenderer, CurveFilter and LookupFilter.
                switch (colorFilterProfile.ordinal()) {
                    case 0:
                    case 11:
                        colorFilter = new ExternalTextureRenderer();
                        break;
                    case 12:
                        colorFilter = new YuvTextureRenderer();
                        break;
                    default:
                        colorFilter = new RgbaTextureRenderer();
                        break;
                }
            }
            else {
                switch (colorFilterProfile.ordinal()) {
                    case 0:
                    case 11:
                        colorFilter = new GlRenderer();
                        break;
                    case 12:
                        colorFilter = new CurveFilter();
                        break;
                    default:
                        colorFilter = new LookupFilter();
                        break;
                }
            }
        }
        colorFilter.init();
        colorFilter.createProgram();

        try {
            // Grows the buffer to width*height*4 RGBA bytes, e.g. 1920x1080 needs 8,294,400; it is
            // never shrunk. With no texture size yet, 64 MiB (67,108,864 bytes) is allocated
            // instead.
            if ((pixelBuffer == null) || (pixelBuffer.capacity() < (textureWidth * textureHeight * 4))) {
                Logger2.debug(TAG, "init:: allocate buffers");
                ByteBuffer temporaryBuffer = null;
                if ((textureWidth > 0) && (textureHeight > 0)) {
                    temporaryBuffer = ByteBuffer.allocate(textureWidth * textureHeight * 4);
                } else {
                    temporaryBuffer = ByteBuffer.allocate(64 * 1024 * 1024);
                }
                pixelBuffer = temporaryBuffer;
            }
        } catch (Exception e) {
            Logger2.exception(TAG, e);
        }
        // Recorded last, so the next init with the same profile reuses colorFilter.
        currentColorFilterProfile = colorFilterProfile;
    }

    /**
     * Only stores the size; it takes effect at the next glViewport in a render call and, if the
     * framebuffer isn't built yet, at its creation in init.
     */
    public void setViewSize(int width, int height) {
        Logger2.debug(TAG, "setViewSize:: " + width + " " + height);
        viewWidth = width;
        viewHeight = height;
    }

    public void setTextureSize(int width, int height, int strideX, int strideY) {
        Logger2.debug(TAG, "setTextureSize:: image: " + width + " " + height);
        Logger2.debug(TAG, "setTextureSize:: stride: " + strideX + " " + strideY);
        textureWidth = width;
        textureHeight = height;
        textureStride = strideX;
        textureStrideY = strideY;
    }

    /**
     * Copies elementwise into the existing array: a shorter input leaves the remaining slots
     * unchanged, and a longer one throws ArrayIndexOutOfBoundsException.
     */
    public void setProfileValues(int[] values) {
        for (int i = 0; i < values.length; i++) {
            profileValues[i] = values[i];
        }
    }

    /**
     * Does nothing until init has built the framebuffer; otherwise draws sourceColorFilter into it
     * at the view size and rebinds the default framebuffer so later drawing goes there.
     */
    public void renderSource(int textureHandle) {
        Logger2.verbose(TAG, "renderSource:: mFBOHandle: " + framebufferHandles[0]);
        Logger2.debug(TAG, "renderSource:: view: " + viewWidth + " " + viewHeight);

        if (framebufferHandles[0] > 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferHandles[0]);

            GLES20.glViewport(0, 0, viewWidth, viewHeight);
            GlShaderUtils.checkGlError("glViewport");

            sourceColorFilter.draw(profileValues, textureHandle);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    /**
     * Always draws into the default framebuffer at the view size; colorFilter is created by init,
     * so init must run first.
     */
    public void renderTexture(int textureHandle) {
        Logger2.debug(TAG, "renderTexture:: " + textureHandle);
        Logger2.debug(TAG, "renderTexture:: view: " + viewWidth + " " + viewHeight);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GlShaderUtils.checkGlError("glViewport");

        colorFilter.draw(profileValues, textureHandle);
    }

    /**
     * Needs sourceColorFilter, which init creates only on the source path; otherwise this throws
     * NullPointerException. It passes texture and view sizes plus orientation, recomputes output
     * positions only in 2D perspective mode, enables cropping only outside that mode, then
     * rebuilds texture coordinates from the strides.
     */
    public void updateSourceViewSize(int width, int height, int orientation, boolean state2DPerspective) {
        Logger2.debug(TAG, "updateSourceViewSize:: viewport size: " + width + " " + height);
        Logger2.debug(TAG, "updateSourceViewSize:: orientation: " + orientation);
        viewWidth = width;
        viewHeight = height;
        this.orientation = orientation;
        sourceColorFilter.updateViewSize(textureWidth, textureHeight, width, height, orientation);

        if(state2DPerspective) {
            sourceColorFilter.computeOutputPosVertices();
        }
        sourceColorFilter.setCropEnabled(!state2DPerspective);
        sourceColorFilter.computeOutputTexVertices(textureStride, textureStrideY);
    }

    /**
     * Same steps as updateSourceViewSize applied to colorFilter; both write the shared viewWidth,
     * viewHeight and orientation, so the last call wins for rendering and readback.
     */
    public void updateViewSize(int width, int height, int orientation, boolean state2DPerspective) {
        Logger2.debug(TAG, "updateViewSize:: viewport size: " + width + " " + height);
        Logger2.debug(TAG, "updateViewSize:: orientation: " + orientation);
        viewWidth = width;
        viewHeight = height;
        this.orientation = orientation;
        colorFilter.updateViewSize(textureWidth, textureHeight, width, height, orientation);

        if(state2DPerspective) {
            colorFilter.computeOutputPosVertices();
        }
        colorFilter.setCropEnabled(!state2DPerspective);
        colorFilter.computeOutputTexVertices(textureStride, textureStrideY);
    }

    /**
     * Meaningful only after init built the framebuffer; before that, or after tearDown,
     * textureHandles[0] is 0.
     */
    public void passFramebufferTexture() {
        colorFilter.setFboTexture(textureHandles[0]);
    }

    /**
     * Returns null when pixelBuffer is missing or smaller than one RGBA frame of the texture size.
     */
    public Bitmap getTextureBitmap() {
        if (pixelBuffer == null) {
            Logger2.warn(TAG, "getTextureBitmap:: buffer is null");
            return null;
        } else if (pixelBuffer.capacity() < (textureWidth * textureHeight * 4)) {
            Logger2.warn(TAG, "getTextureBitmap:: bitmap exceeds buffer size");
            return null;
        }
        // Resets the position to 0 so glReadPixels writes from the start of the buffer.
        pixelBuffer.clear();

        Logger2.debug(TAG, "getTextureBitmap: tex size: " + textureWidth + " " + textureHeight);
        int outputWidth = textureWidth;
        int outputHeight = textureHeight;
        // Quarter turns swap the output dimensions, e.g. a 1920x1080 texture at 90 is read as
        // 1080x1920.
        if ((orientation == 90) || (orientation == 270)) {
            outputWidth = textureHeight;
            outputHeight = textureWidth;
        }
        Logger2.debug(TAG, "getTextureBitmap: orientation: " + orientation);
        Logger2.debug(TAG, "getTextureBitmap: output size: " + outputWidth + " " + outputHeight);

        long starttime = System.currentTimeMillis();
        try {
            // glReadPixels fills the buffer with RGBA data (a byte of R, G, B, and A in that order)
            GLES20.glReadPixels(0, 0, outputWidth, outputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        } catch (GLException gl) {
            // A read error is only logged; the Mat is then built from whatever bytes the buffer
            // already held.
            Logger2.exception(TAG, gl);
        }

        Mat tempMat = new Mat(outputHeight, outputWidth, CvType.CV_8UC4);
        byte[] toDecode = pixelBuffer.array();
        // Copies exactly outputWidth*outputHeight*4 bytes, which fits because capacity was checked
        // against the same product before the swap.
        tempMat.put(0, 0, toDecode, 0, outputHeight * outputWidth * 4);

        Mat returnMat = new Mat(tempMat.size(), tempMat.type());
        // GL returns rows bottom-up, so flipping around the x axis (flip code 0) gives the
        // top-down row order the Bitmap expects.
        Core.flip(tempMat, returnMat, 0);
        tempMat.release(); // release immediately
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            if (bitmap != null) {
                // The false flag tells OpenCV not to premultiply alpha when writing into the
                // bitmap.
                Utils.matToBitmap(returnMat, bitmap, false);
            }
        } catch (Exception e) {
            Logger2.exception(TAG, e);
        }
        // Released after the bitmap step on every path, including when bitmap creation threw.
        returnMat.release();
        Logger2.debug(TAG, "getTextureBitmap: timeTaken: " + (System.currentTimeMillis() - starttime) + " ms");
        Logger2.debug(TAG, "getTextureBitmap: output: " + bitmap);
        return bitmap;
    }



    /**
     * Releases both filters, then, only if the framebuffer exists, detaches its texture and
     * deletes the framebuffer, texture and renderbuffer, zeroing each handle so a later init
     * rebuilds them. colorFilter and currentColorFilterProfile keep their values, so a later init
     * with the same profile calls init and createProgram on the released renderer rather than
     * creating a new one.
     */
    public void tearDown() {
        Logger2.debug(TAG, "tearDown:: ");
        if (colorFilter != null) {
            colorFilter.release();
        }
        if (sourceColorFilter != null) {
            sourceColorFilter.release();
        }
        Logger2.debug(TAG, "::deleteFramebuffer: FBO Handle:: " + framebufferHandles[0]);
        if (framebufferHandles[0] > 0) {
            // bind the FBO
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferHandles[0]);

            // detach the texture from the color attachment point
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
                    GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D,
                    0,
                    0);

            // Delete the framebuffer
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glDeleteFramebuffers(framebufferHandles.length, IntBuffer.wrap(framebufferHandles));
            framebufferHandles[0] = 0;
            if (textureHandles[0] != 0) {
                GLES20.glDeleteTextures(textureHandles.length, IntBuffer.wrap(textureHandles));
                textureHandles[0] = 0;
            }
            if (renderbufferHandles[0] != 0) {
                GLES20.glDeleteRenderbuffers(renderbufferHandles.length, IntBuffer.wrap(renderbufferHandles));
                renderbufferHandles[0] = 0;
            }
        }
    }
}
