package com.solsatra.gllib.camera;

import android.opengl.Matrix;

import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;

// Mutable transform op for vertex coordinate manipulation
public final class VertexTransform {
    /**
     * Static scratch shared by every instance, so apply calls must not overlap across threads.
     */
    private static Vector3 normalTemp = new Vector3();
    private static float[] inVector = new float[4];
    private static float[] outVector = new float[4];
    /**
     * 0 translate, 1-3 rotate about X/Y/Z, 4 scale, 5 offset then mapPointToQuad, 6 4x4 matrix.
     */
    int mode;
    float[] params = new float[16];
    static float[] scratchMatrix = new float[16];

    /**
     * Configure this transform object as a translation
     */
    public final void setTranslation(float x, float y, float z) {
        mode = 0;
        params[0] = x;
        params[1] = y;
        params[2] = z;
    }

    /**
     * Apply the stored transform to the vertex at v[offset], v[offset + 1], v[offset + 2];
     * when applyRotationOnly is set the vertex is treated as a direction and normalized
     */
    public final void apply(float[] v, int offset, boolean applyRotationOnly) {
        switch (mode) {
            case 0: // translate
                // Directions are not translated.
                if (!applyRotationOnly) {
                    v[offset] += params[0];
                    v[offset + 1] += params[1];
                    v[offset + 2] += params[2];
                }
                break;

            case 1: { // rotate around X
                float z = v[offset + 2];
                float y = v[offset + 1];
                float cos = params[0];
                float sin = params[1];
                // params hold cos and sin: at 90 degrees, y = 1, z = 0 becomes y = 0, z = -1.
                v[offset + 2] = z * cos - y * sin;
                v[offset + 1] = z * sin + y * cos;
                break;
            }

            case 2: { // rotate around Y
                float x = v[offset];
                float z = v[offset + 2];
                float cos = params[0];
                float sin = params[1];
                v[offset] = x * cos - z * sin;
                v[offset + 2] = x * sin + z * cos;
                break;
            }

            case 3: { // rotate around Z
                float x = v[offset];
                float y = v[offset + 1];
                float cos = params[0];
                float sin = params[1];
                v[offset] = x * cos - y * sin;
                v[offset + 1] = x * sin + y * cos;
                break;
            }

            // Only X and Y are scaled; Z is left unchanged.
            case 4: // scale
                v[offset] *= params[0];
                v[offset + 1] *= params[1];
                break;

            case 5: // translate, then correct
                v[offset] -= params[0];
                v[offset + 1] -= params[1];
                // Layout: 0-1 subtracted offset, 4-11 and 2-3 passed to mapPointToQuad.
                BatchRenderer.mapPointToQuad(v, offset,
                    params[4], params[5], params[6], params[7],
                    params[8], params[9], params[10], params[11],
                    params[2], params[3]);
                break;

            case 6: // full matrix
                inVector[0] = v[offset];
                inVector[1] = v[offset + 1];
                inVector[2] = v[offset + 2];
                inVector[3] = applyRotationOnly ? 0.0f : 1.0f; // direction vectors ignore translation
                Matrix.multiplyMV(outVector, 0, params, 0, inVector, 0);
                v[offset] = outVector[0];
                v[offset + 1] = outVector[1];
                v[offset + 2] = outVector[2];
                break;

            default:
                break;
        }

        // Runs after every mode, so a direction is renormalized even in translate mode, where it
        // is unchanged.
        if (applyRotationOnly) {
            // Normalize direction vector
            normalTemp.set(v[offset], v[offset + 1], v[offset + 2]);
            normalTemp.normalize();
            v[offset] = normalTemp.values[0];
            v[offset + 1] = normalTemp.values[1];
            v[offset + 2] = normalTemp.values[2];
        }
    }

    /**
     * Standard rotation setup
     * @param angleDegrees rotation angle in degrees
     * @param axis 1=X, 2=Y, 3=Z
     */
    public final void setRotation(float angleDegrees, int axis) {
        // axis must be 1-3; any other value makes apply treat cos/sin as another mode's
        // parameters.
        mode = axis;
        // 90 degrees gives piApprox / 2, so cos is about 0 and sin about 1; params[2] keeps
        // degrees and is not read by modes 1-3.
        float angleRad = MathUtil.piApprox * angleDegrees / 180.0f;
        params[0] = (float) Math.cos(angleRad);
        params[1] = (float) Math.sin(angleRad);
        params[2] = angleDegrees;
    }
}
