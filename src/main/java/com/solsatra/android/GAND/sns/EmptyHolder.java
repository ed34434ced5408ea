package com.solsatra.android.GAND.sns;

/**
 * Has no members; only its type can be used, never state.
 */
public class EmptyHolder {
    // Empty class with no fields or methods
}
