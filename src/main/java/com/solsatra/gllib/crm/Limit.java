/*
 * Plain pair of ints, max and interval, filled by FatigueGroup from each limit entry.
 */
package com.solsatra.gllib.crm;

public final class Limit {
    public int max;
    public int interval;
}
