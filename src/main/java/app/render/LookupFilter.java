/*
 * Swaps the base pass-through shader for a colour lookup pass: each source pixel's colour selects
 * a point in a second texture laid out as an 8-per-row grid of tiles, and that colour is written
 * instead of the original. The base class's buffers, VBOs, matrices, crop logic and release are
 * reused unchanged, so init, updateViewSize and createProgram must still run before draw. draw
 * differs from the base version by binding textures[index] to texture unit 1 and setting the
 * opacity uniform.
 */
package app.render;

import android.opengl.GLES20;

import app.render3.GlShaderUtils;
import logging.Logger2;

import java.nio.Buffer;

public class LookupFilter extends GlRenderer {

    /**
     * Locations for the table sampler and blend factor, filled by createProgram; -1 if the linked
     * shader lacks either name.
     */
    public int lookupTableLocation;
    public int opacityLocation;

    /**
     * textures[0] is the source and textures[index] the lookup table, so index must be a valid
     * array index, and index 0 would use the source as its own table.
     */
    @Override
    public void draw(int[] textures, int index) {
        Logger2.verbose("a.a.a.a.l.c", "draw:: mProgram: " + program + " index: " + index);
        // Set initial state.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GlShaderUtils.checkGlError("glUseProgram");
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glCullFace(GLES20.GL_BACK);


        // Bind the texture coordinates.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordVbo);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, 0);

        // Bind the vertex positions.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionVbo);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GlShaderUtils.checkGlError("vertex attribute setup");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GlShaderUtils.checkGlError("glActiveTexture");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GlShaderUtils.checkGlError("glBindTexture");
        GLES20.glUniform1i(samplerLocation, 0);


        // The table goes on unit 1 so it does not replace the source on unit 0; unit 1 stays the
        // active unit after this call.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GlShaderUtils.checkGlError("glActiveTexture");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[index]);
        GlShaderUtils.checkGlError("glBindTexture");
        GLES20.glUniform1i(lookupTableLocation, 1);

        // Opacity 1 makes the shader output only the table colour; 0 would return the source
        // colour unchanged.
        GLES20.glUniform1f(opacityLocation, 1f);


        // compute transform matrix uniform
        android.opengl.Matrix.setIdentityM(transformMatrix, 0);
        // Same rotation and crop as GlRenderer.draw, so a quad drawn by either class is framed
        // alike for the same state.
        android.opengl.Matrix.rotateM(transformMatrix, 0, -orientation, 0.0f, 0.0f, 1.0f);
        ((Buffer) transformBuffer.put(transformMatrix)).position(0);
        GLES20.glUniformMatrix4fv(transformLocation, 1, false, transformBuffer);

        // crop: scale the texture coordinates so the source keeps its aspect ratio in the view
        android.opengl.Matrix.setIdentityM(stTransformMatrix, 0);
        // This crop code duplicates the base draw; a change to one must be copied to the other to
        // keep both renderers framing identically.
        if (cropEnabled) {
            float sourceScaleX, sourceScaleY;
            float texRatio = 1.0f * texWidth / texHeight;
            float viewRatio = 1.0f * viewWidth / viewHeight;
            if (viewWidth < viewHeight) {
                texRatio = 1.0f * texHeight / texWidth;
            }

            if (viewRatio <= texRatio) {
                sourceScaleX = 1.0f;
                sourceScaleY = viewRatio / texRatio;
            } else {
                sourceScaleX = texRatio / viewRatio;
                sourceScaleY = 1.0f;
            }

            Logger2.verbose("a.a.a.a.l.c", "draw:: sourceScaleX:" + sourceScaleX + " sourceScaleY:" + sourceScaleY);
            android.opengl.Matrix.scaleM(stTransformMatrix, 0, sourceScaleX, sourceScaleY, 1.0f);
            android.opengl.Matrix.translateM(stTransformMatrix, 0, 0.5f * ((1 / sourceScaleX) - 1), 0.5f * ((1 / sourceScaleY) - 1), 0);
        }
        ((Buffer) stTransformBuffer.put(stTransformMatrix)).position(0);
        GLES20.glUniformMatrix4fv(stTransformLocation, 1, false, stTransformBuffer);

        // Draw the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Guards with program == 0 instead of an early return, with the same effect: the program links
     * at most once until release zeroes it.
     */
    @Override
    public void createProgram() {
        if (program == 0) {
            String weakVertexShaderStr = "uniform mediump mat4 u_matTransform;\n" +
                    "uniform mediump mat4 u_matSTTransform;\n" +
                    "attribute vec4 a_position;\n" +
                    "attribute vec4 a_texCoord;\n" +
                    "varying vec2 v_texCoord;\n" +
                    "void main() {\n" +
                    "  gl_Position = u_matTransform * a_position;\n" +
                    "  v_texCoord = (u_matSTTransform * a_texCoord).xy;\n" +
                    "}\n";
            // Blue scaled to 0..63 picks two neighbouring tiles in a grid of 8 per row, red and
            // green pick the point in each tile through a fixed offset and scale, and the two
            // samples are mixed by blue's fraction. e.g. blue 0.5 gives 31.5: floor 31 is tile (7,
            // 3), ceil 32 is tile (0, 4), mixed 50/50. Output alpha is forced to 1.0.
            String weakFragmentShaderStr =
                    "precision highp float;\n" +
                            "uniform sampler2D tex_sampler;\n" +
                            "uniform sampler2D tex_lookupTable;\n" +
                            "uniform lowp float uOpacity;\n" +
                            "varying vec2 v_texCoord;\n" +
                            "void main() {\n" +
                            "  vec4 color = texture2D(tex_sampler, v_texCoord);\n" +
                            "  vec4 lookupTable = texture2D(tex_lookupTable, v_texCoord);\n" +
                            "  float blueColor = color.b * 63.0;\n" +
                            "  vec2 quad1;\n" +
                            "  quad1.y = floor(floor(blueColor) * 0.125);\n" +
                            "  quad1.x = floor(blueColor) - (quad1.y * 8.0);\n" +
                            "  vec2 quad2;\n" +
                            "  quad2.y = floor(ceil(blueColor) * 0.125);\n" +
                            "  quad2.x = ceil(blueColor) - (quad2.y * 8.0);\n" +
                            "  float value1 = 0.0009765625;\n" +
                            "  float value2 = 0.123046875;\n" +
                            "  vec2 texPos1;\n" +
                            "  texPos1.x = (quad1.x * 0.125) + value1 + (value2 * color.r);\n" +
                            "  texPos1.y = (quad1.y * 0.125) + value1 + (value2 * color.g);\n" +
                            "  vec2 texPos2;\n" +
                            "  texPos2.x = (quad2.x * 0.125) + value1 + (value2 * color.r);\n" +
                            "  texPos2.y = (quad2.y * 0.125) + value1 + (value2 * color.g);\n" +
                            "  vec4 newColor1 = texture2D(tex_lookupTable, texPos1);\n" +
                            "  vec4 newColor2 = texture2D(tex_lookupTable, texPos2);\n" +
                            "  vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\n" +
                            "  gl_FragColor = vec4(mix(color.rgb, newColor.rgb, uOpacity), 1.0);\n" +
                            "}\n";
            // Besides the base locations this fetches the table and opacity uniforms; the vertex
            // shader names match the base shader, so the inherited location fields serve this
            // program too.
            program = GlShaderUtils.linkProgram(weakVertexShaderStr, weakFragmentShaderStr);
            Logger2.debug("a.a.a.a.l.c", "createProgram:: mProgram:" + program);

            GLES20.glUseProgram(program);
            samplerLocation = GLES20.glGetUniformLocation(program, "tex_sampler");
            texCoordLocation = GLES20.glGetAttribLocation(program, "a_texCoord");
            positionLocation = GLES20.glGetAttribLocation(program, "a_position");
            lookupTableLocation = GLES20.glGetUniformLocation(program, "tex_lookupTable");
            opacityLocation = GLES20.glGetUniformLocation(program, "uOpacity");
            transformLocation = GLES20.glGetUniformLocation(program, "u_matTransform");
            stTransformLocation = GLES20.glGetUniformLocation(program, "u_matSTTransform");
        }
    }

}
