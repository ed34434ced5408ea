/*
 * Adds a (time, value) pair per key, with key i at indices 2i and 2i+1.
 */
package com.solsatra.gllib.animation;

public final class TimingCurve extends Curve {
    float[] timeValues;
    
    public TimingCurve(int keyCount) {
        super(keyCount);
        timeValues = new float[keyCount << 1];
    }
}
