/*
 * Lit program that WaveShaderParams builds once and shares. It moves each vertex along its world
 * normal by sin(time × speed / 16000 + x + y + z) × amplitude × vertex red. The defines reach only
 * the fragment stage, which is ShaderManager's stored source at index 6. applyUniforms reads speed
 * and amplitude from the material, so the material passed in must be a WaveShaderParams.
 */
package com.solsatra.android.GAND.shader;

import android.opengl.GLES20;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.CameraState;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.LitShaderProgram;
import com.solsatra.gllib.gl.shader.ShaderManager;

public final class WaveShader extends LitShaderProgram {
    private int speedLocation;
    private int amplitudeLocation;
    private int timeLocation;
    
    public WaveShader(String defines) {
        // Vertex red scales the offset: red 0 pins a vertex and red 1 gives the full amplitude.
        // With the default speed 40 and amplitude 6, the phase advances by time / 400 and the
        // offset stays within ±6.
        super(
            "#version 100\n" +
            "uniform mat4 PVMatrix;" +
            "uniform mat4 modelMatrix;" +
            "uniform float time;" +
            "uniform float speed;" +
            "uniform float amplitude;" +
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
            "float sumCoord = vPosition.x + vPosition.y + vPosition.z;" +
            "float t = time * speed / 16000.0;" +
            "float sinValue = sin(t + sumCoord);" +
            "float offset = sinValue * amplitude * vColor.r;" +
            "normal = normalize(mat3(modelMatrix) * vNormal.xyz);" +
            "posWS.xyz += normal * offset;" +
                    "position = posWS.xyz;" +
            "uv = vUV;" +
            "uv1 = vUV1;" +
            "gl_Position = PVMatrix * posWS;" +
            "}",
            defines + ShaderManager.shaderSources[6]
        );
        
        this.speedLocation = GLES20.glGetUniformLocation(this.programId, "speed");
        this.amplitudeLocation = GLES20.glGetUniformLocation(this.programId, "amplitude");
        this.timeLocation = GLES20.glGetUniformLocation(this.programId, "time");
    }
    
    @Override
    protected final void applyUniforms(CameraState cs, Material m) {
        GLES20.glUniform1f(this.timeLocation, GLLib.gameTime % 100000);
        
        // A material of any other type throws ClassCastException at this cast.
        GLES20.glUniform1f(this.speedLocation, ((WaveShaderParams) m).speed);
        GLES20.glUniform1f(this.amplitudeLocation, ((WaveShaderParams) m).amplitude);
    }
}
