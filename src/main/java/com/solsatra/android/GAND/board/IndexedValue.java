package com.solsatra.android.GAND.board;

/**
 * Pairs an int key with an int value and orders instances by key alone, ascending; equal keys
 * compare as 0 whatever the values, and comparing with any other type throws ClassCastException.
 */
public final class IndexedValue implements Comparable {

    public int key;
    public int value;

    public IndexedValue(int key, int value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final int compareTo(Object o) {
        IndexedValue other = (IndexedValue) o;
        if (key < other.key) {
            return -1;
        }
        return key > other.key ? 1 : 0;
    }
}
