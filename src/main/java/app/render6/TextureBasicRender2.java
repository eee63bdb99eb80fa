/*
 * Draws a watermark image, read from the path in the app's watermark settings, as a small textured
 * quad with alpha blending. The constructor hands both shader sources to the superclass, looks up
 * the attribute and uniform locations in its program, uploads the quad's vertices and texture
 * coordinates, decodes the image into a texture and builds the MVP matrix. All of this issues GL
 * calls, so the constructor and every later method need a current GL context. updateSize stores a
 * new viewport size and display orientation and rebuilds the matrix, and drawTexture then renders
 * with the stored matrix. When no path is set or decoding fails, no texture exists and drawTexture
 * does nothing.
 */
package app.render6;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.util.Size;
import android.util.SizeF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.camera3.AppHolder;

import app.watermark.WatermarkUtil;

import render.GlHelper;
import render.TextureUtil;

public class TextureBasicRender2 extends ProgramRender {
    private  int viewWidth,viewHeight;
    private  Size imageSize;

    private final FloatBuffer vertexBuffer;
    private final FloatBuffer texCoordBuffer;
    private final int positionLocation;
    private final int texCoordLocation;
    private final int mvpLocation;
    private final int texMatrixLocation;
    private final int samplerLocation;

    // MVP 矩阵相关字段
    private final float[] projectionMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] modelMatrix = new float[16];

    // 纹理 ID
    private int[] textureIds = null;

    /**
     * Width over height of the image as it appears after its EXIF rotation; stays 1 until an image
     * is loaded.
     */
    private float aspectRatio = 1;
    /**
     * EXIF rotation in degrees, read in loadTexture; it feeds both the aspect ratio and the quad's
     * rotation.
     */
    private float rotation = 0;
    /**
     * Display orientation in degrees, set only by updateSize and 0 until then.
     */
    private int orientation = 0;

    public TextureBasicRender2(int width,int height) {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        this.viewWidth = width;
        this.viewHeight = height;

        // 初始化顶点数据
        ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(QuadGeometry.VERTICES.length * 4);
        // A direct buffer in native byte order at four bytes per float is what
        // glVertexAttribPointer needs for client-side arrays; the position is reset to 0 after the
        // put so GL reads from the first vertex.
        vertexByteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = vertexByteBuffer.asFloatBuffer();
        vertexBuffer.put(QuadGeometry.VERTICES);
        vertexBuffer.position(0);

        // 初始化纹理坐标
        ByteBuffer texCoordByteBuffer = ByteBuffer.allocateDirect(QuadGeometry.TEX_COORDS.length * 4);
        texCoordByteBuffer.order(ByteOrder.nativeOrder());
        texCoordBuffer = texCoordByteBuffer.asFloatBuffer();
        texCoordBuffer.put(QuadGeometry.TEX_COORDS);
        texCoordBuffer.position(0);

        // 获取属性和统一变量位置
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");
        mvpLocation = GLES20.glGetUniformLocation(program, "uPosMtx");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexRotateMtx");
        samplerLocation = GLES20.glGetUniformLocation(program, "uSampler");

        // Must run before updateMatrices, which returns early while imageSize is null.
        loadTexture();

        // 设置默认 MVP 矩阵
        updateMatrices();

        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // 启用 Alpha 混合
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    // 计算四边形尺寸的辅助方法
    private SizeF quadSize(boolean isLandscape) {
        // Example for a 1080 x 1920 view, where the flag is true because the width is the smaller
        // side: width 0.0625 and height 0.0625 * 1080 / 1920 = 0.03515625.
        if (isLandscape) {
            // 基础尺寸为0.0625f，根据屏幕比例调整高度
            float width = 0.0625f;
            float height = width * viewWidth / viewHeight;
            return new SizeF(width, height);
        } else {
            // 基础尺寸为0.0625f，根据屏幕比例调整宽度
            float height = 0.0625f;
            float width = height * viewHeight / viewWidth;
            return new SizeF(width, height);
        }
    }

    private void loadTexture() {
        String path = AppHolder.getInstance().getWatermarkSettings().getWatermarkImagePath();
        if (TextUtils.isEmpty(path)) {
            imageSize = null;
            return;
        }

        rotation = WatermarkUtil.getExifRotation(path);
        Bitmap b = BitmapFactory.decodeFile(path);
        if (b == null) return;

        imageSize = new Size(b.getWidth(), b.getHeight());

        // At 90 or 270 degrees the image is shown sideways, so the ratio uses height over width: a
        // 4000 x 3000 photo with rotation 90 gives 0.75.
        if (rotation % 180 == 0) {
            aspectRatio = ((float) imageSize.getWidth() / imageSize.getHeight());
        } else {
            aspectRatio = ((float) imageSize.getHeight() / imageSize.getWidth());
        }

        // The bitmap is recycled once the texture has been created from it; the texture IDs are
        // owned here and released in close.
        textureIds = TextureUtil.createTextureFromBitmap(b);

        b.recycle();
    }

    private void updateMatrices() {
        // Without an image the MVP matrix stays all zeros, and drawTexture draws nothing in that
        // case either, because no texture was created.
        if (imageSize == null) {
            return;
        }
        // True when the view is narrower than it is tall; it only chooses which quad side quadSize
        // fixes at 0.0625.
        boolean isLandscape = viewWidth < viewHeight;

        // 按视口与图片的宽高比计算缩放
        float xzoom, yzoom;
        // Only one axis is zoomed, by the view's ratio over the image's. With orientation 0, a
        // 1080 x 1920 view and aspectRatio 0.75, xzoom = 0.5625 / 0.75 = 0.75 and yzoom = 1; both
        // are then multiplied by computeScale.
        if (orientation % 180 == 0) {
            xzoom = (float) viewWidth / viewHeight / aspectRatio;
            yzoom = 1.0f;
        } else {
            xzoom = 1.0f;
            yzoom = (float) viewHeight / viewWidth / aspectRatio;
        }
        float scale = computeScale();

        yzoom *= scale;
        xzoom *= scale;

        // The quad is turned by the EXIF rotation minus the display orientation, plus 180 degrees.
        float rotate = rotation + 180.0f - orientation;

        // 计算四边形在视口角落的偏移位置
        SizeF quad = quadSize(isLandscape);
        // Offset from the centre along each axis, taken from the scaled zoom and the quad size:
        // with a scaled xzoom of 0.75 and a quad width of 0.0625, x = 0.9375 * 0.75 - 1 =
        // -0.296875.
        float x = (1.0f - quad.getWidth()) * xzoom - 1.0f;
        float y = (1.0f - quad.getHeight()) * yzoom - 1.0f;

        // 旋转偏移矩阵
        double angle = Math.abs(rotation - orientation) % 180;
        // translateM multiplies on the right, so the offset is applied in the quad's frame before
        // the rotation. The angle, folded below 180, mixes x and y through cos and sin, and the
        // two signs depend on the EXIF rotation. For rotation 0 and orientation 0, the angle is 0,
        // xRotation is -1 and yRotation is 1, so the translation is (-x, y).
        int xRotation = (rotation + 90) % 360f < 180f ? -1 : 1;
        int yRotation = (rotation) % 360f < 180f ? 1 : -1;
        Matrix.setRotateM(modelMatrix, 0, rotate, 0, 0, 1);
        Matrix.translateM(modelMatrix, 0,
                xRotation * (float) (Math.cos(Math.toRadians(angle)) * x
                        + Math.sin(Math.toRadians(angle)) * y),
                yRotation * (float) (Math.sin(Math.toRadians(angle)) * x
                        + Math.cos(Math.toRadians(angle)) * y),
                0);

        // 设置观察矩阵
        Matrix.setLookAtM(viewMatrix, 0,
                0f, 0f, -3f,  // 相机位置
                0f, 0f, 0f,   // 观察点
                0f, 1f, 0f);   // 上向量

        // 设置透视投影矩阵
        float left = -xzoom;
        float right = xzoom;
        float bottom = -yzoom;
        float top = yzoom;
        // The camera sits at z = -3 looking toward +z, so world x appears mirrored, and the quad
        // plane z = 0 lies exactly at the near distance 3. The visible part of that plane
        // therefore spans ±xzoom by ±yzoom, and a larger zoom makes the quad smaller on screen.
        Matrix.frustumM(projectionMatrix, 0, left, right, bottom, top, 3f, 7f);

        // 计算最终MVP矩阵: MVP = Projection * View * Model
        float[] viewModelMatrix = new float[16];
        // The temporary is needed because multiplyMM must not write into one of its own inputs.
        Matrix.multiplyMM(viewModelMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewModelMatrix, 0);

    }

    /**
     * Divides the view height (swapped with the width when the orientation is sideways) by
     * WatermarkUtil.getFitScale, then by the image side that stands vertical after the EXIF
     * rotation.
     */
    private float computeScale() {
        Size newSize;
        int oldSize = rotation % 180 == 0 ? imageSize.getHeight() : imageSize.getWidth();
        if (orientation % 180 == 0) {
            newSize = new Size(viewWidth, viewHeight);
        } else {
            newSize = new Size(viewHeight, viewWidth);
        }
        float aspect = WatermarkUtil.getFitScale(imageSize,
                newSize, (int) rotation, false);

        float scale = newSize.getHeight() / aspect;

        scale = scale / oldSize;
        return scale;
    }


    @Override
    public void draw(int texId, float[] texMatrix) {
        // Viewport and blending are set on every draw, since other rendering on the same context
        // may have changed them.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GlHelper.checkGlError("TextureBasicRender draw start");
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(program);

        // Each vertex takes two floats, 8 bytes apart, in both buffers; the shaders declare vec4
        // attributes, and GL fills the missing z and w with 0 and 1.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, texCoordBuffer);

        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);


        // Sampler unit 0 matches the GL_TEXTURE0 unit activated just below.
        GLES20.glUniform1i(samplerLocation, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);


        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        GlHelper.checkGlError("TextureBasicRender draw end");
    }

    @Override
    public void close() {
        // Textures are deleted only when the first ID is positive, since a skipped or failed load
        // leaves textureIds null; the superclass close runs afterwards in every case.
        if (textureIds != null && textureIds[0] > 0) {
            TextureUtil.deleteTextures(textureIds);
        }
        super.close();
    }

    /**
     * 渲染纹理
     */
    public void drawTexture() {
        // Uses the default texture matrix, so the image is sampled unrotated; the quad's rotation
        // comes from the MVP matrix alone.
        if (textureIds == null || textureIds[0] <= 0) {
            return;
        }
        draw(textureIds[0], GlHelper.DEFAULT_TEX_MATRIX);
    }

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
                    "attribute vec4 aTexCoord;\n" +
                    "uniform   mat4 uPosMtx;\n" +
                    "uniform   mat4 uTexRotateMtx;\n" +
                    "varying   vec2 vTexCoord;\n" +
                    "void main() {\n" +
                    "  gl_Position = uPosMtx * aPosition;\n" +
                    "  vTexCoord   = (uTexRotateMtx * aTexCoord).xy;\n" +
                    "}\n";


    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
                    "uniform sampler2D uSampler;\n" +
                    "varying vec2      vTexCoord;\n" +
                    "void main() {\n" +
                    "  gl_FragColor = texture2D(uSampler, vTexCoord);\n" +
                    "}\n";

    /**
     * Call after the surface size or display orientation changes. The next draw uses the new size
     * for its viewport, and an orientation that is not a multiple of 180 moves the zoom from the x
     * axis to the y axis.
     */
    public void updateSize(int viewWidth, int viewHeight, int orientation) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.orientation = orientation;
        updateMatrices();
    }
}
