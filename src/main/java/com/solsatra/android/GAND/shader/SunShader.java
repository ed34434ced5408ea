/*
 * Compiles a lit GLSL ES program from caller-supplied defines in which lighting is always applied,
 * the diffuse UV is scaled by specularGlossiness in the vertex stage, and there is no specular or
 * cubemap term. Its uniform locations are looked up in field initializers. applyUniforms uploads
 * time, the city sunlight factor and the sun scaling values before each draw.
 */
package com.solsatra.android.GAND.shader;

import android.opengl.GLES20;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.CameraState;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.LitShaderProgram;
import com.solsatra.gllib.math.MathUtil;

public final class SunShader extends LitShaderProgram {
    /**
     * Instance field initializers run after the superclass constructor returns, so these lookups
     * see programId as that constructor left it.
     */
    private int timeLocation = GLES20.glGetUniformLocation(programId, "time");
    private int sunlightLevelLocation = GLES20.glGetUniformLocation(programId, "sunlightLevel");
    private int scaleSunXLocation = GLES20.glGetUniformLocation(programId, "scaleSunX");
    private int scaleSunYLocation = GLES20.glGetUniformLocation(programId, "scaleSunY");

    public SunShader(String defines) {
        // The vertex stage multiplies vUV by the specularGlossiness uniform, so texture tiling
        // follows that value: 2.0 repeats the texture twice across a face mapped 0 to 1. Unlike
        // LightingShader, there is no LIGHT switch, and the output keeps the texture-scaled alpha.
        super(defines + "#version 100\nuniform mat4 PVMatrix;uniform float specularGlossiness;uniform mat4 modelMatrix;attribute vec4 vPosition;attribute vec2 vUV;attribute vec2 vUV1;attribute vec4 vNormal;attribute vec4 vColor;varying vec3 position;varying vec2 uv;varying vec2 uv1;varying vec3 normal;varying vec4 color;void main(){vec4 posWS = modelMatrix * vPosition;normal = normalize(mat3(modelMatrix) * vNormal.xyz);\n#ifdef SPECIAL_DEVICE\nposWS.xyz += vec3(0.0, 0.0, 0.0001);\n#endif\nposition = posWS.xyz;uv = vUV * specularGlossiness;uv1 = vUV1;color = vColor;gl_Position = PVMatrix * posWS;}", defines + "#version 100\nprecision highp float;uniform sampler2D diffuseSampler;uniform sampler2D lightmapSampler;uniform samplerCube cubemapSampler;uniform float time;uniform vec3 lightPos;uniform vec4 diffuseColor;uniform vec3 ambientColor;uniform vec3 cameraPos;\n#ifdef SPECULAR\nuniform vec3 specularColor;\nuniform float specularGlossiness;\n#endif\nuniform float sunlightLevel;\nuniform float scaleSunX;\nuniform float scaleSunY;\n#ifdef GRASS\nconst vec3 specularcolor = vec3(.18, .18, .15);\nconst vec3 light = vec3(.68, .81, 1.2);\nconst vec3 normalVec = vec3(0., 0., 1.);\n#endif\nvarying vec3 position;varying vec2 uv;varying vec2 uv1;varying vec3 normal;varying vec4 color;void main(void){vec3 resColor = ambientColor;vec3 normNormal = normalize(normal);float lightIntensity = clamp(dot(normNormal, normalize(lightPos)), 0.0, 1.0);resColor += diffuseColor.rgb * lightIntensity;float alpha = diffuseColor.a;\nvec4 textureColor = texture2D(diffuseSampler, uv);resColor *= textureColor.rgb;alpha *= textureColor.a;\n#ifdef LIGHTMAP_TEXTURE\nvec4 lightmapColor = texture2D(lightmapSampler, uv1);resColor *= 2. * lightmapColor.rgb;\n#endif\n#ifdef VERTEX_COLOR\nresColor *= color.b * 2.;resColor += color.r;\n#endif\n#ifdef GRASS\nfloat darkness = 0.02 / pow(textureColor.g, 25.);\nvec3 sun = normalize(normalize(light) * vec3(gl_FragCoord.x / scaleSunX - 1., gl_FragCoord.y / scaleSunY, 1.));\nfloat sunGrad = dot(normalVec, sun);\nfloat specularLevel = pow(sunGrad, darkness);\nresColor.rgb += specularLevel * specularcolor * sunlightLevel;\n#endif\n#ifdef GRAYSCALE\nfloat lum = dot(resColor,  vec3(0.2125, 0.7154, 0.0721));resColor = vec3(lum);\n#endif\ngl_FragColor = vec4(resColor, alpha);\n}");
    }

    @Override
    protected final void applyUniforms(CameraState camera, Material material) {
        float time = GLLib.currentTime % (100000.0f * MathUtil.piApprox) / 50000.0f;

        // Uploaded without a -1 check; OpenGL ES ignores glUniform calls at location -1, so a
        // program without time is unaffected.
        GLES20.glUniform1f(this.timeLocation, time);

        if (this.sunlightLevelLocation != -1) {
            CityManager cm = CityManager.getInstance();
            float factor = cm.currentCity.getScaleFactor();
            GLES20.glUniform1f(this.sunlightLevelLocation, factor);
        }

        if (this.scaleSunXLocation != -1) {
            // Same as LightingShader's value but with GameConfig.debugLevel also subtracted,
            // changing the divisor the GRASS block applies to fragment x.
            GLES20.glUniform1f(scaleSunXLocation, GLLib.getScreenWidth() * 200 / 1280 - GameConfig.swipeMinDistance  - GameConfig.debugLevel);
        }

        if (this.scaleSunYLocation != -1) {
            GLES20.glUniform1f(scaleSunYLocation, GLLib.getScreenHeight() - GameConfig.swipeMaxDistance);
        }
    }
}
