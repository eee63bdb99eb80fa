/*
 * Replaces LookupFilter's shader program with a per-channel curve. While program is 0, it builds a
 * program whose fragment shader looks each channel up in the curve texture and blends the curved
 * colour with the original by uOpacity. The attribute and uniform locations are stored in the
 * fields inherited from LookupFilter.
 */
package app.render;

import android.opengl.GLES20;

import app.render3.GlShaderUtils;
import logging.Logger2;

/**
 * Maps each colour channel of textures[0] through a tone curve: the curve texture (bound on unit
 * 1 as the lookup table) holds the output of channel value x at (x, 0.5), in its matching channel.
 * Geometry, rotation and crop match LookupFilter.
 */
public class CurveFilter extends LookupFilter {

    @Override
    public void createProgram() {
        // 0 means no program exists yet; once one is linked, later calls do nothing.
        if (program == 0) {
            String vertexShaderStr = "uniform mediump mat4 u_matTransform;\n" +
                    "uniform mediump mat4 u_matSTTransform;\n" +
                    "attribute vec4 a_position;\n" +
                    "attribute vec4 a_texCoord;\n" +
                    "varying vec2 v_texCoord;\n" +
                    "void main() {\n" +
                    "  gl_Position = u_matTransform * a_position;\n" +
                    "  v_texCoord = (u_matSTTransform * a_texCoord).xy;\n" +
                    "}\n";
            // Example: red 0.25 maps to 0.4 in the curve, so with uOpacity 0.5 the output red is
            // 0.25 + 0.5 × (0.4 − 0.25) = 0.325. Alpha is always written as 1.0.
            String fragmentShaderStr = "precision highp float;\n" +
                    "uniform sampler2D tex_sampler;\n" +
                    "uniform sampler2D tex_lookupTable;\n" +
                    "uniform lowp float uOpacity;\n" +
                    "varying vec2 v_texCoord;\n" +
                    "void main() {\n" +
                    "  vec4 color = texture2D(tex_sampler, v_texCoord);\n" +
                    "  vec3 curved = vec3(texture2D(tex_lookupTable, vec2(color.r, 0.5)).r,\n" +
                    "                     texture2D(tex_lookupTable, vec2(color.g, 0.5)).g,\n" +
                    "                     texture2D(tex_lookupTable, vec2(color.b, 0.5)).b);\n" +
                    "  gl_FragColor = vec4(mix(color.rgb, curved, uOpacity), 1.0);\n" +
                    "}\n";
            program = GlShaderUtils.linkProgram(vertexShaderStr, fragmentShaderStr);
            Logger2.debug("CurveFilter", "createProgram:: mProgram:" + program);

            GLES20.glUseProgram(program);
            // These names must match the shader strings above; a name that GL can't find gives -1.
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
