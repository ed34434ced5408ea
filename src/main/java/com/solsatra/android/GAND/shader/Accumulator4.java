package com.solsatra.android.GAND.shader;

/**
 * Four-component integer accumulator
 * Used for summing and averaging values
 */
public final class Accumulator4 {
    public int[] values = new int[4];

    /**
     * Add another accumulator to this one
     */
    public final void add(Accumulator4 other) {
        for (int i = 0; i < 4; i++) {
            values[i] += other.values[i];
        }
    }

    /**
     * Divide all values by divisor
     */
    public final void divide(int divisor) {
        for (int i = 0; i < 4; i++) {
            // Integer division truncates toward zero, e.g. 7 / 2 gives 3 and -7 / 2 gives -3; a
            // divisor of 0 throws ArithmeticException.
            values[i] /= divisor;
        }
    }

    /**
     * Reset all values to zero
     */
    public final void clear() {
        for (int i = 0; i < 4; i++) {
            values[i] = 0;
        }
    }
}
