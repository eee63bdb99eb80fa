/*
 * Draws the camera's OES texture straight to the output through a single renderer, with no
 * processing stage. The renderer is built in initFilter, with width and height swapped for
 * rotations of 90 or 270, and is closed and nulled in releaseFilter. Both draw paths do nothing
 * while it is null.
 */
package app.render5;

import android.opengl.Matrix;
import android.os.Looper;

import app.camera3.CameraContext;

import app.render4.ThreadedPreviewRenderer;

import app.render6.OesBasicRender;

import render.GlHelper;

public class CropRenderHandler extends PreviewRenderHandler {

    private OesBasicRender cropper;

    public CropRenderHandler(CameraContext provider, Looper looper, ThreadedPreviewRenderer.RenderOptions opts) {
        super(provider, looper, opts);
    }

    @Override
    protected void initFilter() {
        super.initFilter();
        if (config.getRotation() % 180 != 0) {
            cropper = new OesBasicRender(height, width);
        } else {
            cropper = new OesBasicRender(width, height);
        }
    }

    @Override
    protected void releaseFilter() {
        if (cropper != null) {
            cropper.close();
            cropper = null;
        }
        super.releaseFilter();
    }

    @Override
    protected void drawFrame() {
        if (cropper != null) {
            cropper.draw(inputTexture.getTextureId(), inputTexture.getTransformMatrix());
        }
    }

    @Override
    protected float[] createTransformMatrix(int orientation) {
        float[] rotate = GlHelper.IDENTITY.clone();
        float[] translate = GlHelper.IDENTITY.clone();
        float[] combined = new float[16];
        Matrix.setRotateM(rotate, 0, 180, 1, 0, 0);
        Matrix.translateM(translate, 0, 0, 1, 0);
        Matrix.multiplyMM(combined, 0, translate, 0, rotate, 0);
        return combined;
    }

    @Override
    protected void onDrawFrame(float[] mvpMatrix, int orientation) {
        if (cropper != null) {
            cropper.drawRotated(this.inputTexture.getTextureId(), mvpMatrix, orientation);
        }
    }
}
