/*
 * Picks a LightmapCubemapShader for a material from a define string built from two material flags
 * and global game settings. Compiled programs are shared through a static cache keyed by that
 * string. A lookup happens only while the dirty flag is set, so settings read in
 * buildShaderDefines take effect on the next dirty pass.
 */
package com.solsatra.android.GAND.shader;

import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.Shader;

import java.util.HashMap;

public final class LightmapCubemapMaterial extends Material {
    private static HashMap<String, LightmapCubemapShader> shaderCache = new HashMap<>();

    private LightmapCubemapShader shader;

    @Override
    public final Shader getShader() {
        if (this.dirty) {
            String s = this.buildShaderDefines();

            this.shader = shaderCache.get(s);

            if (this.shader == null) {
                this.shader = new LightmapCubemapShader(s);
                LightmapCubemapMaterial.shaderCache.put(this.buildShaderDefines(), this.shader);
            }
            this.dirty = false;
        }
        return this.shader;
    }

    @Override
    public final String buildShaderDefines() {
        String defines = "";
        if (this.hasFlag(2)) {
            defines = defines + "#define VERTEX_COLOR\n";
        }

        if (this.hasFlag(32)) {
            defines = defines + "#define GRAYSCALE\n";
        }

        // LIGHT is left out only when tutorialEnabled and forwardLightingEnabled are both true;
        // CUBEMAP_REFLECTION below follows the same rule with normalSmoothingEnabled.
        if (!GameConfig.tutorialEnabled || !DeviceProfile.forwardLightingEnabled || !GameConfig.tutorialEnabled) {
            defines = defines + "#define LIGHT\n";
        }

        if (!GameConfig.tutorialEnabled || !DeviceProfile.normalSmoothingEnabled || !GameConfig.tutorialEnabled) {
            defines = defines + "#define CUBEMAP_REFLECTION\n";
        }

        if (GameConfig.showTooltips) {
            defines = defines + "#define SPECIAL_DEVICE\n";
        }

        return defines;
    }
}
