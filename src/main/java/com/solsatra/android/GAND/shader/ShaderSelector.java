/*
 * Selects the program for an ordinary lit material. getShader builds a LightingShader from
 * buildShaderDefines only while the dirty flag is set, stores it in a static cache keyed by flags
 * and shared by all instances, and clears the flag so later calls return the stored program.
 */
package com.solsatra.android.GAND.shader;

import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.Shader;
import com.solsatra.gllib.gl.shader.LitShaderProgram;

import java.util.HashMap;

public final class ShaderSelector extends Material {
    private static HashMap<Integer, LitShaderProgram> shaderCache = new HashMap<>();
    private LitShaderProgram currentShader;

    @Override
    public final Shader getShader() {
        if (this.dirty) {
            int flags = this.flags;
            this.currentShader = shaderCache.get(flags);
            if (this.currentShader == null) {
                this.currentShader = new LightingShader(buildShaderDefines());
                shaderCache.put(flags, this.currentShader);
            }
            this.dirty = false;
        }
        return this.currentShader;
    }

    @Override
    public final String buildShaderDefines() {
        String defines = "";

        if (GameConfig.showTooltips) {
            defines += "#define SPECIAL_DEVICE\n";
        }

        // Adds LIGHT whenever tutorial mode is off or forward lighting is off, the same test
        // ColorCorrectedShaderSelector uses.
        if ((GameConfig.tutorialEnabled && !DeviceProfile.forwardLightingEnabled) || !GameConfig.tutorialEnabled) {
            return super.buildShaderDefines() + "#define LIGHT\n" + defines;
        }

        return super.buildShaderDefines() + defines;
    }
}
