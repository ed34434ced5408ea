/*
 * Holds a bone's offsets, scales and rotation, set by AnimationReader.
 */
package com.solsatra.gllib.animation;

public final class Bone {
    float offsetX, offsetY, rotation, scaleX, scaleY;
    
    public Bone(AnimationReader reader, Bone predecessor) {}
}
