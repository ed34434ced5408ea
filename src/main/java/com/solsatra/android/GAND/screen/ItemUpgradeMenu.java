/*
 * Upgrade prompt for a DropTable item that compares the held amount of the item's resource kind
 * with the count it requires, and offers to buy the missing units with resource 4. setItem or
 * setItemWithBonus stores the item and flags, then redraws through refreshUpgradeView. onHit on
 * button 1 buys the shortfall, or opens the shop for the missing resource 4, and redraws.
 * setItemWithBonus must set hasBonus before setItem redraws, since the redraw reads it.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.core.AnalyticsTracker;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.sns.GameConfig;

public final class ItemUpgradeMenu extends GroupNode {
    /**
     * Item whose kind and count drive every label and hit. setItem must have set it before any
     * redraw or hit runs.
     */
    private DropTable item;
    /**
     * True only when a bonus was offered and tutorial mode is off. It selects the ItemView layout
     * over the plain sprite.
     */
    private boolean hasBonus;
    private boolean isFirstTime;

    public ItemUpgradeMenu(int id, short[][] data)
    {
      super(id, data);
    }

    private void refreshUpgradeView() {
      int kindVal = item.kind.getValue();
      int amountToUpgrade = Resources2.getResourceAmount(kindVal);

      // While quest 91 or quest 38 is started and the item needs a count of zero, the label shows
      // 1 and 1 instead of the real numbers.
      if ( (QuestManager.getInstance().getQuestById(91).started || (QuestManager.getInstance().getQuestById(38).started)) && (item.count.getValue() == 0) )
      {
        MessageBuilder myBuilder = TextManager.getTextHolder(16592).appendNumber(1, 1).appendNumber(1, 1);
        getTextLabel(5).setItemsAndText(16592, myBuilder.parts, myBuilder.build());
      }
      else
      {
        int info = 16592;
        if (amountToUpgrade - item.count.getValue() < 0)
        {
          info = 16593;
        }

        MessageBuilder myBuilder = TextManager.getTextHolder(info).appendNumber(amountToUpgrade, 1).appendNumber(item.count.getValue(), 1);
        getTextLabel(5).setItemsAndText(info, myBuilder.parts, myBuilder.build());
      }
      ItemView itemView = getItemView(3);
      TextItemSprite theItem = itemView;
      TextItemSprite plainItem = getTextItemSprite(2);
      itemView.setActive(false);
      plainItem.setActive(false);
      // Only the bonus layout uses the item view; otherwise the plain sprite is shown.
      if (!hasBonus)
      {
        theItem = plainItem;
      }
      theItem.setImageId(DropTable.getSlotCount(kindVal));
      theItem.setPrimaryIndex(DropTable.getBaseAmount(kindVal));
      theItem.setHighlightImageId(DropTable.getBaseAmount(kindVal));
      theItem.setActive(true);
      if (hasBonus)
      {
        ((ItemView)theItem).bindItem(kindVal, kindVal == 81 ? 3 : 0);
      }

      DropTable.applyTypeLayout(getAnimatedSprite(0), kindVal);

      // When enough is held, the buy button (sprite 1) hides and sprite 7 shows. Otherwise the buy
      // button prices the shortfall.
      if (amountToUpgrade >= item.count.getValue())
      {
        getTextItemSprite(1).setActive(false);
        getAnimatedSprite(7).setActive(true);
      }
      else
      {
        int idToReplace = OdsTables.getIntValue(44, 10, kindVal);
        TextItemSprite theButton = getTextItemSprite(1);
        getAnimatedSprite(7).setActive(false);
        // Kind 3, or a table-44 value of 6 for this kind, offers no purchase, so the button stays
        // hidden.
        if ( (idToReplace == 6) || (kindVal == 3))
        {
          theButton.setActive(false);
        }
        else
        {
          // Price of the shortfall. Needing 10 while holding 7, at a buy price of 4, gives
          // (10-7)*4 = 12.
          int priceDiff = (item.count.getValue() - amountToUpgrade) * GameConfig.getInstance().getResourceBuyPrice(kindVal);
          MessageBuilder myBuilder = TextManager.getTextHolder(16515).appendNumber(priceDiff, 1);
          theButton.setItems(16515, myBuilder.parts, myBuilder.build());
          theButton.setActive(true);

          if ((kindVal == 81) && (!QuestManager.getInstance().getQuestById(25).completed))
          {
            getTextItemSprite(1).setActive(false);
          }
        }
      }
      getTextItemSprite(4).setActive(hasBonus || isFirstTime);
    }

    @Override
    public final Widget setHighlighted(boolean useHighlight)
    {
      return new ItemUpgradeMenu(this, useHighlight);
    }

    private ItemUpgradeMenu(ItemUpgradeMenu ium, boolean zero)
    {
      super(ium, zero);
    }

    public final void setItem(DropTable targetItem, boolean firstTime) {
      isFirstTime = firstTime;
      item = targetItem;
      refreshUpgradeView();
    }

    public final void setItemWithBonus(DropTable lastItem, boolean firstTime, boolean bonusAvailable) {
      hasBonus = ((bonusAvailable) && (!QuestManager.getTutorialMode()));
      setItem(lastItem, firstTime);
    }

    @Override
    public final void onHit(int which) {
      if (which == 1) {
        int kindVal = item.kind.getValue();

        // The purchase runs only when the last redraw left the buy button visible, so the cases
        // that the redraw hid cannot be bought here.
        if (getTextItemSprite(1).isVisible())
        {
          int amountToUpgrade = Resources2.getResourceAmount(kindVal);
          int missingItems = item.count.getValue() - amountToUpgrade;
          int priceDiff = (missingItems) * GameConfig.getInstance().getResourceBuyPrice(kindVal);

          // When resource 4 cannot cover the price, the shop is asked only for the difference. A
          // price of 12 with 5 held opens the shop for 7.
          if (priceDiff > Resources2.getResourceAmount(4))
          {
            priceDiff -= Resources2.getResourceAmount(4);
            IapMenuLayer.getInstance().openShop(priceDiff);
            StatsReporter.trackSectionEvent(index, 111829);
          }
          else
          {
            // Grants exactly the missing units and deducts the price. It then notifies
            // UpgradeMenu2 for both kinds and redraws, which hides the buy button now that enough
            // is held.
            Resources2.applyResourceGain(kindVal, item.count.getValue() - amountToUpgrade);
            Resources2.applyResourceGain(4, -priceDiff);

            UpgradeMenu2.getInstance().onItemChanged(kindVal);
            UpgradeMenu2.getInstance().onItemChanged(4);

            refreshUpgradeView();
            StatsReporter.trackSingleItemEvent(111547, this.item, missingItems, 0, 0, -1, 0, -1, this.index, priceDiff, 0, 0);
            TextManager.getText(OdsTables.getIntValue(44, 3, this.item.kind.getValue()));
            AnalyticsTracker.onSessionStart();
          }
        }
      }
      else if ((which == 2 || which == 4) && (!QuestManager.getTutorialMode()) && (this.isFirstTime) && (!this.hasBonus))
      {
        // Jumping to the item list happens only for a first-time, non-bonus view outside tutorial
        // mode, and only for a kind DropTable accepts.
        int kindVal = this.item.kind.getValue();
        if (DropTable.isKindValid(kindVal))
          ((ItemListScreen2)ScreenManager.getScreen(94)).showItem(kindVal);
      }
    }

    public static ItemUpgradeMenu getInstance()
    {
      return (ItemUpgradeMenu)ScreenManager.getScreen(9);
    }
}
