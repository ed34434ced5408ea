/*
 * Adds three floats per key on top of Curve's sampling data.
 */
package com.solsatra.gllib.animation;

public class Vector3Curve extends Curve {
    float[] vectors;
    
    public Vector3Curve(int frameCount) {
        super(frameCount);
        vectors = new float[frameCount * 3];
    }
    
    /**
     * Key index fills slots 3*index to 3*index+2, so index 2 writes 6, 7 and 8.
     */
    public final void setVector(int index, float x, float y, float z) {
        index *= 3;
        this.vectors[index] = x;
        this.vectors[index + 1] = y;
        this.vectors[index + 2] = z;
    }
}
