/*
 * Button that buys an extra production slot for an amount of resource 4, obtained by passing
 * amountIndex to GLLib.resolveValue. Hit 1 either adds the slot, deducts the amount and logs the
 * purchase with posX and posY, or opens the shop with the shortfall; other hits do nothing.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.gllib.GLLib;

public final class ResourceSlot extends GroupNode {
    public int amountIndex;
    public int posX;
    public int posY;

    public ResourceSlot(int id, short[][] data) {
        super(id, data);
    }

    private ResourceSlot(ResourceSlot other, boolean hl) {
        super(other, hl);
    }

    public static ResourceSlot getInstance() {
        return (ResourceSlot) ScreenManager.getScreen(12);
    }

    @Override
    public final Widget setHighlighted(boolean b) {
        // Returns a new instance built by the private copy constructor rather than changing this
        // one.
        return new ResourceSlot(this, b);
    }

    @Override
    public final void onHit(int which) {
        if (which != -1) {
            switch (which) {
                case 1:
                    // The price is resolved afresh for the check, the deduction and the log.
                    if (Resources2.isWithinLimit(4, GLLib.resolveValue(this.amountIndex))) {
                        ProductionScreen pScene = ProductionScreen.getInstance();
                        pScene.addSlot();
                        Resources2.applyResourceGain(4, -GLLib.resolveValue(this.amountIndex));
                        UpgradeMenu2.getInstance().onItemChanged(4);
                        StatsReporter.trackUnitEvent(111547, this.posX, this.posY, 0, 0, -1, 0, -1, 230521, GLLib.resolveValue(this.amountIndex), 0, 0);
                        return;
                    }
                    // Shortfall passed to the shop, e.g. a price of 50 with 30 held gives 20.
                    int price = GLLib.resolveValue(this.amountIndex) - Resources2.getResourceAmount(4);
                    IapMenuLayer.getInstance().openShop(price);
                    StatsReporter.trackSectionEvent(230521, 111829);
                    return;
                default:
                    break;
            }
        }
    }
}
