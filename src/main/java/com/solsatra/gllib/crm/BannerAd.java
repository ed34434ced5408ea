/*
 * Holds two ItemList queues, pending and sent; reset swaps in fresh empty lists for both.
 */
package com.solsatra.gllib.crm;

public final class BannerAd {
    public ItemList pendingQueue = new ItemList();
    public ItemList sentQueue = new ItemList();

    public final void reset() {
        new String();
        new String();
        this.pendingQueue = new ItemList();
        this.sentQueue = new ItemList();
    }
}
