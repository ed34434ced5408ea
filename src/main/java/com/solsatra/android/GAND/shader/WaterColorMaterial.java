/*
 * Supplies every water-colour material with one WaterBlendShader, compiled from the define string
 * in force at the first getShader call and kept in a static field, so later flag or setting
 * changes do not recompile it. Each construction refreshes the static colour-correction state that
 * both the defines and WaterBlendShader read. Each construction may also assign a lightmap
 * texture.
 */
package com.solsatra.android.GAND.shader;

import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.Matrix4;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.Shader;
import com.solsatra.gllib.gl.shader.LitShaderProgram;

public final class WaterColorMaterial extends Material {
    private static LitShaderProgram shader;
    private static Matrix4 colorCorrection;
    private static boolean hasColorCorrection = false;
    public static float[] colorCorrectionMatrix;

    @Override
    public final Shader getShader() {
        if (WaterColorMaterial.shader == null) {
            WaterColorMaterial.shader = new WaterBlendShader(buildShaderDefines());
        }
        return WaterColorMaterial.shader;
    }

    @Override
    public final String buildShaderDefines() {
        String defines = "";
        if (WaterColorMaterial.hasColorCorrection) {
            defines = "#define COLORCORRECTION\n";
        }
        String specialDefines = "";
        if (GameConfig.showTooltips) {
            specialDefines = specialDefines + "#define SPECIAL_DEVICE\n";
        }

        // This has the same outcome as the constructor's test: LIGHT is omitted only when
        // tutorialEnabled and forwardLightingEnabled are both true.
        if (GameConfig.tutorialEnabled && !DeviceProfile.forwardLightingEnabled || !GameConfig.tutorialEnabled) {
            return super.buildShaderDefines() + "#define LIGHT\n" + defines + specialDefines;
        } else {
            return super.buildShaderDefines() + defines + specialDefines;
        }
    }

    public WaterColorMaterial() {

        // The lightmap texture is set under the same condition that adds LIGHT, the only case in
        // which WaterBlendShader samples lightmapSampler.
        if (!GameConfig.tutorialEnabled || !DeviceProfile.forwardLightingEnabled || !GameConfig.tutorialEnabled) {
            this.setLightmap(SpriteLoader.getSprite(3).getTexture(0, 0));
        }

        WaterColorMaterial.colorCorrection = GLLib.getColorCorrectionMatrix();
        WaterColorMaterial.colorCorrectionMatrix = new float[16];
        if (WaterColorMaterial.colorCorrection != null) {
            WaterColorMaterial.hasColorCorrection = true;
            // Flatten the 4x4 matrix for glUniformMatrix4fv
            int k = 0;
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {

                    // This is a row-major copy: values[i][j] goes to index 4·i+j, so [2][1] goes
                    // to 9. Because WaterBlendShader passes it with transpose false, GL reads each
                    // stored row as a matrix column.
                    WaterColorMaterial.colorCorrectionMatrix[k] = WaterColorMaterial.colorCorrection.values[i][j];
                    k++;
                }

            }

        } else {
            WaterColorMaterial.hasColorCorrection = false;
        }
    }
}
