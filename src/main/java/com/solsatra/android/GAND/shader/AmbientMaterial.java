/*
 * Hands every AmbientMaterial the same AmbientShader, built from its fixed sources on the first
 * getShader call and kept in a static field from then on.
 */
package com.solsatra.android.GAND.shader;

import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.Shader;
import com.solsatra.gllib.gl.shader.LitShaderProgram;

public final class AmbientMaterial extends Material {
    private static LitShaderProgram shader;

    @Override
    public final Shader getShader() {
        if (shader == null) {
            buildShaderDefines();
            shader = new AmbientShader();
        }
        return shader;
    }
}
