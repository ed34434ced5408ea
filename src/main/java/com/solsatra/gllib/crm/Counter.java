/*
 * Public mutable int holder that starts at zero.
 */
package com.solsatra.gllib.crm;

public final class Counter {
    public int count = 0;
}
