package com.solsatra.gllib.camera;

import com.solsatra.gllib.anim.Texture;

/**
 * Vertex layout of a mesh or of the current batch. Counts are components, offsets bytes within a
 * vertex: 0 position offset, 1 vertex stride in floats, 2 index count, 3 primitive mode / format
 * flags (bit 0: float UVs), 4 position components, 5 index size, 6 colour offset, 7 normal offset,
 * 8 UV components, 9 colour components, 10 UV offset, 11 second UV offset, 12 second UV
 * components, 13 normal components.
 */
public final class CameraState implements Cloneable {
    public int stateInt0;
    public int stateInt1;
    public int stateInt2;
    public int stateInt3;
    public int stateInt4;
    public int stateInt5;
    public int stateInt6;
    public int stateInt7;
    public int stateInt8;
    public int stateInt9;
    public int stateInt10;
    public int stateInt11;
    public int stateInt12;
    public int stateInt13;
    public Texture renderState;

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
