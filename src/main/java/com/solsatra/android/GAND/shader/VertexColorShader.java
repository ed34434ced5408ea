/*
 * Lit surface program that ProgramCacheC compiles once per flag set, with its defines applied to
 * both stages. The vertex stage transforms positions and normals and passes the UVs and the vertex
 * color through. The fragment stage lights the diffuse texture, optionally blends in a second
 * texture and a lightmap, then tints the result by the vertex color. applyUniforms only defers to
 * the base class, so this class writes no uniforms of its own.
 */
package com.solsatra.android.GAND.shader;

import com.solsatra.gllib.camera.CameraState;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.LitShaderProgram;

/**
 * VertexColorShader - Lit material shader tinted by vertex color
 * 
 * Supports:
 * - Lightmap texture (LIGHT)
 * - Second texture blended by vertex color (CUBEMAP_REFLECTION)
 */
public final class VertexColorShader extends LitShaderProgram {
    /**
     * Create shader with the given defines
     * @param defines shader preprocessor defines
     */
    public VertexColorShader(String defines) {
        // SPECIAL_DEVICE lifts world positions by 0.0001 in z. With CUBEMAP_REFLECTION, a second
        // 2D texture bound to cubemapSampler is read at the same uv and mixed in by vertex green.
        // With LIGHT, the lightmap sampled at uv1 is doubled, so a texel of 0.5 is neutral. The
        // color is then multiplied by 2 × blue and red is added: blue 0.5 with red 0 leaves it
        // unchanged, blue 1 doubles it, and red 0.2 adds 0.2 to each channel. Output alpha is
        // diffuseColor.a alone.
        super(
            // Vertex shader source
            defines + "#version 100\n" +
            "uniform mat4 PVMatrix;" +
            "uniform mat4 modelMatrix;" +
            "attribute vec4 vPosition;" +
            "attribute vec2 vUV;" +
            "attribute vec2 vUV1;" +
            "attribute vec4 vNormal;" +
            "attribute vec4 vColor;" +
            "varying vec3 position;" +
            "varying vec2 uv;" +
            "varying vec2 uv1;" +
            "varying vec3 normal;" +
            "varying vec4 color;" +
            "void main()" +
            "{" +
            "vec4 posWS = modelMatrix * vPosition;" +
            "normal = normalize(mat3(modelMatrix) * vNormal.xyz);\n" +
            "#ifdef SPECIAL_DEVICE\n" +
            "posWS.xyz += vec3(0.0, 0.0, 0.0001);\n" +
            "#endif\n" +
            "position = posWS.xyz;" +
            "uv = vUV;" +
            "uv1 = vUV1;" +
            "color = vColor;" +
            "gl_Position = PVMatrix * posWS;" +
            "}",
            // Fragment shader source
            defines + "#version 100\n" +
            "precision highp float;" +
            "uniform sampler2D diffuseSampler;" +
            "uniform sampler2D lightmapSampler;" +
            "uniform sampler2D cubemapSampler;" +
            "uniform float time;" +
            "uniform vec3 lightPos;" +
            "uniform vec4 diffuseColor;" +
            "uniform vec3 ambientColor;" +
            "uniform vec3 cameraPos;\n" +
            "#ifdef SPECULAR\n" +
            "uniform vec3 specularColor;\n" +
            "uniform float specularGlossiness;\n" +
            "#endif\n" +
            "uniform float sunlightLevel;\n" +
            "#ifdef GRASS\n" +
            "const vec3 specularcolor = vec3(.18, .18, .15);\n" +
            "const vec3 light = vec3(.68, .81, 1.2);\n" +
            "const vec3 normalVec = vec3(0., 0., 1.);\n" +
            "#endif\n" +
            "varying vec3 position;" +
            "varying vec2 uv;" +
            "varying vec2 uv1;" +
            "varying vec3 normal;" +
            "varying vec4 color;" +
            "void main(void)" +
            "{" +
            "vec3 resColor = ambientColor;" +
            "vec3 normNormal = normalize(normal);" +
            "float lightIntensity = clamp(dot(normNormal, normalize(lightPos)), 0.0, 1.0);" +
            "resColor += diffuseColor.rgb * lightIntensity;" +
            "float alpha = diffuseColor.a;\n" +
            // Diffuse texture
            "vec4 textureColor = texture2D(diffuseSampler, uv);\n" +
            // Second texture blended by vertex green
            "#ifdef CUBEMAP_REFLECTION\n" +
            "vec4 textureColor2 = texture2D(cubemapSampler, uv);" +
            "vec3 mixedColor = mix(textureColor.rgb, textureColor2.rgb, color.g);\n" +
            "#else\n" +
            "vec3 mixedColor = textureColor.rgb;\n" +
            "#endif\n" +
            "resColor *= mixedColor;\n" +
            // Lightmap
            "#ifdef LIGHT\n" +
            "vec4 lightmapColor = texture2D(lightmapSampler, uv1);" +
            "resColor *= 2. * lightmapColor.rgb;\n\n" +
            "#endif\n" +
            // Vertex color tint
            "resColor *= color.b * 2.;" +
            "resColor += color.r;\n" +
            "alpha = diffuseColor.a;\n" +
            "gl_FragColor = vec4(resColor, alpha);" +
            "}");

    }

    /**
     * Apply the base uniforms
     * @param cs camera state
     * @param m material
     */
    @Override
    protected final void applyUniforms(CameraState cs, Material m) {

        // The time and sunlightLevel uniforms are declared in the sources but never written by
        // this class.
        super.applyUniforms(cs, m);
    }
}
