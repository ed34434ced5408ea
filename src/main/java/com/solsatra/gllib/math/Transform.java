package com.solsatra.gllib.math;

public final class Transform {
    /** Origin point (0,0,0) */
    public static Vector3 origin = new Vector3();
    public Vector3 normal = new Vector3();
    public float offset = 0.0f;
}
