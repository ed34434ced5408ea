/*
 * Chooses and caches the shader program for a material whose shading can include color correction.
 * The constructor may assign a lightmap, and it copies the global color matrix into shared static
 * state. buildShaderDefines turns that state plus game settings into preprocessor lines. getShader
 * builds a SeaWaterShader from those lines only while the material's dirty flag is set, and it
 * reuses one program per flags value across all instances.
 */
package com.solsatra.android.GAND.shader;

import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.Shader;
import com.solsatra.gllib.gl.shader.LitShaderProgram;
import com.solsatra.gllib.math.Matrix4;

import java.util.HashMap;

public final class ColorCorrectedShaderSelector extends Material {
    /**
     * Filled row by row from GLLib's color matrix, so entry row*4+col holds values[row][col];
     * every construction replaces the array.
     */
    public static float[] colorMatrixValues;
    /**
     * Keyed only by flags, so a program built under one state of hasColorMatrix or the GameConfig
     * switches is still returned after they change.
     */
    private static HashMap<Integer, LitShaderProgram> shaderCache = new HashMap<>();
    private static Matrix4 colorMatrixSource;
    private static boolean hasColorMatrix = false;
    private LitShaderProgram currentShader;

    public ColorCorrectedShaderSelector() {
        // Equivalent to !tutorialEnabled || !forwardLightingEnabled; the same test decides whether
        // buildShaderDefines adds LIGHT.
        if ((GameConfig.tutorialEnabled && !DeviceProfile.forwardLightingEnabled) || !GameConfig.tutorialEnabled) {
            setLightmap(SpriteLoader.getSprite(3).getTexture(0, 0));
        }

        colorMatrixSource = GLLib.getColorMatrix();
        colorMatrixValues = new float[16];

        if (colorMatrixSource != null) {
            hasColorMatrix = true;
            for (int i = 0, row = 0; row < 4; row++) {
                for (int col = 0; col < 4; col++) {
                    colorMatrixValues[i++] = colorMatrixSource.values[row][col];
                }
            }
        } else {
            hasColorMatrix = false;
        }
    }

    @Override
    public final Shader getShader() {
        if (this.dirty) {
            int flags = this.flags;
            this.currentShader = shaderCache.get(flags);
            if (this.currentShader == null) {
                this.currentShader = new SeaWaterShader(buildShaderDefines());
                shaderCache.put(flags, this.currentShader);
            }
            this.dirty = false;
        }
        return this.currentShader;
    }

    @Override
    public final String buildShaderDefines() {
        String defines = "";

        if (hasColorMatrix) {
            defines += "#define COLORCORRECTION\n";
        }

        String specialDefines = "";
        if (GameConfig.showTooltips) {
            specialDefines += "#define SPECIAL_DEVICE\n";
        }

        if ((GameConfig.tutorialEnabled && !DeviceProfile.forwardLightingEnabled) || !GameConfig.tutorialEnabled) {
            return super.buildShaderDefines() + "#define LIGHT\n" + defines + specialDefines;
        }

        return super.buildShaderDefines() + defines + specialDefines;
    }
}
