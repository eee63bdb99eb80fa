/*
 * Draws an external OES texture onto a quad fitted to the view with GLES 2.0. init() builds the
 * client-side vertex and matrix buffers and two VBOs, and createProgram() links the shaders and
 * caches their locations. updateViewSize() stores the sizes and orientation that
 * computeOutputPosVertices(), computeOutputTexVertices() and draw() read. The compute methods
 * rewrite the VBO contents; draw() rotates the quad by the stored orientation and, when crop is
 * on, narrows the sampled texture window. Every GL call needs a current context, and release()
 * zeroes the handles so that init() and createProgram() build them afresh.
 */
package app.render2;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.render.GlRenderer;
import app.render3.GlShaderUtils;
import logging.Logger2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class ExternalTextureRenderer extends GlRenderer {

    private static final String TAG = "a.a.a.a.l.d.c";

    private static final int FLOAT_SIZE_BYTES = 4;

    /**
     * Stays 0 until createProgram() links; release() sets it back to 0 so the next createProgram()
     * rebuilds it.
     */
    public int program2;

    /**
     * Set by updateViewSize(); the heights and texWidth2 serve as divisors, so they must be
     * nonzero before the compute methods or a cropped draw().
     */
    public int viewWidth2;
    public int viewHeight2;
    public int texWidth2;
    public int texHeight2;
    public int orientation2;

    /**
     * Looked up once in createProgram(); a name the linked program does not expose gives -1.
     */
    public int samplerLocation2;
    public int texCoordLocation2;
    public int positionLocation2;

    public FloatBuffer texCoordBuffer2;
    public FloatBuffer positionBuffer2;

    /**
     * A value of 0 means not allocated; if either VBO is 0, init() creates both.
     */
    public int positionVbo2;
    public int texCoordVbo2;

    public FloatBuffer transformBuffer2;
    public FloatBuffer texMatrixBuffer;

    public int transformLocation2;
    public int texMatrixLocation;
    public boolean mirrored;

    /**
     * release() deletes these names; draw() binds the texture passed in its argument, not this
     * array.
     */
    public int[] textures = new int[1];
    public float[] transformMatrix2 = new float[16];
    public float[] texMatrix = new float[16];

    public boolean cropEnabled;

    //纹理坐标
    public final float[] TEX_COORDS = new float[] {
            0.0f, 1.0f, // 0 bottom left
            1.0f, 1.0f, // 1 bottom right
            0.0f, 0.0f, // 2 top left
            1.0f, 0.0f // 3 top right
    };

    public static final float[] QUAD_POSITIONS = new float[] {
            -1.0f, -1.0f, // 0 bottom left
            1.0f, -1.0f, // 1 bottom right
            -1.0f, 1.0f, // 2 top left
            1.0f, 1.0f // 3 top right
    };


    @Override
    public void onEnabledChanged(boolean enabled) {

    }

    @Override
    public void setFboTexture(int fboTexture) {
        Logger2.info(TAG,"setFBOTexture:: "+fboTexture);

        this.fboTexture = fboTexture;
    }

    /**
     * Only stores the sizes. The vertex buffers keep their old contents until
     * computeOutputPosVertices() and computeOutputTexVertices() run again. orientation is an
     * angle in degrees: draw() rotates by -orientation, and the position math treats 90 and 270
     * as rotated. It goes only to orientation2; the inherited orientation field is left as is.
     */
    @Override
    public void updateViewSize(int texWidth, int texHeight, int viewWidth, int viewHeight, int orientation) {

        Logger2.info(TAG,"updateViewSize:: texWidth:"+texWidth+" texHeight:"+texHeight);
        Logger2.info(TAG,"updateViewSize:: viewWidth:"+viewWidth+" viewHeight:"+viewHeight);
        Logger2.info(TAG,"updateViewSize:: orientation:"+orientation);

        orientation2 =orientation;
        texWidth2 = texWidth;
        texHeight2 = texHeight;
        viewWidth2 =viewWidth;
        viewHeight2 =viewHeight;

    }

    @Override
    public void init() {
        Logger2.debug(TAG,"init::");

         /**
         * 创建手机顶点顶点数据
         */
        if (texCoordBuffer2 == null) {
            // GL reads these buffers from native memory, so they are direct and in native byte
            // order.
            texCoordBuffer2 = ByteBuffer.allocateDirect(TEX_COORDS.length * FLOAT_SIZE_BYTES)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            ((Buffer) texCoordBuffer2.put(TEX_COORDS)).position(0);
        }

        if (positionBuffer2 == null) {
            positionBuffer2 =
                    ByteBuffer.allocateDirect(QUAD_POSITIONS.length * FLOAT_SIZE_BYTES)
                            .order(ByteOrder.nativeOrder())
                            .asFloatBuffer();
            ((Buffer) positionBuffer2.put(QUAD_POSITIONS)).position(0);
        }


        /**
         * 创建坐标的映射
         * */
        if (positionVbo2 == 0 || texCoordVbo2 == 0 ) {
            // Both VBOs are filled from the client buffers at 8 floats * 4 = 32 bytes each;
            // GL_DYNAMIC_DRAW suits the later rewrites by the compute methods.
            int[] vbos = new int[2];
            GLES20.glGenBuffers(2, vbos, 0);
            Logger2.debug(TAG, "init:: allocate VBO: " + vbos[0]);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbos[0]);
            GLES20.glBufferData(
                    GLES20.GL_ARRAY_BUFFER,
                    positionBuffer2.capacity() * FLOAT_SIZE_BYTES,
                    positionBuffer2,
                    GLES20.GL_DYNAMIC_DRAW);
            Logger2.debug(TAG, "init:: allocate VBO: " + vbos[1]);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbos[1]);
            GLES20.glBufferData(
                    GLES20.GL_ARRAY_BUFFER,
                    texCoordBuffer2.capacity() * FLOAT_SIZE_BYTES,
                    texCoordBuffer2,
                    GLES20.GL_DYNAMIC_DRAW);
            positionVbo2 = vbos[0];
            texCoordVbo2 = vbos[1];
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }

        //先拿一个单位矩阵
        Matrix.setIdentityM(transformMatrix2, 0);
        // Both matrices are reset on every init(), but the matrix buffers are filled only when
        // first allocated; draw() refills them before each use.
        Matrix.setIdentityM(texMatrix, 0);

        if (transformBuffer2 == null) {
            transformBuffer2 = ByteBuffer.allocateDirect(transformMatrix2.length * FLOAT_SIZE_BYTES)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) transformBuffer2.put(transformMatrix2)).position(0);
        }

        if (texMatrixBuffer == null) {
            texMatrixBuffer = ByteBuffer.allocateDirect(texMatrix.length * FLOAT_SIZE_BYTES)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) texMatrixBuffer.put(texMatrix)).position(0);
        }
    }


    @Override
    public void setCropEnabled(boolean cropEnabled) {
        this.cropEnabled = cropEnabled;
    }


    @Override
    public void computeOutputTexVertices(int width, int height) {

        // Returns before any GL call when init() has not run.
        if (null == texCoordBuffer2) {
            return;
        }

        Logger2.debug(TAG,"computeOutputTexVertices::");

        // The offsets give the largest u and v sampled: u max = texWidth2/width and v max =
        // texHeight2/height. Example: a texWidth2 of 1280 in a width of 1920 gives u max 0.667, so
        // only the left two thirds of the texture are read.
        float vOffset = 1.0f - (texWidth2 * 1.0f / width);
        float uOffset = 1.0f - (texHeight2 * 1.0f / height);
        Logger2.debug(TAG,"computeOutputTexVertices:: offsetW: "+ vOffset + " offsetH: "+ uOffset);

        float[] texCoordBuffer = new float[8];

        //调节顶点坐标
        texCoordBuffer[0] = 0f;
        // Compared with TEX_COORDS, v is flipped: the bottom corners get v max and the top corners
        // get 0, still in BL, BR, TL, TR order.
        texCoordBuffer[1] = 1 - uOffset;
        texCoordBuffer[2] = 1 - vOffset;
        texCoordBuffer[3] = 1 - uOffset;
        texCoordBuffer[4] = 0f;
        texCoordBuffer[5] = 0f;
        texCoordBuffer[6] = 1 - vOffset;
        texCoordBuffer[7] = 0f;

        ((Buffer) texCoordBuffer2.put(texCoordBuffer)).position(0);

        //调整GLES20正式使用的坐标
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordVbo2);
        // Overwrites the 32-byte store in place, so the VBO must already exist from init().
        GLES20.glBufferSubData(
                GLES20.GL_ARRAY_BUFFER,
                0,
                texCoordBuffer2.capacity() * FLOAT_SIZE_BYTES,
                texCoordBuffer2);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    @Override
    public void computeOutputPosVertices() {
        if (null == positionBuffer2) {
            return;
        }

        Logger2.debug(TAG,"computeOutputPosVertices::");

        float ratio1 = (float) this.texWidth2 / (float) this.texHeight2;
        float ratio2 = (float) this.viewWidth2 / (float) this.viewHeight2;

        // view aspect relative to texture aspect
        float scale = ratio2 / ratio1;

        float left = -1.0F;
        float right = 1.0F;
        float bottom;
        float top;

        // rotated frames stretch vertically when scale > 1, upright frames when scale <= 1
        boolean rotated = orientation2 == 90 || orientation2 == 270;
        // Upright frames keep full width with y at ±scale when scale <= 1, else full height with x
        // at ±1/scale; 90 and 270 swap the cases. Example: a 1920x1080 texture in a 1080x1920 view
        // gives scale 0.5625/1.778 ≈ 0.316. At 0 the quad spans x ±1 and y ±0.316; at 90 it spans
        // x ±3.16 and y ±1 before draw() rotates it.
        if (rotated ? scale > 1.0F : !(scale > 1.0F)) {
            bottom = -scale;
            top = scale;
        } else {
            left = -1.0F / scale;
            right = 1.0F / scale;
            bottom = -1.0F;
            top = 1.0F;
        }

        float[] newVertices = new float[] {
                -1.0f, -1.0f, // 0 bottom left
                1.0f, -1.0f, // 1 bottom right
                -1.0f, 1.0f, // 2 top left
                1.0f, 1.0f // 3 top right
        };

        // Written in strip order BL, BR, TL, TR so that each position pairs with the texture
        // coordinate of the same index.
        newVertices[0] = left;
        newVertices[1] = bottom;
        newVertices[2] = right;
        newVertices[3] = bottom;
        newVertices[4] = left;
        newVertices[5] = top;
        newVertices[6] = right;
        newVertices[7] = top;

        ((Buffer) positionBuffer2.put(newVertices)).position(0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionVbo2);
        GLES20.glBufferSubData(
                GLES20.GL_ARRAY_BUFFER,
                0,
                positionBuffer2.capacity() * FLOAT_SIZE_BYTES,
                positionBuffer2);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    }




    @Override
    public void createProgram() {

            if (program2 == 0) {

                // Positions pass through u_matTransform (the rotation from draw()) and texture
                // coordinates through u_matSTTransform (the crop matrix).
                final String vertexShaderCode = ""
                        + "attribute vec4 a_position;\n"
                        + "attribute vec4 a_texCoord;\n"
                        + "uniform mediump mat4 u_matTransform;\n"
                        + "uniform mediump mat4 u_matSTTransform;\n"
                        + "varying vec2 v_texCoord;\n"
                        + "void main() {\n"
                        + "  gl_Position = u_matTransform * a_position;\n"
                        + "  v_texCoord = (u_matSTTransform * a_texCoord).xy;\n"
                        + "}\n";


                // Note that we need to define the sampler as samplerExternalOES,
                // it's essential to use OES_EGL extension here
                final String texSamplerCode =
                        "#extension GL_OES_EGL_image_external : require\n"
                                + "precision highp float;\n"
                                + "uniform samplerExternalOES tex_sampler;\n"
                                + "varying vec2 v_texCoord;\n"
                                + "void main() {\n"
                                + "  gl_FragColor = texture2D(tex_sampler, v_texCoord);\n"
                                + "}\n";


                program2 = GlShaderUtils.linkProgram(vertexShaderCode, texSamplerCode);

                Logger2.debug(TAG, "createProgram:: mProgram:"+program2);
                // Extract attribute & uniform locations.
                GLES20.glUseProgram(program2);
                samplerLocation2 = GLES20.glGetUniformLocation(program2, "tex_sampler");
                texCoordLocation2 = GLES20.glGetAttribLocation(program2, "a_texCoord");
                positionLocation2 = GLES20.glGetAttribLocation(program2, "a_position");
                transformLocation2 = GLES20.glGetUniformLocation(program2, "u_matTransform");
                texMatrixLocation = GLES20.glGetUniformLocation(program2, "u_matSTTransform");

            }

    }

    @Override
    public void onTransformChanged(float[] matrix) {
        // The matrix argument is not stored; draw() builds its own transform from orientation2.
        Logger2.debug(TAG,"setTransformMatrix::");
    }


    @Override
    public void draw(int[] textures2, int rotation) {

        Logger2.info(TAG, "draw:: mProgram: "+program2);

        // Opaque black is what shows wherever the computed quad does not fill the view.
        GLES20.glClearColor(0.0F, 0.0F, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glUseProgram(program2);
        GlShaderUtils.checkGlError("glUseProgram");

        // No blending.
        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glCullFace(GLES20.GL_BACK);
        GLES20.glEnable(GLES20.GL_DITHER);

        // Input vertex decl.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordVbo2);
        GLES20.glEnableVertexAttribArray(texCoordLocation2);
        GLES20.glVertexAttribPointer(
                /* index= */ texCoordLocation2,
                /* size= */ 2,
                /* type= */ GLES20.GL_FLOAT,
                /* normalized= */ false,
                /* stride= */ 0,
                /* offset= */ 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionVbo2);
        GLES20.glEnableVertexAttribArray(positionLocation2);
        GLES20.glVertexAttribPointer(
                /* index= */ positionLocation2,
                /* size= */ 2,
                /* type= */ GLES20.GL_FLOAT,
                /* normalized= */ false,
                /* stride= */ 0,
                /* offset= */ 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);


        GlShaderUtils.checkGlError("vertex attribute setup");

        // Unit 0 matches the glUniform1i(samplerLocation2, 0) below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GlShaderUtils.checkGlError("glActiveTexture");

        // Bind texture.
        Logger2.info(TAG, "draw:: textures[0]: "+textures2[0]);
        GLES20.glBindTexture(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures2[0]);


        GlShaderUtils.checkGlError("glBindTexture");
        GLES20.glUniform1i(samplerLocation2, /* value= */ 0);

        // Optional parameters.
        GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        // External OES textures accept only NEAREST or LINEAR filtering and CLAMP_TO_EDGE
        // wrapping.
        GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);


       //transform 根据需要进行相应的转变 90
        Matrix.setIdentityM(transformMatrix2, 0);

        // Rotates about z by -orientation2 degrees in clip space; at 90 the quad turns clockwise
        // and the x extents from computeOutputPosVertices() become y extents.
        Matrix.rotateM(transformMatrix2, 0, -orientation2, 0, 0, 1);

        ((Buffer) transformBuffer2.put(transformMatrix2)).position(0);
        GLES20.glUniformMatrix4fv(
               transformLocation2,/* count= */ 1, /* transpose= */ false, transformBuffer2);

        // The reset runs every frame, so turning crop off restores the full texture window.
        Matrix.setIdentityM(texMatrix, 0);
        if(cropEnabled){

            int viewWidth =viewWidth2;
            int viewHeight =viewHeight2;
            float sourceScaleX = 1.0f;
            float sourceScaleY = 1.0f;
            float ratio1 = viewWidth * 1.0f / viewHeight;
            float ratio2 = texWidth2 * 1.0f / texHeight2;

            // For a portrait view, the texture aspect is taken as height over width before the two
            // are compared.
            if(viewWidth < viewHeight){
                ratio2 = texHeight2 * 1.0f / texWidth2;
            }

            // Only one axis is scaled, by the smaller ratio over the larger, so the window never
            // exceeds 0..1. Example: a 1080x1080 view (ratio1 1.0) and a 1920x1080 texture (ratio2
            // 1.778) give sourceScaleY 0.5625.
            if(ratio1 <= ratio2){
                sourceScaleY = ratio1/ratio2;
            }else{
                sourceScaleX = ratio2/ratio1;
            }


            Logger2.info(TAG, "draw:: sourceScaleX:"+sourceScaleX+" sourceScaleY:"+sourceScaleY);
            Matrix.scaleM(texMatrix,0,sourceScaleX,sourceScaleY,1.0f);

            // scaleM followed by translateM gives coord' = s*coord + (1 - s)/2, so 0..1 maps to a
            // window centred on 0.5: with s = 0.5625 that is 0.219..0.781. Size-2 attributes get z
            // = 0 and w = 1, which lets this translation take effect.
            float scaleX2 = (1 / sourceScaleX - 1) * 0.5f;
            float scaleY2 = (1 / sourceScaleY - 1) * 0.5f;
            Matrix.translateM(texMatrix,0,scaleX2,scaleY2,0);

        }
        ((Buffer) texMatrixBuffer.put(texMatrix)).position(0);
        GLES20.glUniformMatrix4fv(
                texMatrixLocation, /* count= */ 1, /* transpose= */ false, texMatrixBuffer);


        //两个三角形
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

    }

    @Override
    public void release() {
        Logger2.debug(TAG, "delete:: mProgram: "+this.program2);

        // The handles are reset to 0 so that the guards in init() and createProgram() recreate
        // them on the next setup.
        if (this.program2 != 0) {
            GLES20.glDeleteProgram(this.program2);
            this.program2 = 0;
        }

        int[] buffers = {positionVbo2, texCoordVbo2};
        // glDeleteBuffers ignores names that are 0, so calling release() before init() deletes
        // nothing here.
        GLES20.glDeleteBuffers(2, buffers, 0);


        positionVbo2 = 0;
        texCoordVbo2 = 0;
        // Only the first entry is checked; zeroing the entries afterwards makes a second release()
        // skip the delete.
        if (textures[0] != 0) {
            GLES20.glDeleteTextures(textures.length, IntBuffer.wrap(textures));
            for (int i = 0; i < textures.length; i++) {
                textures[i] = 0;
            }
        }

    }
}
