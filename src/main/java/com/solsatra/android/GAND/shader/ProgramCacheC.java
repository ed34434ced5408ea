package com.solsatra.android.GAND.shader;

import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.Shader;
import com.solsatra.gllib.gl.shader.LitShaderProgram;

import java.util.HashMap;

/**
 * ProgramCacheC - Material that caches compiled VertexColorShader programs
 * 
 * Programs are cached by material flags to avoid recompilation overhead.
 */
public final class ProgramCacheC extends Material {
    /**
     * Keyed only by flags, but the defines also depend on showTooltips, tutorialEnabled and
     * forwardLightingEnabled; a program built before those change is still returned for the same
     * flags.
     */
    private static HashMap<Integer, LitShaderProgram> programCache = new HashMap<>();
    private LitShaderProgram cachedProgram;

    @Override
    public final Shader getShader() {
        // Only look up again if flags changed
        if (dirty) {
            int flags = this.flags;
            cachedProgram = programCache.get(Integer.valueOf(flags));
            
            if (cachedProgram == null) {
                // Compile a program for this flag set
                cachedProgram = new VertexColorShader(buildShaderDefines());
                programCache.put(Integer.valueOf(flags), cachedProgram);
            }
            
            // Cleared only after cachedProgram is set, so later calls skip the lookup until dirty
            // is set again.
            dirty = false;
        }
        
        return cachedProgram;
    }

    /**
     * Build shader defines for this material
     * Adds LIGHT and SPECIAL_DEVICE defines as configured
     * @return shader defines string
     */
    @Override
    public final String buildShaderDefines() {
        String specialDefine = "";
        if (GameConfig.showTooltips) {
            specialDefine = "#define SPECIAL_DEVICE\n";
        }
        
        // Add LIGHT define when forward lighting is not in use
        if ((GameConfig.tutorialEnabled && !DeviceProfile.forwardLightingEnabled) || !GameConfig.tutorialEnabled) {
            // LIGHT is added unless tutorialEnabled and forwardLightingEnabled are both set;
            // SPECIAL_DEVICE always comes last.
            return super.buildShaderDefines() + "#define LIGHT\n" + specialDefine;
        } else {
            return super.buildShaderDefines() + specialDefine;
        }
    }
}
