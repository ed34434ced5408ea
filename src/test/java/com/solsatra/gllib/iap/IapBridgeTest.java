package com.solsatra.gllib.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solsatra.android2d.iap.IAPLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IapBridgeTest {
    /**
     * A purchase request names no bought package until the store reports it paid; then the bridge
     * names the package and its price, and reset clears it for the next purchase.
     */
    @Test
    public void purchaseIsCreditedOnlyOnceTheStoreReportsItPaid() {
        IAPLib.addItem("Cash", "Pile of diamonds", 4.99f, 500L);
        IapBridge.allowFeedReload();
        IapBridge.fetchFeed();
        assertEquals(1, IapBridge.getItemNumber("Cash"));
        assertEquals("Pile of diamonds", IapBridge.getItemName(0, "Cash"));

        IapBridge.sendRequest(0, "Cash");
        assertEquals(-1, IapBridge.getPurchasedPackageId());
        assertNull(IapBridge.getTransactionId());

        IAPLib.setPurchased(0, "Cash");
        assertEquals(0, IapBridge.getPurchasedPackageId());
        assertEquals("Cash", IapBridge.getPurchasedPackageType());
        assertEquals(4.99f, IapBridge.getLastPurchasedPrice(), 0.001f);

        IapBridge.reset();
        assertEquals(-1, IapBridge.getPurchasedPackageId());
    }
}
