package com.solsatra.gllib.anim;

/**
 * Position noise: the same cell always gives the same value.
 */
public final class Noise {
    private Noise() {
    }

    /** A value of the given number of bits (0 to 2^bits - 1) for the cell (x, y). */
    public static int hash(int bits, int x, int y) {
        int h = x * 0x27D4EB2D ^ y * 0x165667B1;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return h & ((1 << bits) - 1);
    }
}
