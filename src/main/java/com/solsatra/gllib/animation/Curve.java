/*
 * Holds a sampling mode per key plus 20 precomputed (x, y) samples per key; keyCount below 1
 * throws.
 */
package com.solsatra.gllib.animation;

public class Curve {
    static final int UNIT_SAMPLES = 20;
    
    public static final int SAMPLE_NONE = -1, SAMPLE_PRECALC = 1;
    
    final int[] modes;
    
    final float[] samples;
    
    public Curve(int keyCount) {
        if (keyCount <= 0) {
            throw new IllegalArgumentException("frameCount must be > 0: " + keyCount);
        }
        // This is (20 * keyCount) << 1, so 3 keys give 120 floats.
        samples = new float[UNIT_SAMPLES * keyCount << 1];
        modes = new int[keyCount];
    }
}
