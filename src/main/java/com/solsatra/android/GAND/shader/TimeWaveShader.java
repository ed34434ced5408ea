/*
 * Singleton wave program whose vertex stage lifts each vertex in z by 1.5·sin(3x + 30t) +
 * 1.5·cos(3y + 30t), at most 3 units either way. Its fragment stage is two of ShaderManager's
 * stored sources joined. The time is a static value that setTime stores and onDrawPrepare uploads,
 * so setTime must be called before a draw for a new value to show.
 */
package com.solsatra.android.GAND.shader;

import android.opengl.GLES20;

import com.solsatra.gllib.gl.shader.ShaderProgram;
import com.solsatra.gllib.gl.shader.ShaderManager;

public final class TimeWaveShader extends ShaderProgram {

    private int timeLocation;

    private static float currentTime = 0.0f;
    private static TimeWaveShader instance;

    private TimeWaveShader(String vertexSource, String fragmentSource) {
        super(vertexSource, fragmentSource);
        this.timeLocation = GLES20.glGetUniformLocation(this.programId, "time");
    }

    /**
     * Compiles the program on the first call only; later calls return the same instance.
     */
    public static TimeWaveShader getInstance() {
        if (instance == null) {
            instance = new TimeWaveShader("#version 100\n" +
                            "uniform mat4 projectionMatrix;" +
                            "uniform float time;" +
                            "attribute vec4 vPosition;" +
                            "attribute vec2 vUV;" +
                            "varying highp vec2 uv;" +
                            "void main(){" +
                            "\t\tvec4 pos = vPosition;" +
                            "\t\tpos.z += 1.5 * sin(pos.x * 3. + time * 30.) + 1.5 * cos(pos.y * 3. + time * 30.);" +
                            "\t\tgl_Position = projectionMatrix * pos;" +
                            "\t\tuv = vUV;" +
                            "}",
                    ShaderManager.shaderSources[11] + ShaderManager.shaderSources[8]);
        }
        return instance;
    }

    public static void setTime(float time) {
        currentTime = time;
    }

    @Override
    protected final void onDrawPrepare() {
        GLES20.glUniform1f(timeLocation, currentTime);
    }

    /**
     * Empty body, so nothing is released here.
     */
    @Override
    public final void release() {
        
    }
}
