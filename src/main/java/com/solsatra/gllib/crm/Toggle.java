/*
 * Public mutable boolean flag that is off by default.
 */
package com.solsatra.gllib.crm;

public final class Toggle {
    public boolean enabled = false;
}
