package com.solsatra.gllib.math;

public final class Transform {
    /** Scratch point, overwritten by every PerspectiveCamera.isBoxInFrustum call */
    public static Vector3 scratchPoint = new Vector3();
    public Vector3 normal = new Vector3();
    public float offset = 0.0f;
}
