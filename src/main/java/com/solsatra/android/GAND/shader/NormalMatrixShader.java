/*
 * Draws a texture modulated by ambient plus clamped diffuse lighting, with normals transformed by
 * a matrix this class computes on the CPU. Each draw first fills the static normalMatrix from the
 * view matrix passed in, then hands off to the superclass. applyUniforms uploads that array when
 * the program has a normalMatrix uniform. Both scratch arrays are static, so every instance shares
 * them and they hold whatever the latest draw computed.
 */
package com.solsatra.android.GAND.shader;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.solsatra.gllib.camera.CameraState;
import com.solsatra.gllib.camera.GLHandle;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.gl.shader.LitShaderProgram;

public final class NormalMatrixShader extends LitShaderProgram {
    private static float[] normalMatrix;
    private static float[] inverseViewMatrix;

    private int normalMatrixLocation = -1;

    @Override
    protected final void applyUniforms(CameraState cameraState, Material material) {
        // -1 means the linked program exposes no active normalMatrix uniform, and in that case
        // nothing is uploaded.
        if (this.normalMatrixLocation != -1) {
            GLES20.glUniformMatrix4fv(this.normalMatrixLocation, 1, false, NormalMatrixShader.normalMatrix, 0);
        }
    }

    @Override
    public final void draw(GLHandle handle, float[] projectionMatrix, float[] viewMatrix, Material material) {
        // Normal matrix is the inverse transpose of the matrix
        Matrix.invertM(NormalMatrixShader.inverseViewMatrix, 0, viewMatrix, 0);
        // This must come before super.draw so that uniforms set during that draw see this view's
        // matrix rather than the one from the previous call.
        Matrix.transposeM(NormalMatrixShader.normalMatrix, 0, NormalMatrixShader.inverseViewMatrix, 0);
        super.draw(handle, projectionMatrix, viewMatrix, material);
    }

    static {
        normalMatrix = new float[16];
        inverseViewMatrix = new float[16];
    }

    public NormalMatrixShader(String defines) {
        // The vertex stage applies only the upper 3x3 of normalMatrix and leaves normalisation to
        // the fragment stage. Output alpha is diffuseColor.a times the vertex colour's red
        // channel, so 1.0 and 0.25 give 0.25; texture alpha is ignored.
        super(defines + "#version 100\n" +
            "uniform mat4 PVMatrix;" +
            "uniform mat4 modelMatrix;" +
            "uniform mat4 normalMatrix;" +
            "attribute vec4 vPosition;" +
            "attribute vec2 vUV;" +
            "attribute vec2 vUV1;" +
            "attribute vec4 vNormal;" +
            "attribute vec4 vColor;" +
            "varying vec3 position;" +
            "varying vec2 uv;" +
            "varying vec2 uv1;" +
            "varying vec3 normal;" +
            "varying vec4 color;" +
            "void main(){" +
            "vec4 posWS = modelMatrix * vPosition;" +
            "normal = mat3(normalMatrix) * vNormal.xyz;\n" +
            "#ifdef SPECIAL_DEVICE\nposWS.xyz += vec3(0.0, 0.0, 0.0001);\n#endif\n" +
            "position = posWS.xyz;" +
            "uv = vUV;" +
            "uv1 = vUV1;" +
            "color = vColor;" +
            "gl_Position = PVMatrix * posWS;" +
            "}",
            defines + "#version 100\n" +
                "precision highp float;" +
                "uniform sampler2D diffuseSampler;" +
                "uniform vec3 lightPos;" +
                "uniform vec4 diffuseColor;" +
                "uniform vec3 ambientColor;" +
                "varying vec3 position;" +
                "varying vec2 uv;" +
                "varying vec2 uv1;" +
                "varying vec3 normal;" +
                "varying vec4 color;" +
                "void main(void){" +
                "vec3 resColor = ambientColor;" +
                "vec3 normNormal = normalize(normal);" +
                "float lightIntensity = clamp(dot(normNormal, normalize(lightPos)), 0.0, 1.0);" +
                "resColor += diffuseColor.rgb * lightIntensity;" +
                "float alpha = diffuseColor.a;" +
                "vec4 textureColor = texture2D(diffuseSampler, uv);" +
                "resColor *= textureColor.rgb;" +
                "alpha *= color.r;" +
                "gl_FragColor = vec4(resColor, alpha);" +
                "}");

        this.normalMatrixLocation = GLES20.glGetUniformLocation(this.programId, "normalMatrix");
    }
}
