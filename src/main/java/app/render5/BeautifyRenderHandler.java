/*
 * Runs the camera preview through a beautify stage and draws the result. On each frame the
 * camera's OES texture is copied into a 2D texture, the beautifier writes its processed image into
 * textureIds[0], and a texture renderer draws that to the current surface. initFilter builds this
 * chain on the GL thread and releaseFilter tears it down. readyFlag is set only once the chain
 * exists, so beauty preference changes that arrive earlier are dropped and the level read in
 * initFilter is used instead. Raw preview bytes reach the beautifier separately, under the
 * inherited released lock.
 */
package app.render5;

import android.opengl.Matrix;
import android.os.Looper;

import com.megvii.beautify.MegviiBeautify;

import app.camera.defaults.BeautySetting;
import app.camera.defaults.SettingsStore;

import java.util.concurrent.atomic.AtomicBoolean;

import app.camera2.CameraControl;

import app.camera3.CameraContext;

import app.render4.ThreadedPreviewRenderer;

import app.render6.OesBasicRender;
import app.render6.TextureBasicRender;
import filter.TextureTransformer;

import render.GlHelper;
import render.TextureUtil;

import logging.Log2;

public class BeautifyRenderHandler extends PreviewRenderHandler implements CameraControl.PreviewFrameListener, SettingsStore.PreferenceListener {

    private static final Log2.LogTag LOG = new Log2.LogTag("BeautifyHandler");
    private final BeautySetting beautyParams;
    /**
     * True only from the end of initFilter to the start of releaseFilter; onPreferenceChanged
     * checks it before touching the beautifier.
     */
    private final AtomicBoolean readyFlag;
    private MegviiBeautify beautifier;
    /**
     * Target texture of the beautifier, created at width by height in initFilter; only index 0 is
     * read.
     */
    private int[] textureIds;
    private OesBasicRender sourceProcessor;
    private TextureTransformer blendProcessor;
    private TextureBasicRender outputRenderer;
    private int beautyLevel = 0;

    public BeautifyRenderHandler(CameraContext provider, Looper looper, ThreadedPreviewRenderer.RenderOptions opts) {
        super(provider, looper, opts);
        SettingsStore settingsStore = provider.getSettings();
        this.beautyParams = new BeautySetting(settingsStore);
        beautyParams.setEnabled(true);
        // A mirrored preview is treated as the front camera, otherwise the back camera.
        beautyParams.setFacing(opts.isMirrored() ? CameraControl.CameraFacing.FRONT : CameraControl.CameraFacing.BACK);
        // The level is read here and read again in initFilter before it is applied, so a later
        // initFilter applies the current value.
        this.beautyLevel = beautyParams.getLevel(BeautySetting.LevelType.CURRENT);
        this.readyFlag = new AtomicBoolean(false);
    }

    /**
     * Passes the row stride as the frame width. Frames that arrive before initFilter, or after
     * release, are dropped because beautifier is null or released is set.
     */
    @Override
    public void onPreviewFrame(byte[] imageData, CameraControl.PreviewFrameInfo info) {
        synchronized (released) {
            if (!released.get()) {
                if (beautifier != null) {
                    beautifier.onPreviewFrame(imageData, info.rowStride, info.height, info.orientation);
                }
            }
        }
    }

    /**
     * This handler reports false for both capture and preview state, whatever it is rendering.
     */
    @Override
    public boolean isCapturing() {
        return false;
    }

    @Override
    public boolean isPreviewing() {
        return false;
    }

    @Override
    public void onPreferenceChanged(SettingsStore store, String key) {
        // Only beauty keys matter, and only while the chain is built. Otherwise the level is left
        // for initFilter to read.
        if (BeautySetting.isBeautyKey(key)) {
            synchronized (readyFlag) {
                if (!readyFlag.get()) {
                    return;
                }
            }
            synchronized (released) {
                if (!this.released.get()) {
                    int level = beautyParams.getLevel(BeautySetting.LevelType.CURRENT);
                    if (beautifier != null) {
                        beautifier.setBeautyParam(level);
                    }
                }
            }
        }
    }

    @Override
    protected void initFilter() {
        super.initFilter();
        beautifier = new MegviiBeautify(
                provider.getContext(),
                0,
                width,
                height,
                config.getRotation());
        // The level is read again here so that a rebuilt chain applies the current setting rather
        // than the constructor's copy.
        beautyLevel = beautyParams.getLevel(BeautySetting.LevelType.CURRENT);
        beautifier.setBeautyParam(beautyLevel);

        textureIds = TextureUtil.createTexture(width, height);
        sourceProcessor = new OesBasicRender(width, height);
        blendProcessor = new TextureTransformer(width, height, sourceProcessor);

        TextureBasicRender renderer;
        // For a rotation of 90 or 270 the output renderer gets the two sizes swapped. For example,
        // 1280x720 with rotation 90 gives a 720x1280 renderer, while the beautifier and textureIds
        // keep 1280x720.
        if (config.getRotation() % 180 == 0) {
            Log2.info(LOG, "Original height and width for openGL renderer");
            renderer = new TextureBasicRender(width, height);
        } else {
            Log2.info(LOG, "Swapped height and width only for openGL");
            renderer = new TextureBasicRender(height, width);
        }
        outputRenderer = renderer;
        // Set last, so a preference change can never reach a half-built beautifier.
        synchronized (readyFlag) {
            readyFlag.set(true);
        }
    }

    @Override
    protected void releaseFilter() {
        // Cleared first, so preference changes stop before the beautifier is released below.
        synchronized (readyFlag) {
            readyFlag.set(false);
        }
        // outputRenderer is nulled first, and both draw methods return on that null, so no frame
        // uses the objects closed after it.
        if (outputRenderer != null) {
            outputRenderer.close();
            outputRenderer = null;
        }
        if (textureIds != null && textureIds[0] > 0) {
            TextureUtil.deleteTextures(textureIds);
        }
        if (blendProcessor != null) {
            blendProcessor.close();
            blendProcessor = null;
        }
        if (sourceProcessor != null) {
            sourceProcessor.close();
            sourceProcessor = null;
        }
        if (beautifier != null) {
            beautifier.release();
            beautifier = null;
        }
        super.releaseFilter();
    }

    @Override
    protected void drawFrame() {
        // A null outputRenderer means initFilter has not run or release has begun.
        if (outputRenderer == null) {
            return;
        }
        // No extra transform is applied on the OES-to-2D copy; the camera's transform matrix is
        // applied only in the final draw.
        int textureId = blendProcessor.transform(inputTexture.getTextureId(), GlHelper.IDENTITY);
        beautifier.processTexture(textureId, textureIds[0]);
        outputRenderer.draw(textureIds[0], inputTexture.getTransformMatrix());
    }

    @Override
    protected float[] createTransformMatrix(int orientation) {
        // Both working matrices start as copies of the identity, so the shared constant is never
        // written.
        float[] rotate = GlHelper.IDENTITY.clone();
        float[] translate = GlHelper.IDENTITY.clone();
        float[] combined = new float[16];
        if (config.isMirrored()) {
            if (orientation % 180 == 0) {
                Matrix.setRotateM(rotate, 0, 180, 0, 0, 1);
            }
            // Together with the translate of 1 on y, this flip about the x axis maps texture y to
            // 1 - y. For example, 0 becomes 1 and 0.25 becomes 0.75.
            Matrix.setRotateM(rotate, 0, 180, 1, 0, 0);
            Matrix.translateM(translate, 0, 0, 1, 0);
            Matrix.multiplyMM(combined, 0, translate, 0, rotate, 0);
        } else {
            // Rotation 270 maps (x, y) to (1 - y, x), so (0, 0) goes to (1, 0). Every other
            // rotation maps (x, y) to (y, 1 - x).
            if (config.getRotation() == 270) {
                Matrix.setRotateM(rotate, 0, 90, 0, 0, 1);
                Matrix.translateM(translate, 0, 1, 0, 0);
            } else {
                Matrix.setRotateM(rotate, 0, 270, 0, 0, 1);
                Matrix.translateM(translate, 0, 0, 1, 0);
            }
            Matrix.multiplyMM(combined, 0, translate, 0, rotate, 0);
            // multiplyMM must not write into one of its inputs, so combined is cloned before the
            // camera's transform is applied on its left.
            Matrix.multiplyMM(combined, 0, inputTexture.getTransformMatrix(), 0, combined.clone(), 0);
        }
        return combined;
    }

    @Override
    protected void onDrawFrame(float[] mvpMatrix, int orientation) {
        if (outputRenderer == null) {
            return;
        }
        int textureId = blendProcessor.transform(this.inputTexture.getTextureId(), GlHelper.IDENTITY);
        beautifier.processTexture(textureId, textureIds[0]);
        outputRenderer.drawRotated(textureIds[0], mvpMatrix, orientation);
    }

}
