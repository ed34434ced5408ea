/*
 * Lit surface program that ProgramCacheAd compiles once per flag set. The vertex stage transforms
 * positions and normals and scrolls U by time, with direction and speed taken from the vertex red
 * channel. The fragment stage computes ambient plus clamped diffuse lighting over the texture. It
 * then applies whichever lightmap, cubemap reflection, grass highlight and grayscale passes the
 * defines switch on. After construction the time and sunlightLevel locations are cached, and
 * applyUniforms writes each one per call when it exists.
 */
package com.solsatra.android.GAND.shader;

import android.opengl.GLES20;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.camera.CameraState;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.LitShaderProgram;

/**
 * SunlightShader - Lit material shader with time and sunlight uniforms
 * 
 * Adds:
 * - Time uniform (UV scrolling, cubemap reflection rotation)
 * - Sunlight level uniform (GRASS highlight)
 * - Optional lightmap, cubemap reflection and grayscale
 */
public final class SunlightShader extends LitShaderProgram {
    /**
     * Both locations start at -1, the value GL uses for an absent uniform, so applyUniforms can
     * skip a uniform that the compiled variant does not use.
     */
    private int timeLocation = -1;
    /**
     * Location of sunlightLevel, which only the GRASS block reads, as the scale of the added
     * highlight; without GRASS the uniform may be dropped and the location stays -1.
     */
    private int sunlightLocation = -1;

    /**
     * Create shader; defines are applied to the fragment shader only
     * @param defines shader preprocessor defines
     */
    public SunlightShader(String defines) {
        // Vertex shader source
        super("#version 100\n" +
              "uniform mat4 PVMatrix;" +
              "uniform mat4 modelMatrix;" +
              "uniform float time;" +
              "attribute vec4 vPosition;" +
              "attribute vec2 vUV;" +
              "attribute vec2 vUV1;" +
              "attribute vec4 vNormal;" +
              "attribute vec4 vColor;" +
              "varying vec3 position;" +
              "varying vec2 uv;" +
              "varying vec2 uv1;" +
              "varying vec3 normal;" +
              "void main()" +
              "{" +
              "vec4 posWS = modelMatrix * vPosition;" +
              "normal = normalize(mat3(modelMatrix) * vNormal.xyz);" +
              "position = posWS.xyz;" +
              "uv = vUV;" +
              "uv.x += (vColor.r * 2. - 1.) * time * 10.;" +
              "uv1 = vUV1;" +
              "gl_Position = PVMatrix * posWS;" +
        "}", defines +
        // Fragment shader source
        "#version 100\n" +
        "precision highp float;" +
        "uniform sampler2D diffuseSampler;" +
        "uniform sampler2D lightmapSampler;" +
        "uniform samplerCube cubemapSampler;" +
        "uniform float time;" +
        "uniform vec3 lightPos;" +
        "uniform vec4 diffuseColor;" +
        "uniform vec3 ambientColor;" +
        "uniform vec3 cameraPos;\n" +
        "uniform vec3 specularColor;\n" +
        "#ifdef SPECULAR\n" +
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
        // Main texture sampling
        "vec4 textureColor = texture2D(diffuseSampler, uv);" +
        "resColor *= textureColor.rgb;" +
        "alpha *= textureColor.a;\n" +
        // Lightmap
        "#ifdef LIGHTMAP_TEXTURE\n" +
        "vec4 lightmapColor = texture2D(lightmapSampler, uv1);" +
        "resColor *= 2. * lightmapColor.rgb;\n" +
        "#endif\n" +
        "#ifdef CUBEMAP_REFLECTION\n" +
        // View direction and reflection
        "vec3 I = normalize(cameraPos - position);\n" +
        "vec3 reflectDir = reflect(I, normNormal);\n" +
        // Rotate reflection based on time
        "float sinT = sin(time);" +
        "float cosT = cos(time);" +
        "float newX = reflectDir.x * cosT - reflectDir.y * sinT;" +
        "float newY =  reflectDir.x * sinT + reflectDir.y * cosT;" +
        "reflectDir.x = newX;" +
        "reflectDir.y = newY;" +
        "reflectDir = reflectDir.xzy;" +
        "reflectDir.y = -reflectDir.y;\n" +
        // Sample cubemap
        "vec3 cubeColor = textureCube(cubemapSampler, reflectDir).rgb;" +
        "cubeColor = cubeColor * cubeColor;" +
        "resColor = mix(resColor, cubeColor * specularColor, alpha);\n" +
        "#endif\n" +
        // Grass sun highlight
        "#ifdef GRASS\n" +
        // Calculate sun direction based on screen position
        "float darkness = 0.02 / pow(textureColor.g, 25.);\n" +
        "vec3 sun = normalize(normalize(light) * vec3(gl_FragCoord.x / 200. - 1., gl_FragCoord.y / 720., 1.));\n" +
        "float sunGrad = dot(normalVec, sun);\n" +
        "float specularLevel = pow(sunGrad, darkness);\n" +
        "resColor.rgb += specularLevel * specularcolor * sunlightLevel;\n" +
        "#endif\n" +
        // Grayscale conversion
        "alpha = diffuseColor.a;\n" +
        "#ifdef GRAYSCALE\n" +
        "float lum = dot(resColor,  vec3(0.2125, 0.7154, 0.0721));" +
        "resColor = vec3(lum);\n" +
        "#endif\n" +
        "gl_FragColor = vec4(resColor, alpha);" +
        "}");
        
        // Get uniform locations
        this.timeLocation = GLES20.glGetUniformLocation(this.programId, "time");
        // Runs after the base constructor has linked both stages; the defines reach only the
        // fragment stage, because the vertex source is passed without them. In that stage the
        // texture alpha only weights the cubemap mix, since alpha is reset to diffuseColor.a
        // before output. The lightmap term is doubled, so a lightmap texel of 0.5 leaves the color
        // unchanged.
        this.sunlightLocation = GLES20.glGetUniformLocation(this.programId, "sunlightLevel");
    }

    /**
     * Apply time and sunlight uniforms
     * @param cs camera state
     * @param m material
     */
    @Override
    protected final void applyUniforms(CameraState cs, Material m) {
        // Time uniform for animations
        if (this.timeLocation != -1) {
            // gameTime wraps at 100000 × MathUtil.piApprox and is divided by 50000, so time runs
            // from 0 up to 2 × MathUtil.piApprox. The fragment stage uses it as the angle that
            // turns the reflection vector about the z axis. The vertex stage scrolls U by (2 × red
            // − 1) × time × 10, so red 0.5 holds still, 0 scrolls backward and 1 scrolls forward.
            float time = GLLib.gameTime % (100000.0f * MathUtil.piApprox) / 50000.0f;
            GLES20.glUniform1f(this.timeLocation, time);
        }

        // Sunlight level from city manager
        if (this.sunlightLocation != -1) {
            // The current city's scale factor sets how strong the grass highlight is. This lookup
            // runs on every call where the uniform exists, so CityManager must already have a
            // current city at that point.
            GLES20.glUniform1f(this.sunlightLocation, 
                CityManager.getInstance().currentCity.getScaleFactor());
        }
    }
}
