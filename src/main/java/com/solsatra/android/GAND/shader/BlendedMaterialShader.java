/*
 * Builds and drives the GL program that BlendShaderSetup compiles once and caches. The vertex
 * stage moves each vertex by the model matrix, scrolls its UVs by a time uniform and passes the
 * vertex color on. The fragment stage optionally lights the texture, then pulls the color toward a
 * fixed light gray by the vertex red channel. The time uniform's location is read once after
 * compilation and written on each applyUniforms call; the other uniforms are left to the base
 * class.
 */
package com.solsatra.android.GAND.shader;

import android.opengl.GLES20;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.CameraState;
import com.solsatra.gllib.camera.GLHandle;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.LitShaderProgram;

/**
 * BlendedMaterialShader - Shader for blended materials
 * 
 * Scrolls UVs over time and blends the result towards a light color
 * by the vertex color's red channel.
 */
public final class BlendedMaterialShader extends LitShaderProgram {
    /**
     * Location of the time uniform. GL returns -1 when the linked program has no such active
     * uniform, and writes to location -1 are ignored.
     */
    private int timeLocation;

    /**
     * Create blended material shader with color blend
     * Vertex: modelMatrix transform, time-based UV scrolling
     * Fragment: optional lighting, texture, blend towards a fixed color
     */
    public BlendedMaterialShader(String defines) {
        // The same defines string is prepended to both stages, so LIGHT and SPECIAL_DEVICE switch
        // code on each side. UVs shift by (time × vertex green, time): at time 0.5 and green 0.4
        // the sample point moves by (0.2, 0.5). Alpha is mix(texture alpha, 1, diffuse alpha), so
        // a diffuse alpha of 1 makes the surface opaque and 0 keeps the texture's own alpha.
        super(
            // Vertex shader
            defines + "#version 100\nuniform mat4 PVMatrix;uniform mat4 modelMatrix;uniform float time;" +
            "attribute vec4 vPosition;" +
            "attribute vec2 vUV;" +
            "attribute vec2 vUV1;" +
            "attribute vec4 vNormal;" +
            "attribute vec4 vColor;" +
            "varying vec3 position;varying vec2 uv;varying vec2 uv1;varying vec3 normal;" +
            "varying vec4 color;" +
            "void main(){" +
            "vec4 posWS = modelMatrix * vPosition;" +
            "normal = normalize(mat3(modelMatrix) * vNormal.xyz);\n" +
            "#ifdef SPECIAL_DEVICE\n" +
            "posWS.xyz += vec3(0.0, 0.0, 0.0001);\n" +
            "#endif\n" +
            "position = posWS.xyz;" +
            "uv = vUV - vec2(time * vColor.g, time);" +
            "uv1 = vUV1;" +
            "color = vColor;" +
            "gl_Position = PVMatrix * posWS;" +
            "}",
            // Fragment shader
            defines + "#version 100\nprecision highp float;uniform sampler2D diffuseSampler;uniform float time;" +
            "uniform vec3 lightPos;uniform vec4 diffuseColor;uniform vec3 ambientColor;uniform vec3 cameraPos;" +
            "varying vec3 position;varying vec2 uv;varying vec2 uv1;varying vec3 normal;" +
            "varying vec4 color;" +
            "const vec3 blendColor = vec3(1.2, 1.2, 1.2);" +
            "void main(void){\n" +
            "#ifdef LIGHT\n" +
            "vec3 resColor = ambientColor;" +
            "vec3 normNormal = normalize(normal);" +
            "float lightIntensity = clamp(dot(normNormal, normalize(lightPos)), 0.0, 1.0);" +
            "resColor += diffuseColor.rgb * lightIntensity;\n" +
            "#endif\n" +
            "vec4 textureColor = texture2D(diffuseSampler, uv);\n" +
            "#ifdef LIGHT\n" +
            "resColor *= textureColor.rgb;\n" +
            "#else\n" +
            "vec3 resColor = textureColor.rgb;\n" +
            "#endif\n" +
            "resColor = mix(resColor, blendColor, color.r);" +
            "float alpha = mix(textureColor.a, 1.0, diffuseColor.a);" +
            "gl_FragColor = vec4(resColor, alpha);" +
            "}");
        // Runs after the base constructor, which has already set programId for the linked program.
        this.timeLocation = GLES20.glGetUniformLocation(this.programId, "time");
    }

    /**
     * Apply time uniform for animation
     */
    @Override
    protected final void applyUniforms(CameraState cs, Material m) {
        // Time for UV scrolling
        float time = GLLib.gameTime % 600000 / 3000.0f;
        // gameTime wraps every 600000 units and is divided by 3000, so the value sent stays below
        // 200; for example, gameTime 601500 wraps to 1500 and gives 1500 / 3000 = 0.5.
        GLES20.glUniform1f(this.timeLocation, time);
    }

    /**
     * Draw with blended material
     */
    @Override
    public final void draw(GLHandle handle, float[] pvMatrix, float[] modelMatrix, Material m) {
        // Adds nothing to the base draw.
        super.draw(handle, pvMatrix, modelMatrix, m);
    }
}
