package com.solsatra.android.GAND.shader;

import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.Shader;
import com.solsatra.gllib.gl.shader.LitShaderProgram;

/**
 * BlendShaderSetup - Blended material with optional lightmap
 * 
 * Lightmap and LIGHT define are only used when forward lighting is not in use.
 */
public final class BlendShaderSetup extends Material {
    
    public BlendShaderSetup() {
        // Lightmap only when forward lighting is not in use
        if ((GameConfig.tutorialEnabled && !DeviceProfile.forwardLightingEnabled) || !GameConfig.tutorialEnabled) {
            setLightmap(SpriteLoader.getSprite(3).getTexture(0, 0));
        }
    }

    /**
     * One program for all instances regardless of flags, built from the defines of the first
     * instance to call getShader.
     */
    private static LitShaderProgram cachedProgram;

    /**
     * Get BlendedMaterialShader
     */
    @Override
    public final Shader getShader() {
        if (cachedProgram == null) {
            cachedProgram = new BlendedMaterialShader(buildShaderDefines());
        }
        return cachedProgram;
    }

    /**
     * Build defines - add LIGHT define when forward lighting is not in use
     */
    @Override
    public final String buildShaderDefines() {
        String defines = super.buildShaderDefines();
        String specialDefine = "";
        if (GameConfig.showTooltips) {
            // SPECIAL_DEVICE lifts vertices by 0.0001 in world z in the vertex stage.
            specialDefine = "#define SPECIAL_DEVICE\n";
        }
        
        // Add LIGHT define when forward lighting is not in use
        if ((GameConfig.tutorialEnabled && !DeviceProfile.forwardLightingEnabled) || !GameConfig.tutorialEnabled) {
            defines += "#define LIGHT\n" + specialDefine;
        } else {
            defines += specialDefine;
        }
        
        return defines;
    }
}
