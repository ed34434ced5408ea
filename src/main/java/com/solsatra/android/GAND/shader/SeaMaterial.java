/*
 * Configures sea materials. Each construction assigns the first texture of sprite 3 as the
 * lightmap and refreshes the static colour-correction state from GLLib. Shaders are shared per
 * flags value. The define string always carries SEA, and it carries COLORCORRECTION whenever the
 * most recently constructed SeaMaterial found a correction matrix.
 */
package com.solsatra.android.GAND.shader;

import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.Matrix4;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.Shader;
import com.solsatra.gllib.gl.shader.LitShaderProgram;

import java.util.HashMap;

public final class SeaMaterial extends Material {
    private static Matrix4 colorCorrection;
    private static float[] colorCorrectionMatrix;
    private static HashMap<Integer, LitShaderProgram> shaderByFlags = new HashMap<>();
    private static boolean hasColorCorrection = false;

    private LitShaderProgram shader;

    @Override
    public final Shader getShader() {
        if (this.dirty) {
            int flags = this.flags;
            // The key omits hasColorCorrection and showTooltips, so those are captured only when a
            // flags value is first compiled.
            this.shader = shaderByFlags.get(flags);
            if (this.shader == null) {
                this.shader = new SeaWaterShader(this.buildShaderDefines());
                shaderByFlags.put(flags, this.shader);
            }
            this.dirty = false;
        }
        return this.shader;
    }

    @Override
    public final String buildShaderDefines() {
        String defines = "";
        if (hasColorCorrection) {
            defines = defines + "#define COLORCORRECTION\n";
        }

        String specialDefines = "";
        if (GameConfig.showTooltips) {
            specialDefines = specialDefines + "#define SPECIAL_DEVICE\n";
        }

        return super.buildShaderDefines() + "#define SEA\n" + defines + specialDefines;
    }

    public SeaMaterial() {
        this.setLightmap(SpriteLoader.getSprite(3).getTexture(0, 0));
        SeaMaterial.colorCorrection = GLLib.getColorCorrectionMatrix();

        SeaMaterial.colorCorrectionMatrix = new float[16];
        if (SeaMaterial.colorCorrection != null) {
            SeaMaterial.hasColorCorrection = true;
            // Flatten the 4x4 matrix for glUniformMatrix4fv
            int k = 0;
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    // Row i, column j lands at index 4·i+j, so values[1][2] goes to 6 and the
                    // array holds the matrix row by row.
                    SeaMaterial.colorCorrectionMatrix[k] = SeaMaterial.colorCorrection.values[i][j];
                    k++;
                }

            }

        } else {
            SeaMaterial.hasColorCorrection = false;
        }
    }
}
