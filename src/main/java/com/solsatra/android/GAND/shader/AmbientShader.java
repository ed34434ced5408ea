/*
 * Defines two ambient-only GLSL ES 1.00 programs that differ in how their sources are assembled.
 * The no-argument form compiles fixed sources: position goes through modelMatrix and then
 * PVMatrix, and the fragment colour is ambientColor alone. The string form puts a define block in
 * front of both stages, so the same switches keep or strip attributes in the vertex stage and code
 * in the shared fragment source.
 */
package com.solsatra.android.GAND.shader;

import com.solsatra.gllib.gl.shader.LitShaderProgram;
import com.solsatra.gllib.gl.shader.ShaderManager;

public class AmbientShader extends LitShaderProgram {
    public AmbientShader() {
        // RGB comes only from ambientColor. The vertex colour's red channel scales the alpha, so
        // red 0.5 with diffuseColor alpha 0.8 gives 0.4, and the other vertex colour channels are
        // ignored.
        super("#version 100\n" +
                "uniform mat4 PVMatrix;uniform mat4 modelMatrix;attribute vec4 vPosition;" +
                "attribute vec4 vColor;" +
                "varying vec4 color;" +
                "void main() {" +
                "  vec4 posWS = modelMatrix * vPosition;" +
                "  gl_Position = PVMatrix * posWS;" +
                "  color = vColor;" +
                "}",
                "#version 100\n" +
                        "precision highp float;" +
                        "uniform vec3 ambientColor;" +
                        "uniform vec4 diffuseColor;" +
                        "varying vec4 color;" +
                        "void main(void) {" +
                        "  gl_FragColor = vec4(ambientColor, color.r * diffuseColor.a);" +
                        "}");
    }

    /**
     * Each attribute exists only under its define, so meshes must supply vUV, vUV1 and vColor
     * exactly when DIFFUSE_TEXTURE, LIGHTMAP_TEXTURE and VERTEX_COLOR are set. The fragment half
     * is ShaderManager.shaderSources at index 6, and it must declare matching varyings. The 0.0001
     * depth nudge here is unconditional.
     */
    public AmbientShader(String defines) {
        // The same defines string heads both stages so their #ifdef branches agree. vNormal is
        // declared outside every #ifdef, so meshes drawn with this form need normals even when no
        // define is set. The normal and position varyings are written in world space.
        super(defines + "#version 100\n" +
                "uniform mat4 PVMatrix;uniform mat4 modelMatrix;" +
                "attribute vec4 vPosition;\n" +
                "#ifdef DIFFUSE_TEXTURE\n" +
                "" +
                "attribute vec2 vUV;varying vec2 uv;\n" +
                "#endif\n" +
                "\n" +
                "#ifdef LIGHTMAP_TEXTURE\n" +
                "" +
                "" +
                "attribute vec2 vUV1;varying vec2 uv1;\n" +
                "#endif\n" +
                "" +
                "attribute vec4 vNormal;" +
                "varying vec3 normal;\n" +
                "#ifdef VERTEX_COLOR\n" +
                "" +
                "attribute vec4 vColor;varying vec4 color;\n" +
                "#endif\n" +
                "" +
                "varying vec3 position;" +
                "void main(){" +
                "vec4 posWS = modelMatrix * vPosition;" +
                "normal = normalize(mat3(modelMatrix) * vNormal.xyz);" +
                "posWS.xyz += vec3(0.0, 0.0, 0.0001);" +
                "position = posWS.xyz;\n" +
                "#ifdef DIFFUSE_TEXTURE\n" +
                "uv = vUV;\n#endif\n" +
                "\n" +
                "#ifdef LIGHTMAP_TEXTURE\n" +
                "uv1 = vUV1;\n#endif\n" +
                "\n" +
                "#ifdef VERTEX_COLOR\n" +
                "color = vColor;\n#endif\n" +
                "gl_Position = PVMatrix * posWS;" +
                "}",
                defines + ShaderManager.shaderSources[6]);
    }
}
