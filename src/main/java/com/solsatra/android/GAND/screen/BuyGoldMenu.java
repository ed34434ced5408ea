/*
 * Menu screen whose button 1 buys a production slot. It charges the price decoded from itemCode in
 * resource 4, the currency these menus spend, or opens the in-app shop for the shortfall when too
 * little is held. Callers must set itemCode and itemIndex before the button is pressed.
 * setHighlighted returns a copy built by the private constructor.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.gllib.GLLib;

public final class BuyGoldMenu extends GroupNode {
	
    public BuyGoldMenu(int id, short[][] data)
    {
      super(id, data);
    }

    private BuyGoldMenu(BuyGoldMenu bgm, boolean zero)
    {
      super(bgm, zero);
    }

    @Override
    public final Widget setHighlighted(boolean useHighlight) {
      return new BuyGoldMenu(this, useHighlight);
    }

    @Override
    public final void onHit(int buttonId) {
      switch (buttonId) {
      case 1:
        int priceVal = GLLib.decodeValue(itemCode);
        if (Resources2.isWithinLimit(4, priceVal)) {
          ProductionScreen.getInstance().addSlot();
          Resources2.applyResourceGain(4, -priceVal);
          UpgradeMenu2.getInstance().onItemChanged(4);
          StatsReporter.trackUnitEvent(111547, itemIndex, 41, 0, 0, -1, 0, -1, 230521, priceVal, 0, 0);
        } else {
          // Only the shortfall is asked of the shop. For example, a decoded price of 50 with 30
          // held opens the shop for 20.
          int diff = priceVal - Resources2.getResourceAmount(4);
          IapMenuLayer.getInstance().openShop(diff);
          StatsReporter.trackSectionEvent(230521, 111829);
        }
        break;
      default:
        break;
      }
    }

    public static BuyGoldMenu getInstance() {
      return (BuyGoldMenu)ScreenManager.getScreen(13);
    }

    public int itemCode;
    public int itemIndex;
}
