/*
 * Gives each material a NormalMatrixShader that it shares with every other LitMaterial holding the
 * same flags value; a shader is created only on a cache miss while the dirty flag is set.
 */
package com.solsatra.android.GAND.shader;

import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.Shader;
import com.solsatra.gllib.gl.shader.LitShaderProgram;

import java.util.HashMap;

public final class LitMaterial extends Material {
    private static HashMap<Integer, LitShaderProgram> shaderByFlags = new HashMap<>();
    private LitShaderProgram shader;

    @Override
    public final Shader getShader() {
        if (this.dirty) {
            int flags = this.flags;

            // The key is the flags value alone, so GameConfig.showTooltips is read only when a
            // flags value is first compiled.
            this.shader = shaderByFlags.get(flags);

            if (this.shader == null) {
                this.shader = new NormalMatrixShader(this.buildShaderDefines());
                shaderByFlags.put(flags, this.shader);
            }
            this.dirty = false;
        }
        return this.shader;
    }

    @Override
    public final String buildShaderDefines() {
        String specialDefines = "";
        if (GameConfig.showTooltips) {
            specialDefines = specialDefines + "#define SPECIAL_DEVICE\n";
        }
        return super.buildShaderDefines() + specialDefines;
    }
}
