/*
 * Lit program that ProgramCacheH compiles per flag set. Its vertex stage wobbles world x and y by
 * up to 20 and 25 units, scaled by vertex green, and scrolls U at a rate set by vertex red. Its
 * fragment stage is ShaderManager's stored source at index 6 with the defines prepended.
 */
package com.solsatra.android.GAND.shader;

import android.opengl.GLES20;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.CameraState;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.LitShaderProgram;
import com.solsatra.gllib.gl.shader.ShaderManager;

public final class WobbleShader extends LitShaderProgram {
    private int timeLocation;

    public WobbleShader(String defines) {
        // The y offset reads posWS.x after x has already moved, so these two lines depend on their
        // order; red 0.5 leaves U still.
        super("#version 100\nuniform mat4 PVMatrix;uniform mat4 modelMatrix;uniform float time;" +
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
            "color = vColor;" +
            "normal = normalize(mat3(modelMatrix) * vNormal.xyz);" +
            "posWS.x += 20. * sin(posWS.y + time * .5) * vColor.g;" +
            "posWS.y += 25. * cos(posWS.x - time * .5) * vColor.g;" +
            "position = posWS.xyz;" +
            "uv = vUV;" +
            "uv1 = vUV1;" +
            "uv.s += time * (vColor.r - .5) * 20.;" +
            "gl_Position = PVMatrix * posWS;" +
            "}", defines + ShaderManager.shaderSources[6]);
        this.timeLocation = GLES20.glGetUniformLocation(this.programId, "time");
    }

    @Override
    protected final void applyUniforms(CameraState cs, Material m) {
        // Wraps gameTime at 1000000 and divides by 10000, keeping time below 100.
        float time = GLLib.gameTime % 1000000 / 10000.0f;
        GLES20.glUniform1f(this.timeLocation, time);
    }
}
