/*
 * Uses the Vector3Curve layout; AnimationReader fills it with ints divided by 10000.
 */
package com.solsatra.gllib.animation;

public final class ScaledVector3Curve extends Vector3Curve {
    public ScaledVector3Curve(int frameCount) {
        super(frameCount);
    }
}
