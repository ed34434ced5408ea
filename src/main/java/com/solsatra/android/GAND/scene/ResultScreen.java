/*
 * Drives a board actor's result flow. buildResultMenu fills the shared main menu with the actor's
 * labels, unlock requirement, rewards, contract slots and matching achievement views, then gives
 * the menu and two of its child panels to the actor. updateButtons marks the confirm button
 * available only when the linked building is active and every reward other than kinds 3 and 4 is
 * affordable. onFinish opens the purchase dialog when gold is short and registers itself as its
 * listener, so onEnter3 can run onFinish again. Otherwise onFinish applies the rewards, starts the
 * actor's next state and fires follow-up events.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.actor.BoardActor;
import com.solsatra.android.GAND.board.Contract;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.listener.EnterExitListener;
import com.solsatra.android.GAND.core.AnalyticsTracker;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.ItemBuyDialog;
import com.solsatra.android.GAND.screen.ItemDetailScreen;
import com.solsatra.android.GAND.screen.ItemUpgradeMenu;
import com.solsatra.android.GAND.screen.LayoutContainer;
import com.solsatra.android.GAND.screen.MainMenuScreen;
import com.solsatra.android.GAND.screen.ResultPopup;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.SelectorScene;
import com.solsatra.android.GAND.screen.TextItemSprite;

import java.util.ArrayList;

public class ResultScreen
  extends BaseActionState
  implements EnterExitListener
{
  public ResultScreen() {}
  
  public ResultScreen(GameEntity unit)
  {
    super(unit);
  }
  
  @Override
  public final void onStart()
  {
    ((BoardActor)owner).onHit();
    
    QuestManager.getInstance().dispatchEvent(130, 0, ((BoardActor)owner).entityId, 0, 0);
  }
  
  @Override
  public final void onUpdate() {}
  
  public final void buildResultMenu()
  {
    MainMenuScreen menuScreen = MainMenuScreen.getMainMenuScreen();
    // Links the shared menu screen to this state before it is filled.
    menuScreen.flow = this;
    
    menuScreen.getLabel(2).setIndexText(owner.getTypeId());
    
    menuScreen.getLabel(4).setIndexText(owner.computeMask(30));
    
    int unlockModelId = owner.computeMask(24);
    // Show the unlock requirement while the linked building is not active yet
    if (unlockModelId >= 0)
    {
      int buildingId = unlockModelId;
      
      if (!CityManager.getInstance().homeCity.findBuildingById(buildingId).isActive())
      {
        int unlockLevel = OdsTables.getIntValue(0, 27, buildingId);
        
        menuScreen.getElement(3).setActive(true);
        
        MessageBuilder lockMsg = TextManager.getTextHolder(52).appendNumber(unlockLevel, 0);
        menuScreen.getLabel(3).setItemsAndText(52, lockMsg.parts, lockMsg.build());
      }
    }
    // Kind 3 rewards are shown as text on item 1, with fixed text 16759 for a count of 0 or less
    // and the count otherwise. Every other kind gets its own upgrade-menu button in the panel.
    ArrayList<DropTable> rewards = ((BoardActor)owner).getRewards();
    LayoutContainer itemPanel = menuScreen.getLayout(5);
    itemPanel.alignMode = 2;
    // Cleared first so that building the menu again doesn't stack old children.
    itemPanel.clearChildren();
    for (int i = 0; i < rewards.size(); i++)
    {
      DropTable drop = rewards.get(i);
      if (drop.kind.getValue() == 3)
      {
        if (drop.count.getValue() <= 0)
        {
          TextItemSprite item = menuScreen.getTextItem(1);
          
          item.setTextIndex(16759);
        }
        else
        {
          MessageBuilder goldMsg = TextManager.getTextHolder(16522).appendNumber(drop.count.getValue(), 1);
          TextItemSprite goldItem = menuScreen.getTextItem(1);
          goldItem.setItems(16522, goldMsg.parts, goldMsg.build());
        }
      }
      else
      {
        ItemUpgradeMenu itemButton = (ItemUpgradeMenu)ItemUpgradeMenu.getInstance().setHighlighted(true);
        itemButton.index = 230535;
        itemButton.setItemWithBonus(drop, false, true);
        
        itemPanel.addChild(itemButton, 0, 0);
      }
    }
    updateButtons(menuScreen);
    

    Contract[] playerContracts = owner.contractManager.contracts;
    // Exactly five contract slots are read, so contracts needs at least five entries; they bind to
    // item views 7 to 11.
    for (int i = 0; i < 5; i++)
    {
      int kind = playerContracts[i].slot.kind.getValue();
      menuScreen.getItemView(i + 7).bindItem(kind, 0);
    }
    ArrayList<Integer> acList = new ArrayList<>();
    // Scans rows 0 to 73 of table 0, keeping those whose column 24 matches the owner's entity id
    // and whose column 26 isn't 9.
    for (int rf = 0; rf < 74; rf++) {
      if ((OdsTables.getIntValue(0, 24, rf) == owner.entityId) && (OdsTables.getIntValue(0, 26, rf) != 9)) {
        acList.add(Integer.valueOf(rf));
      }
    }
    LayoutContainer acPanel = menuScreen.getLayout(12);
    acPanel.alignMode = 2;
    acPanel.clearChildren();
    
    // For views of equal size w by h, two views land at (0, -74+h) and (w, -74+h), and a third at
    // (w/2, -74+2h). A single view lands at (w/2, -74+1.5h).
    int currentY = -74;
    int acSize = acList.size();
    int currentX = 0;
    for (int i = 0; i < acList.size(); i++)
    {
      ItemDetailScreen achView = (ItemDetailScreen)ItemDetailScreen.getItemDetailScreen().setHighlighted(true);
      achView.setItemId(acList.get(i));
      if (GameConfig.mipmapsEnabled)
      {
        // Two views per row; a single view or the last of three is centred
        currentX += achView.getWidth();
        if (i % 2 == 0)
        {
          currentY += achView.getHeight();
          currentX = 0;
        }
        switch (acSize)
        {
        case 1: 
          currentX += achView.getWidth() / 2;
          currentY += achView.getHeight() / 2;
          break;
        case 3: 
          if (i == 2) {
            currentX += achView.getWidth() / 2;
          }
          break;
        default: 
          break;
        }
        acPanel.addChild(achView, currentX, currentY);
      }
      else
      {
        // Without mipmaps every view is added at 0,0.
        acPanel.addChild(achView, 0, 0);
      }
    }
    ((BoardActor)owner).setPanel(menuScreen.getChildPanel(0));
    ((BoardActor)owner).setFooter(menuScreen.getChildPanel(23));
    menuScreen.onBack();
    ((BoardActor)owner).setMenu(menuScreen);
  }
  
  @Override
  public final void update(int dt)
  {
    owner.behaviour.updateAll();
  }
  
  @Override
  public final void onMessage(GroupNode msg) {}
  
  public final void updateButtons(MainMenuScreen menu)
  {
    boolean anyContract = true;
    BoardActor board = (BoardActor)owner;
    // Rebuilds the reward list first so the check below sees current values.
    board.buildRewards();
    int unlockModelId = board.computeMask(24);
    // Affordable only if there is no linked building or it is active. The loop then stops at the
    // first reward, other than kinds 3 and 4, whose count is above the stored amount of its kind.
    anyContract = (unlockModelId < 0) || (CityManager.getInstance().homeCity.findBuildingById(unlockModelId).isActive());
    for (int i = 0; (anyContract) && (i < board.rewards.size()); i++)
    {
      DropTable drop = board.rewards.get(i);
      if ((drop.kind.getValue() != 3) && (drop.kind.getValue() != 4) && (drop.count.getValue() > Resources2.getResourceAmount(drop.kind.getValue()))) {
        anyContract = false;
      }
    }
    TextItemSprite button = menu.getTextItem(1);
    // Both flags come from the same result, set opposite to each other.
    button.setSelected(!anyContract);
    button.setUseAltImage(anyContract);
  }
  
  @Override
  public void draw()
  {
    owner.applyRenderState();
  }
  
  @Override
  public final boolean isPressed()
  {
    // A press only dispatches quest event 104 with the owner's entity id.
    QuestManager.getInstance().dispatchEvent(104, owner.entityId, 0, 0, 0);
    return true;
  }
  
  @Override
  public final boolean isReleased()
  {
    return true;
  }
  
  @Override
  public final boolean isHeld()
  {
    // A paused owner returns false, so the hold is not consumed. If only the current city is
    // paused, the hold is consumed without calling onStart.
    if (owner.isPaused()) {
      return false;
    }
    if (!CityManager.getInstance().currentCity.paused) {
      onStart();
    }
    return true;
  }
  
  @Override
  public final void onEnter() {}
  
  @Override
  public final void onExit() {}
  
  public final void onFinish()
  {
    BoardActor board = (BoardActor)owner;
    ArrayList<DropTable> rewards = board.getRewards();
    // Not enough gold: offer the purchase dialog and resume here afterwards
    for (int jj = 0; jj < rewards.size(); jj++) {
      // The first gold reward above the stored gold opens the dialog and returns, so no reward is
      // applied until enough gold is held.
      if ((rewards.get(jj).kind.getValue() == 3) && (rewards.get(jj).count.getValue() > Resources2.getResourceAmount(3)))
      {
        ItemBuyDialog.getInstance().showItem(rewards.get(jj).count.getValue(), 123359);
        
        ItemBuyDialog.getInstance().purchaseListener = this;
        
        return;
      }
    }
    // The trigger is added and the board's current state started before any reward is applied.
    board.addTrigger();
    board.getCurrentState().onStart();
    for (int i = 0; i < rewards.size(); i++)
    {
      rewards.get(i).apply();
      if (rewards.get(i).kind.getValue() == 3)
      {
        TextManager.getText(owner.getTypeId());
        rewards.get(i).count.getValue();
        AnalyticsTracker.onSessionStart();
      }
    }
    // The result popup is queued only when the shop is enabled and the selector is not running.
    if ((OnlineManager.isShopEnabled()) && (!SelectorScene.getInstance().running)) {
      ScreenManager.getInstance().queueLaunch(ResultPopup.getInstance());
    }
    // Event 235 fires only when the completed count is exactly 3.
    if (BoardActor.getCompletedCount() == 3) {
      QuestManager.getInstance().triggerEvent(235, 0, 0);
    }
  }
  
  @Override
  public final void onEnter3()
  {
    onFinish();
  }
  
  @Override
  public final void onExit2() {}
}
