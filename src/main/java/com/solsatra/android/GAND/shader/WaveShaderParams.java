package com.solsatra.android.GAND.shader;

import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.Shader;

/**
 * WaveShaderParams - Shader parameters for wave effect
 * Contains speed and amplitude controls for vertex wave animation
 *
 */
public final class WaveShaderParams extends Material {

    /**
     * Shared by all instances and compiled with the defines of the first to call getShader.
     */
    private static WaveShader waveShader;

    /**
     * Read by WaveShader through a cast; 40 makes the phase advance by time / 400.
     */
    float speed = 40f;
    float amplitude = 6f;

    @Override
    public final Shader getShader() {
        if (waveShader == null) {
            waveShader = new WaveShader(buildShaderDefines());
        }
        return waveShader;
    }
}
