/*
 * Tree program whose fragment stage only samples the texture. When TREE_SHAKE is compiled in, its
 * vertex stage sways vertices sideways in proportion to their height above a base height. Whether
 * TREE_SHAKE is defined is fixed when an instance is built, from GameConfig and DeviceProfile
 * flags. Before each draw, onDrawPrepare uploads the time, a wind strength taken from the city
 * view scale, and the public heightValue, so callers must set heightValue before drawing.
 */
package com.solsatra.android.GAND.shader;

import android.opengl.GLES20;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.gl.shader.ShaderProgram;

/**
 * TreeWindShader - wind-based vertex animation for trees
 *
 * Vertex shader applies wind sway when TREE_SHAKE is defined.
 * Fragment shader performs a simple texture lookup.
 */
public final class TreeWindShader extends ShaderProgram {

    private static TreeWindShader instance;

    /** Wind strength multiplier. */
    private float windScale = 1.0f;

    /** Current tree height used for sway offset. */
    public float heightValue = 0.0f;

    /**
     * Field initializers run after super() returns, so programId already names the compiled
     * program here.
     */
    private int timeLocation = GLES20.glGetUniformLocation(programId, "time");
    private int windStrengthLocation = GLES20.glGetUniformLocation(programId, "WIND_STRENGTH");
    private int heightLocation = GLES20.glGetUniformLocation(programId, "height");

    public TreeWindShader() {
        // The sway offset is dx = WIND_STRENGTH × (z − height) / 300. With strength 12 and a
        // vertex 300 above height, dx is 12, so at a wave peak x moves 12 and y moves 4, plus up
        // to ±2.4 more on x from the cosine term. Vertices below height sway the opposite way.
        super(
            // Vertex shader
            ("" +

        (GameConfig.tutorialEnabled && !DeviceProfile.heatHazeEnabled || !GameConfig.tutorialEnabled ? "#define TREE_SHAKE\n" : "") +
                "#version 100\n"
                    + "uniform mat4 projectionMatrix;"
                    + "uniform float time;"
                    + "uniform float height;"
                    + "uniform float WIND_STRENGTH;"
                    + "attribute vec4 vPosition;"
                    + "attribute vec2 vUV;"
                    + "varying vec2 uvTex;"
                    + "void main() {"
                    + "\tfloat dx = WIND_STRENGTH ;"
                    + "\tvec4 newPos = vPosition;\n"
                    + "#ifdef TREE_SHAKE\n"
                    + "\tfloat heightFactor = (vPosition.z - height) / 300.0;"
                    + "\tdx *= heightFactor;"
                    + "\tvec2 pos = vec2(vPosition.x, vPosition.y);"
                    + "\tfloat wave = sin(dot(vec2(1.0, 1.0), pos)/750.0  + 50.0 * time);"
                    + "\twave = clamp(wave, 0., 1.);"
                    + "\tnewPos.x += dx * wave;"
                    + "\tnewPos.y += dx/3.0 * wave;"
                    + "\tnewPos.x += (dx/5.0) * cos(vPosition.y + vPosition.z + 150.0*time);\n"
                    + "#endif\n"
                    + "\tuvTex = vUV;"
                    + "\tgl_Position = projectionMatrix * newPos;"
                    + "}"),
            // Fragment shader
            ("" +
                "#version 100\n"
                    + "precision highp float;"
                    + "uniform float time;"
                    + "uniform sampler2D textureSampler;"
                    + "varying vec2 uvTex;"
                    + "void main(void){"
                    + "\tvec4 texColor = texture2D(textureSampler, uvTex);"
                    + "\tgl_FragColor = texColor;"
                    + "}")
        );
    }

    public static TreeWindShader getInstance() {
        // A new instance, and so a new program, is built on every call while tutorialEnabled and
        // ambientBoostEnabled are both set; otherwise the first instance is reused.
        if (instance == null || GameConfig.tutorialEnabled && DeviceProfile.ambientBoostEnabled) {
            instance = new TreeWindShader();
        }
        return instance;
    }

    @Override
    public final void release() {
    }

    @Override
    protected final void onDrawPrepare() {
        // Scaled game time
        float t = GLLib.gameTime / 100000.0f;
        // Unlike the other time uniforms in this package, this value is not wrapped.
        GLES20.glUniform1f(timeLocation, t);

        // Wind strength varies inversely with the view scale
        float hwScale = CityManager.getInstance().cityView.getScale();
        // Wind strength is 12 divided by the view scale, so a scale of 2 gives 6; windScale stays
        // 1 in this class.
        float windStrength = 12.0f / hwScale;
        GLES20.glUniform1f(windStrengthLocation, windStrength * windScale);

        GLES20.glUniform1f(heightLocation, heightValue);
    }
}
