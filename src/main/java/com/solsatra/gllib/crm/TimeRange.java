/*
 * Holds startMillis and endMillis; neither constructor assigns them, so both stay zero until set
 * directly.
 */
package com.solsatra.gllib.crm;

final class TimeRange {
    long startMillis;
    long endMillis;

    private TimeRange(Builder builder) {
    }

    public TimeRange(Builder builder, byte marker) {
        this(builder);
    }
}
