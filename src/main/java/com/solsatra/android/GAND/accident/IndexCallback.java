package com.solsatra.android.GAND.accident;

/**
 * Told the outcome of a cloud save request or a dialog: a status or the chosen option.
 */
public interface IndexCallback {
    void onIndex(int index);
}
