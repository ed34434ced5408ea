package com.solsatra.android.GAND.shader;

import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.Shader;

import java.util.HashMap;

/**
 * ProgramCacheL - Material that caches compiled SunShader programs
 *
 * Programs are cached by material flags to avoid recompilation overhead.
 */
public final class ProgramCacheL extends Material {

    /**
     * Keyed only by flags, though the defines also depend on device model, showTooltips,
     * tutorialEnabled and forwardLightingEnabled; the first program built for a flag value is
     * kept.
     */
    private static HashMap<Integer, SunShader> programCache = new HashMap<>();
    private SunShader cachedProgram;

    @Override
    public final Shader getShader() {
        // Only look up again if flags changed
        if (dirty) {
            int flags = this.flags;
            cachedProgram = programCache.get(Integer.valueOf(flags));

            if (cachedProgram == null) {
                // Compile a program for this flag set
                cachedProgram = new SunShader(buildShaderDefines());
                programCache.put(Integer.valueOf(flags), cachedProgram);
            }

            dirty = false;
        }

        return cachedProgram;
    }

    /**
     * Build shader defines for this material
     * Adds GRASS, LIGHT and SPECIAL_DEVICE defines as configured;
     * one device model gets no GRASS or LIGHT define
     * @return shader defines string
     */
    @Override
    public final String buildShaderDefines() {
        String specialDefine = "";
        if (GameConfig.showTooltips) {
            specialDefine = "#define SPECIAL_DEVICE\n";
        }

        // A missing property skips the device check; on the listed model neither GRASS nor LIGHT
        // is added.
        String deviceId = GLLib.getSystemProperty("microedition.device");
        if (deviceId != null && deviceId.indexOf("SM-J100H") >= 0) {
            return super.buildShaderDefines() + specialDefine;
        }
        // LIGHT is added unless tutorialEnabled and forwardLightingEnabled are both set;
        // SPECIAL_DEVICE always comes last.
        if ((GameConfig.tutorialEnabled && !DeviceProfile.forwardLightingEnabled) || !GameConfig.tutorialEnabled) {
            // No forward lighting: GRASS + LIGHT
            return super.buildShaderDefines() + "#define GRASS\n#define LIGHT\n" + specialDefine;
        } else {
            // Forward lighting: GRASS only
            return super.buildShaderDefines() + "#define GRASS\n" + specialDefine;
        }
    }

}
