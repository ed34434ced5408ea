package com.solsatra.gllib.camera;

import com.solsatra.gllib.anim.Texture;

/**
 * Vertex layout of a mesh or of the current batch. Counts are components, offsets bytes within a
 * vertex; the stride is in floats. modeFlags holds the primitive mode / format flags (bit 0: float
 * UVs).
 */
public final class CameraState implements Cloneable {
    public int positionOffset;
    public int strideFloats;
    public int indexCount;
    public int modeFlags;
    public int positionComponents;
    public int indexSize;
    public int colorOffset;
    public int normalOffset;
    public int uvComponents;
    public int colorComponents;
    public int uvOffset;
    public int secondUvOffset;
    public int secondUvComponents;
    public int normalComponents;
    public Texture texture;

    // Returns a shallow copy, or null if cloning fails
    public final CameraState copy() {
        CameraState result;
        try {
            result = (CameraState) clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
