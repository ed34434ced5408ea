/*
 * Renders animated water by sampling one texture twice at scrolling coordinates, multiplying the
 * two samples into a normal, and adding a sun highlight and a sky glint to the base colour. The
 * constructor compiles sources headed by the material's defines and caches five uniform locations.
 * applyUniforms refreshes time, sunlight, sun scaling and the optional colour-correction matrix on
 * each use. SEA selects a larger ripple pattern and a dimmer, sharper sky glint than the fallback
 * branch.
 */
package com.solsatra.android.GAND.shader;

import android.opengl.GLES20;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.CameraState;
import com.solsatra.gllib.camera.GLHandle;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.LitShaderProgram;

public final class SeaWaterShader extends LitShaderProgram {
    private int timeLocation;
    private int sunlightLevelLocation;
    private int scaleSunXLocation;
    private int scaleSunYLocation;
    private int colorCorrectionLocation;

    @Override
    public final void draw(GLHandle handle, float[] projectionMatrix, float[] viewMatrix, Material material) {
        super.draw(handle, projectionMatrix, viewMatrix, material);
    }

    @Override
    protected final void applyUniforms(CameraState cameraState, Material material) {
        // time runs from 0 to just under 10 and wraps every 1,000,000 units of gameTime, so
        // 1,234,567 gives 2.34567. The upload is unconditional, and GL ignores a location of -1.
        float time = (GLLib.gameTime % 1000000) / 100000.0F;
        GLES20.glUniform1f(this.timeLocation, time);

        // sunlightLevel scales only the specular highlight, and it takes the current city's scale
        // factor.
        if (this.sunlightLevelLocation >= 0) {
            CityManager manager = CityManager.getInstance();
            GLES20.glUniform1f(this.sunlightLevelLocation, manager.currentCity.getScaleFactor());
        }

        if (this.scaleSunXLocation != -1) {
            // scaleSunX is the pixel x at which the sun factor's x term, fragment x divided by
            // scaleSunX minus one, reaches zero. On a 1280-wide screen it is 200 minus
            // swipeMinDistance.
            GLES20.glUniform1f(this.scaleSunXLocation, GLLib.getScreenWidth() * 200 / 1280 - GameConfig.swipeMinDistance);
        }

        if (this.scaleSunYLocation != -1) {
            // scaleSunY divides fragment y, so the y term reaches 1 at that many pixels above the
            // bottom edge.
            GLES20.glUniform1f(this.scaleSunYLocation, GLLib.getScreenHeight() - GameConfig.swipeMaxDistance);
        }

        // The upload happens only when COLORCORRECTION declared the uniform. The matrix comes from
        // ColorCorrectedShaderSelector.colorMatrixValues, and the shader clamps the product into
        // [0,1].
        if (this.colorCorrectionLocation != -1) {
            GLES20.glUniformMatrix4fv(this.colorCorrectionLocation, 1, false, ColorCorrectedShaderSelector.colorMatrixValues, 0);
        }
    }

    public SeaWaterShader(String defines) {
        // Ripple coordinates come from object-space vPosition, so the pattern moves with the
        // model. fragPos2 scrolls 1.5 times as fast as fragPos1 and uses a finer position scale,
        // 0.0012 against 0.0007 under SEA. In the fragment stage the two samples multiply
        // component-wise before normalising, and the sun vector scales normalize(light) by a
        // screen-position factor. Specular is the sun dot product raised to the 60th power, times
        // 0.6, times sunlightLevel. Without DIFFUSE_TEXTURE the base colour is diffuseColor.
        super(defines + "#version 100\n" +
            "uniform mat4 PVMatrix;" +
            "uniform mat4 modelMatrix;" +
            "uniform float time;" +
            "attribute vec4 vPosition;" +
            "attribute vec2 vUV;" +
            "attribute vec4 vColor;" +
            "varying vec3 position;" +
            "varying vec2 uv;" +
            "varying vec2 fragPos1;varying vec2 fragPos2;" +
            "varying vec4 color;" +
            "void main(){" +
            "vec4 posWS = modelMatrix * vPosition;\n" +
            "#ifdef SPECIAL_DEVICE\nposWS.xyz += vec3(0.0, 0.0, 0.0001);\n#endif\n" +
            "position = posWS.xyz;" +
            "uv = vUV;" +
            "color = vColor;\n" +
            "#ifdef SEA\n" +
            "\tfragPos1 = vec2 (vPosition.y * .0007, -vPosition.x * .0005) + time;\n" +
            "\tfragPos2 = -vec2 (vPosition.y * .0012, vPosition.x * .0012) + 1.5 * time;\n" +
            "#else\n" +
            "\tfragPos1 = vec2 (vPosition.y * .0021, -vPosition.x * .0015) + time;\n" +
            "\tfragPos2 = -vec2 (vPosition.y * .0036, vPosition.x * .0036) + 1.5 * time;\n" +
            "#endif\n" +
            "gl_Position = PVMatrix * posWS;" +
            "}",
            defines + "#version 100\n" +
                "precision highp float;" +
                "uniform sampler2D diffuseSampler;" +
                "uniform sampler2D lightmapSampler;" +
                "uniform float sunlightLevel;\n" +
                "uniform float scaleSunX;uniform float scaleSunY;" +
                "uniform vec4 diffuseColor;" +
                "varying vec3 position;" +
                "varying vec2 uv;" +
                "varying vec4 color;" +
                "varying vec2 fragPos1;varying vec2 fragPos2;\n" +
                "#ifdef COLORCORRECTION\n" +
                "uniform mat4 colorCorrectionMatrix;\n" +
                "#endif\n" +
                "const float water_glossylight_fact\t= 60.;" +
                " const vec3 specularcolor   = vec3(.6, .6, .6);" +
                "const vec3 waveLight       = vec3(-.2, .5, 1.);" +
                "const vec3 light           = vec3(.68, .81, 1.2);" +
                "void main(){" +
                "vec4 texColor = diffuseColor;\n" +
                "#ifdef DIFFUSE_TEXTURE\n" +
                "texColor = texture2D(diffuseSampler, uv);\n" +
                "#endif\n" +
                "#ifdef VERTEX_COLOR\n" +
                "texColor.rgb *= color.rgb;\n" +
                "#endif\n" +
                "vec3 normal0 = texture2D(lightmapSampler, fragPos1).rgb;" +
                "vec3 normal1 = texture2D(lightmapSampler, fragPos2).rgb;" +
                "vec3 normwater = normalize(normal0*normal1);" +
                "vec3 sun = normalize(normalize(light) * vec3(gl_FragCoord.x/scaleSunX - 1., gl_FragCoord.y /scaleSunY, 1.));" +
                "float sunGrad = dot(normwater, sun);" +
                "\n#ifdef SEA\nfloat skyGrad = pow(dot(normwater, normalize(waveLight)), 45.) * .7;\n" +
                "#else\n" +
                "float skyGrad = pow(dot(normwater, normalize(waveLight)), 15.);\n" +
                "#endif\n" +
                "float specularLevel = pow(sunGrad, water_glossylight_fact);" +
                " texColor.rgb += specularLevel * specularcolor * sunlightLevel;" +
                "texColor.rgb += skyGrad;\n" +
                "vec3 resColor = texColor.rgb;\n" +
                "#ifdef GRAYSCALE\nfloat lum = dot(resColor,  vec3(0.2125, 0.7154, 0.0721));\n" +
                "resColor = vec3(lum);\n#endif\n" +
                "#ifdef COLORCORRECTION\n" +
                "gl_FragColor = clamp(colorCorrectionMatrix*vec4(resColor, diffuseColor.a), vec4(0), vec4(1));\n" +
                "#else\n" +
                "gl_FragColor = vec4(resColor, diffuseColor.a);\n" +
                "#endif\n" +
                "}");

        // All five lookups come after super so that programId names the linked program; an absent
        // or inactive uniform yields -1.
        this.timeLocation = GLES20.glGetUniformLocation(this.programId, "time");
        this.sunlightLevelLocation = GLES20.glGetUniformLocation(this.programId, "sunlightLevel");
        this.scaleSunXLocation = GLES20.glGetUniformLocation(this.programId, "scaleSunX");
        this.scaleSunYLocation = GLES20.glGetUniformLocation(this.programId, "scaleSunY");
        this.colorCorrectionLocation = GLES20.glGetUniformLocation(this.programId, "colorCorrectionMatrix");
    }
}
