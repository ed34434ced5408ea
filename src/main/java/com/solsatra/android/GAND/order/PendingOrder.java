package com.solsatra.android.GAND.order;

/**
 * An order that waits for a free building of the given id; OrderManager retries it on every tick
 * and keeps it in the save until it is placed.
 */
public final class PendingOrder {
    public int orderId;
    public int buildingId;

    public PendingOrder() {
    }

    public PendingOrder(int orderId, int buildingId) {
        this.orderId = orderId;
        this.buildingId = buildingId;
    }
}
