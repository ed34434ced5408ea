package com.solsatra.android.GAND.shader;

import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.Shader;
import com.solsatra.gllib.gl.shader.LitShaderProgram;

import java.util.HashMap;

/**
 * ProgramCacheH - Material that caches compiled WobbleShader programs
 * 
 * Programs are cached by material flags to avoid recompilation overhead.
 */
public final class ProgramCacheH extends Material {
    /**
     * Static and keyed only by flags, so every instance with the same flags shares one program,
     * built with the defines of the first to ask.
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
                cachedProgram = new WobbleShader(buildShaderDefines());
                programCache.put(Integer.valueOf(flags), cachedProgram);
            }
            
            // Cleared only after cachedProgram is set, so later calls skip the lookup until dirty
            // is set again.
            dirty = false;
        }
        
        return cachedProgram;
    }
}
