package com.solsatra.android.GAND.board;

public final class IndexedValue implements Comparable {

    public int key;
    public int value;

    public IndexedValue(int key, int value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Orders by key alone and ignores value, so entries with equal keys compare as 0.
     */
    @Override
    public final int compareTo(Object obj) {
        IndexedValue idx2 = (IndexedValue) obj;
        if (key < idx2.key) {
            return -1;
        }
        return key > idx2.key ? 1 : 0;
    }
}
