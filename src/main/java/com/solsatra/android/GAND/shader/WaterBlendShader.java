/*
 * Renders transparent water whose colour and opacity come from vertex colours, with animated
 * glints added when LIGHT is defined. Two copies of one texture scroll along the per-vertex
 * direction in vNormal.xy, half a cycle apart. applyUniforms cross-fades between them with a
 * triangle-wave blend, so each layer resets while it is fully faded out. The constructor caches
 * uniform locations once compilation in super has produced programId.
 */
package com.solsatra.android.GAND.shader;

import android.opengl.GLES20;

import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.CameraState;
import com.solsatra.gllib.camera.GLHandle;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.LitShaderProgram;

public final class WaterBlendShader extends LitShaderProgram {
    private int timeLocation;
    private int blendLocation;
    private int scaleSunXLocation;
    private int scaleSunYLocation;
    private int colorCorrectionLocation;

    @Override
    public final void draw(GLHandle handle, float[] projectionMatrix, float[] viewMatrix, Material material) {
        super.draw(handle, projectionMatrix, viewMatrix, material);
    }

    @Override
    protected final void applyUniforms(CameraState cameraState, Material material) {
        // time cycles through [0,1) every 4000 units of gameTime, so 5000 gives 0.25.
        float time = (GLLib.gameTime % 4000.0F) / 4000.0F;
        // Triangle wave: 0 at 0, 1 at 2000, 0 at 4000, 1 at 6000. The first
        // layer jumps when time wraps, where blend is 0 and only the second layer shows. The
        // second layer jumps at time 0.5, where blend is 1. Keep both periods and phases together.
        float blend = Math.abs((0.5f - (( GLLib.gameTime + 2000.0f) % 4000.0f) / 4000.0f) * 2.0f);
        // Both uploads run even when a location is -1, which GL ignores; without LIGHT, neither
        // the vertex nor the fragment stage reads time or blend.
        GLES20.glUniform1f(this.timeLocation, time);
        GLES20.glUniform1f(this.blendLocation, blend);

        if (this.scaleSunXLocation != -1) {
            GLES20.glUniform1f(this.scaleSunXLocation, GLLib.getScreenWidth() * 200 / 1280 - GameConfig.swipeMinDistance);
        }

        if (this.scaleSunYLocation != -1) {
            GLES20.glUniform1f(this.scaleSunYLocation, GLLib.getScreenHeight() - GameConfig.swipeMaxDistance);
        }

        if (this.colorCorrectionLocation != -1) {
            // The location is valid only when COLORCORRECTION was defined, and WaterColorMaterial
            // defines it only after allocating and filling this public array.
            GLES20.glUniformMatrix4fv(this.colorCorrectionLocation, 1, false, WaterColorMaterial.colorCorrectionMatrix, 0);
        }
    }

    public WaterBlendShader(String defines) {
        // Under LIGHT, vNormal.xy is a flow direction rather than a lighting normal. fragPos1
        // moves by -0.2·time·vNormal.xy, and fragPos2 uses fract(time+0.5), so it resets half a
        // cycle later. The fragment colour starts as the vertex colour's green and blue with zero
        // red, and alpha is one minus its red, so red 0.3 gives alpha 0.7. Under LIGHT the two
        // samples are mixed by blend, giving normal0 at blend 1. A specular term (60th power,
        // times 0.6) and a 35th-power sky glint are then added, with no sunlight scale.
        super(defines + "#version 100\n" +
            "uniform mat4 PVMatrix;" +
            "uniform mat4 modelMatrix;" +
            "uniform float time;" +
            "attribute vec4 vPosition;" +
            "attribute vec2 vUV;" +
            "attribute vec2 vUV1;" +
            "attribute vec4 vNormal;" +
            "attribute vec4 vColor;" +
            "varying vec3 position;" +
            "varying vec2 uv;" +
            "varying vec2 fragPos1;varying vec2 fragPos2;" +
            "varying vec4 color;" +
            "void main(){" +
            "vec4 posWS = modelMatrix * vPosition;\n" +
            "#ifdef SPECIAL_DEVICE\nposWS.xyz += vec3(0.0, 0.0, 0.0001);\n#endif\n" +
            "position = posWS.xyz;" +
            "vec3 normal = normalize(mat3(modelMatrix) * vNormal.xyz);" +
            "uv = vUV;" +
            "color = vColor;\n" +
            "#ifdef LIGHT\n" +
            "fragPos1 = vPosition.xy * .0007 - .2 * time * vNormal.xy;" +
            "fragPos2 = vPosition.xy * .0007 - .2 * fract((time + .5)) * vNormal.xy;\n" +
            "#endif\n" +
            "gl_Position = PVMatrix * posWS;" +
            "}",
            defines + "#version 100\n" +
                "precision highp float;" +
                "uniform sampler2D diffuseSampler;" +
                "uniform sampler2D lightmapSampler;" +
                "uniform vec4 diffuseColor;" +
                "uniform float blend;" +
                "varying vec3 position;" +
                "varying vec2 uv;" +
                "varying vec4 color;" +
                "varying vec2 fragPos1;" +
                "varying vec2 fragPos2;" +
                "uniform float scaleSunX;uniform float scaleSunY;\n" +
                "#ifdef COLORCORRECTION\n" +
                "uniform mat4 colorCorrectionMatrix;\n" +
                "#endif\n" +
                "const float water_glossylight_fact\t= 60.;" +
                " const vec3 specularcolor   = vec3(.6, .6, .6);" +
                "const vec3 waveLight       = vec3(-.2, .5, 1.);" +
                "const vec3 light           = vec3(.68, .81, 1.2);" +
                "void main(){" +
                "vec3 texColor = vec3(0.0, color.g, color.b);\n" +
                "#ifdef LIGHT\n" +
                "vec3 normal0 = texture2D (lightmapSampler, fragPos1).rgb;" +
                "vec3 normal1 = texture2D (lightmapSampler, fragPos2).rgb;" +
                "vec3 normwater = normalize (mix (normal1, normal0, blend));" +
                "vec3 sun = normalize (normalize(light) * vec3(gl_FragCoord.x/scaleSunX - 1., gl_FragCoord.y /scaleSunY, 1.));" +
                "float sunGrad = dot(normwater, sun);" +
                " float skyGrad = pow(dot(normwater, normalize(waveLight)), 35.);" +
                "float specularLevel = pow(sunGrad, water_glossylight_fact);" +
                " texColor += specularLevel * specularcolor;" +
                "texColor += skyGrad;\n" +
                "#endif\n" +
                "#ifdef COLORCORRECTION\n" +
                "gl_FragColor = clamp(colorCorrectionMatrix*vec4(texColor, 1. - color.r), vec4(0), vec4(1));\n" +
                "#else\n" +
                "gl_FragColor = vec4(texColor, 1. - color.r);\n" +
                "#endif\n" +
                "}");

        // These lookups must come after super, because the superclass constructor sets programId;
        // a uniform dropped by the defines gives -1.
        this.timeLocation = GLES20.glGetUniformLocation(this.programId, "time");
        this.blendLocation = GLES20.glGetUniformLocation(this.programId, "blend");
        this.scaleSunXLocation = GLES20.glGetUniformLocation(this.programId, "scaleSunX");
        this.scaleSunYLocation = GLES20.glGetUniformLocation(this.programId, "scaleSunY");
        this.colorCorrectionLocation = GLES20.glGetUniformLocation(this.programId, "colorCorrectionMatrix");
    }
}
