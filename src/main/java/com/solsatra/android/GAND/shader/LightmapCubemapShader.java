/*
 * Builds a lit, lightmapped program whose fragment stage can add a rotating cubemap reflection,
 * with each feature switched by the define block placed in front of both stages. Construction
 * compiles the sources through the superclass and then looks up the time uniform. applyUniforms
 * feeds that uniform a wrapping clock on each use and skips it when the compiled program has no
 * active time uniform.
 */
package com.solsatra.android.GAND.shader;

import android.opengl.GLES20;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.camera.CameraState;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.LitShaderProgram;

public final class LightmapCubemapShader extends LitShaderProgram {
    /**
     * Stays -1 when glGetUniformLocation finds no active time uniform, which can happen when
     * CUBEMAP_REFLECTION is undefined, since only that branch reads time.
     */
    private int timeLocation = -1;

    @Override
    protected final void applyUniforms(CameraState cameraState, Material material) {
        if (this.timeLocation != -1) {
            // Dividing the period of 100000·piApprox by 50000 keeps the angle in [0, 2·piApprox).
            // Within one period, each 50000 units of gameTime add 1.0 radian to the rotation of
            // reflection directions about z.
            float time = (GLLib.gameTime % (100000.0F * MathUtil.piApprox)) / 50000.0F;
            GLES20.glUniform1f(this.timeLocation, time);
        }
    }

    public LightmapCubemapShader(String defines) {
        // Only SPECIAL_DEVICE changes the vertex stage, nudging world position 0.0001 along z.
        // With LIGHT, the fragment colour is ambient plus clamped diffuse, times the texture,
        // times twice the lightmap, so a lightmap texel of 0.5 leaves the colour unchanged.
        // Without LIGHT the texture colour is used as is. CUBEMAP_REFLECTION blends toward the
        // squared cubemap sample by diffuse alpha times texture alpha. Alpha is then reset to
        // diffuseColor.a, so texture alpha only weights the reflection. GRAYSCALE runs last, over
        // the blended result.
        super(defines + "#version 100\n" +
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
            "void main(){" +
            "vec4 posWS = modelMatrix * vPosition;" +
            "normal = normalize(mat3(modelMatrix) * vNormal.xyz);\n" +
            "#ifdef SPECIAL_DEVICE\nposWS.xyz += vec3(0.0, 0.0, 0.0001);\n#endif\n" +
            "position = posWS.xyz;" +
            "uv = vUV;" +
            "uv1 = vUV1;" +
            "color = vColor;" +
            "gl_Position = PVMatrix * posWS;" +
            "}",
            defines + "#version 100\n" +
                "precision mediump float;" +
                "uniform sampler2D diffuseSampler;" +
                "uniform sampler2D lightmapSampler;" +
                "uniform samplerCube cubemapSampler;" +
                "uniform vec3 lightPos;" +
                "uniform vec4 diffuseColor;" +
                "uniform vec3 ambientColor;" +
                "uniform vec3 cameraPos;" +
                "uniform vec3 specularColor;" +
                "uniform float specularGlossiness;" +
                "uniform float time;" +
                "varying vec3 reflectDir;" +
                "varying vec3 position;" +
                "varying vec2 uv;" +
                "varying vec2 uv1;" +
                "varying vec3 normal;" +
                "varying vec4 color;" +
                "void main(){\n" +
                "#ifdef LIGHT\n" +
                "vec3 resColor = ambientColor;" +
                "vec3 normLightPos = normalize(lightPos);" +
                "float lightIntensity = clamp(dot(normal, normLightPos), 0.0, 1.0);" +
                "resColor += diffuseColor.rgb * lightIntensity;\n" +
                "#endif\n" +
                "float alpha = diffuseColor.a;" +
                "vec4 textureColor = texture2D(diffuseSampler, uv);\n" +
                "#ifdef LIGHT\n" +
                "resColor *= textureColor.rgb;\n" +
                "#else\n" +
                "vec3 resColor = textureColor.rgb;\n" +
                "#endif\n" +
                "alpha *= textureColor.a;\n" +
                "#ifdef LIGHT\n" +
                "vec4 lightmapColor = texture2D(lightmapSampler, uv1);" +
                "resColor *= 2.*lightmapColor.rgb;\n" +
                "#endif\n" +
                "#ifdef VERTEX_COLOR\n" +
                "resColor *= color.rgb;\n" +
                "#endif\n" +
                "#ifdef CUBEMAP_REFLECTION\n" +
                "vec3 I = normalize(cameraPos - position);" +
                "vec3 newNormal = normalize(normal);" +
                "vec3 reflectDir = reflect(I, newNormal);" +
                // rotation
                "float sinT = sin(time);" +
                "float cosT = cos(time);" +
                "float newX = reflectDir.x * cosT - reflectDir.y * sinT;" +
                "float newY =  reflectDir.x * sinT + reflectDir.y * cosT;" +
                "reflectDir.x = newX;" +
                "reflectDir.y = newY;" +
                "reflectDir = reflectDir.xzy;" +
                "reflectDir.y = -reflectDir.y;" +
                "reflectDir = normalize(reflectDir);" +
                "vec3 cubeColor = textureCube(cubemapSampler, reflectDir).rgb;" +
                "cubeColor = cubeColor * cubeColor;" +
                "resColor = mix(resColor, cubeColor, alpha);\n" +
                "#endif\n" +
                "alpha = diffuseColor.a;\n" +
                "#ifdef GRAYSCALE\n" +
                "float lum = dot(resColor,  vec3(0.2125, 0.7154, 0.0721));" +
                "resColor = vec3(lum);\n" +
                "#endif\n" +
                "gl_FragColor = vec4(resColor, alpha);" +
                "}");

        // Runs after super has compiled and linked, because programId is only valid then; this
        // assignment replaces the field's -1 initializer.
        this.timeLocation = GLES20.glGetUniformLocation(this.programId, "time");
    }
}
