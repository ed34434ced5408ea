/*
 * Compiles one GLSL ES program whose vertex and fragment stages are selected by preprocessor
 * defines prepended to both sources, and feeds it the uniforms that change per frame. The
 * constructor compiles through the LitShaderProgram superclass and then looks up four uniform
 * locations on programId. applyUniforms, called with the camera and material, uploads only those
 * uniforms the compiled program kept, since GL returns -1 for a uniform that is absent or unused.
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

public final class LightingShader extends LitShaderProgram {
    private int timeLocation = -1;
    private int sunlightLevelLocation = -1;
    private int scaleSunXLocation;
    private int scaleSunYLocation;

    public LightingShader(String defines) {
        // With LIGHT, the fragment color is ambient plus diffuse times N·L, multiplied by the
        // texture; without it, the texture color replaces the lit color. LIGHTMAP_TEXTURE then
        // multiplies by twice the lightmap, and VERTEX_COLOR scales by twice the blue channel and
        // adds red. SPECULAR adds a half-vector highlight weighted by green, and
        // CUBEMAP_REFLECTION mixes in a time-rotated cube lookup by alpha. GRASS adds a
        // screen-position sun glint scaled by sunlightLevel, and GRAYSCALE reduces to luminance.
        // The written alpha is diffuseColor.a alone.
        super(defines + "#version 100\nuniform mat4 PVMatrix;uniform mat4 modelMatrix;attribute vec4 vPosition;attribute vec2 vUV;attribute vec2 vUV1;attribute vec4 vNormal;attribute vec4 vColor;varying vec3 position;varying vec2 uv;varying vec2 uv1;varying vec3 normal;varying vec4 color;void main(){vec4 posWS = modelMatrix * vPosition;normal = normalize(mat3(modelMatrix) * vNormal.xyz);\n#ifdef SPECIAL_DEVICE\nposWS.xyz += vec3(0.0, 0.0, 0.0001);\n#endif\nposition = posWS.xyz;uv = vUV;uv1 = vUV1;color = vColor;gl_Position = PVMatrix * posWS;}", defines + "#version 100\nprecision highp float;uniform sampler2D diffuseSampler;uniform sampler2D lightmapSampler;uniform samplerCube cubemapSampler;uniform float time;uniform vec3 lightPos;uniform vec4 diffuseColor;uniform vec3 ambientColor;uniform vec3 cameraPos;\nuniform float scaleSunX;\nuniform float scaleSunY;\nuniform vec3 specularColor;\n#ifdef SPECULAR\nuniform float specularGlossiness;\n#endif\nuniform float sunlightLevel;\n#ifdef GRASS\nconst vec3 specularcolor = vec3(.18, .18, .15);\nconst vec3 light = vec3(.68, .81, 1.2);\nconst vec3 normalVec = vec3(0., 0., 1.);\n#endif\nvarying vec3 position;varying vec2 uv;varying vec2 uv1;varying vec3 normal;varying vec4 color;void main(void){\n#ifdef LIGHT\nvec3 resColor = ambientColor;\n#endif\nvec3 normNormal = normalize(normal);float lightIntensity = clamp(dot(normNormal, normalize(lightPos)), 0.0, 1.0);\n#ifdef LIGHT\nresColor += diffuseColor.rgb * lightIntensity;\n#else\nvec3 resColor = diffuseColor.rgb * lightIntensity;\n#endif\nfloat alpha = diffuseColor.a;\nvec4 textureColor = texture2D(diffuseSampler, uv);\n#ifdef LIGHT\nresColor *= textureColor.rgb;\n#else\nresColor = textureColor.rgb;\n#endif\nalpha *= textureColor.a;\n#ifdef LIGHTMAP_TEXTURE\nvec4 lightmapColor = texture2D(lightmapSampler, uv1);resColor *= 2. * lightmapColor.rgb;\n#endif\n#ifdef VERTEX_COLOR\nresColor *= color.b * 2.;resColor += color.r;\n#endif\n#ifdef SPECULAR\nvec3 viewDir =  normalize(cameraPos - position);\nvec3 lightDir = normalize(lightPos - position);\nvec3 specular = specularColor * pow(max(dot(normNormal, normalize(viewDir + lightDir)), 0.0), specularGlossiness);\nresColor += specular * color.g;\n#endif\n#ifdef CUBEMAP_REFLECTION\nvec3 I = normalize(cameraPos - position);\nvec3 reflectDir = reflect(I, normNormal);\nfloat sinT = sin(time);float cosT = cos(time);float newX = reflectDir.x * cosT - reflectDir.y * sinT;float newY =  reflectDir.x * sinT + reflectDir.y * cosT;reflectDir.x = newX;reflectDir.y = newY;reflectDir = reflectDir.xzy;reflectDir.y = -reflectDir.y;\nvec3 cubeColor = textureCube(cubemapSampler, reflectDir).rgb;cubeColor = cubeColor * cubeColor;resColor = mix(resColor, cubeColor * specularColor, alpha);\n#endif\n#ifdef GRASS\nfloat darkness = 0.02 / pow(textureColor.g, 25.);\nvec3 sun = normalize(normalize(light) * vec3(gl_FragCoord.x / scaleSunX - 1., gl_FragCoord.y / scaleSunY, 1.));\nfloat sunGrad = dot(normalVec, sun);\nfloat specularLevel = pow(sunGrad, darkness);\nresColor.rgb += specularLevel * specularcolor * sunlightLevel;\n#endif\nalpha = diffuseColor.a;\n#ifdef GRAYSCALE\nfloat lum = dot(resColor,  vec3(0.2125, 0.7154, 0.0721));resColor = vec3(lum);\n#endif\ngl_FragColor = vec4(resColor, alpha);}");
        this.timeLocation = GLES20.glGetUniformLocation(programId, "time");
        this.sunlightLevelLocation = GLES20.glGetUniformLocation(programId, "sunlightLevel");
        this.scaleSunXLocation = GLES20.glGetUniformLocation(programId, "scaleSunX");
        this.scaleSunYLocation = GLES20.glGetUniformLocation(programId, "scaleSunY");
    }

    @Override
    protected final void applyUniforms(CameraState camera, Material material) {
        if (this.timeLocation != -1) {
            // Wraps the clock into an angle from 0 up to 2·piApprox, which the CUBEMAP_REFLECTION
            // block uses to rotate the reflection vector about the z axis; the period is
            // 100000·piApprox time units.
            float time = GLLib.currentTime % (100000.0f * MathUtil.piApprox) / 50000.0f;

            GLES20.glUniform1f(this.timeLocation, time);
        }

        if (this.sunlightLevelLocation != -1) {
            // Dereferences the current city directly, so CityManager must have one whenever a
            // program using sunlightLevel draws.
            CityManager cm = CityManager.getInstance();
            float factor = cm.currentCity.getScaleFactor();
            GLES20.glUniform1f(this.sunlightLevelLocation, factor);
        }

        if (this.scaleSunXLocation != -1) {
            // The GRASS block divides fragment x by this value; on a 1280-wide screen the first
            // term is 200 before swipeMinDistance is subtracted.
            GLES20.glUniform1f(this.scaleSunXLocation, GLLib.getScreenWidth() * 200 / 1280 - GameConfig.swipeMinDistance);
        }

        if (this.scaleSunYLocation != -1) {
            // Fragment y is divided by this value in the GRASS block, so screen height minus
            // swipeMaxDistance must not be zero there.
            GLES20.glUniform1f(this.scaleSunYLocation, GLLib.getScreenHeight() - GameConfig.swipeMaxDistance);
        }
    }
}
