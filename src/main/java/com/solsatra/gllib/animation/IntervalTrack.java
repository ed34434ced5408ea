/*
 * Keeps parallel key times and integer values, where index i of both arrays is key i.
 */
package com.solsatra.gllib.animation;

public final class IntervalTrack {
    final float[] times;
    
    final int[] values;
    
    public IntervalTrack(int keyCount) {
        times = new float[keyCount];
        values = new int[keyCount];
    }
}
