package com.solsatra.gllib.camera;

import com.solsatra.gllib.anim.Texture;

// Cloneable state record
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
