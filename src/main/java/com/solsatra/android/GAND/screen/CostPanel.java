/*
 * Panel that shows the icon for one resource kind and a label comparing the amount held with a
 * required cost. getInstance returns the screen registered as 10 in ScreenManager.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.core.MessageBuilder;

public final class CostPanel extends GroupNode {
    public CostPanel(int id, short[][] data)
    {
      super(id, data);
    }

    private CostPanel(CostPanel cp, boolean zero)
    {
      super(cp, zero);
    }

    @Override
    public final Widget setHighlighted(boolean useHighlight) {
      return new CostPanel(this, useHighlight);
    }

    public final void showCostComparison(int kindId, int costRequired)
    {
      AnimatedSprite theBackground = getAnimatedSprite(0);
      theBackground.setImageId(DropTable.getSlotCount(kindId));
      theBackground.setAnimId(DropTable.getBaseAmount(kindId));
      TextLabel theLabel = getTextLabel(1);
      int available = Resources2.getResourceAmount(kindId);

      // The message id switches when the held amount covers the cost. Holding 5 against a cost of
      // 5 picks 16732, and holding 4 picks 16731. Both messages get the held amount first and then
      // the required amount.
      int msgIndex = 16731;
      if (available >= costRequired) msgIndex = 16732;
      MessageBuilder myBuilder = TextManager.getTextHolder(msgIndex)
      						 .appendNumber(available, 1)
      						 .appendNumber(costRequired, 1);
      
      theLabel.setItemsAndText(msgIndex, myBuilder.parts, myBuilder.build());
    }

    public static CostPanel getInstance() {
      return (CostPanel)ScreenManager.getScreen(10);
    }
}
