/*
 * Production-screen slot that shows one Contract in progress: a countdown, a resource-4 price to
 * finish it early, and collection once it completes. update calls refreshSelection every frame,
 * which recomputes the remaining time and cost and starts the reward and tip animations. onHit
 * button 6 pays that cost, and onTouchUp finishes for free when the cost is zero. Dragging a unit
 * from ProductionScreen onto an empty slot places a copy through requestTarget. Dragging across a
 * completed slot collects its units when storage has room.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.AchievementTracker;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimedDiscount;
import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.board.Contract;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.core.AnalyticsTracker;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.listener.EnterExitListener;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.anim.AnimationPlayer;

public final class TroopDeployMenu extends GroupNode implements EnterExitListener
{
    Contract pendingUnit;
    /**
     * Contract this slot shows. Null means the slot is empty, and refreshSelection does nothing
     * while it is null or its contractId is -1.
     */
    Contract selectedUnit;
    /**
     * Price in resource 4 to finish now, recomputed each frame by refreshSelection. Zero means
     * finishing is free.
     */
    private int cost = 0;
    /**
     * Undiscounted price while a timed discount lowers cost, otherwise 0. finishSelection reports
     * it.
     */
    private int pendingCost = 0;
    /**
     * Milliseconds left, computed as durationMs minus the elapsed time capped at durationMs.
     */
    private int remaining;
    private AnimatedSprite frame;
    private AnimatedSprite icon;
    private AnimatedSprite background;
    private TextItemSprite actionButton;
    private TextLabel costLabel;
    private TextLabel timerLabel;

    /**
     * One-shot animation started when the contract is neither fresh nor completed. update drops it
     * once it finishes.
     */
    private AnimationPlayer rewardEffect;
    /**
     * Looping animation created once the contract completes. While it is set, draw renders only
     * selected children.
     */
    private AnimationPlayer tipEffect;
    /**
     * Game time at which a zoom pulse on sprite 0 starts, or -1 when no pulse runs.
     */
    int pulseStart = -1;

    public TroopDeployMenu(int id, short[][] data)
    {
      super(id, data);
    }

    public TroopDeployMenu(TroopDeployMenu tdm, boolean zero, int index)
    {
      super(tdm, zero);
    }

    @Override
    public final void onHit(int hitId) {
      switch (hitId) {
      case 6:
        // Pays cost from resource 4 and completes the contract. When too little is held, the shop
        // opens for the difference: a cost of 40 with 25 held asks for 15.
        if (Resources2.isWithinLimit(4, cost)) {
          Resources2.applyResourceGain(4, -cost);
          UpgradeMenu2.getInstance().onItemChanged(4);
          finishSelection();

          AchievementTracker.getInstance().setCount(30, 1);
        } else {
          int missing = cost - Resources2.getResourceAmount(4);
          IapMenuLayer.getInstance().openShop(missing);
          StatsReporter.trackSectionEvent(230521, 111829);
        }
        break;
      default:
        break;
      }
    }

    private void finishSelection()
    {
      // Completes the contract, and reports a paid finish with the remaining whole seconds (125400
      // ms gives 125) and any undiscounted price. It then clears pendingCost.
      selectedUnit.complete(0);
      if (cost > 0)
      {
        StatsReporter.trackSingleItemEvent(245262, selectedUnit.slot, remaining / 1000, 0, pendingCost > 0 ? pendingCost : 0, -1, 0, -1, 230521, cost, 0, 0);
      }
      TextManager.getText(selectedUnit.getRewardId());
      AnalyticsTracker.onSessionStart();
      pendingCost = 0;
    }

    @Override
    public final void update(int delta, int t1, int t2)
    {
      super.update(delta, t1, t2);
      refreshSelection();
      // Sprite 0's zoom comes from GeomUtil.interpolateWrapped over a 250 ms window starting at
      // pulseStart. After the window the zoom is reset to exactly 1.0 and the pulse ends.
      if (pulseStart != -1)
      {
        if (GLLib.gameTime >= pulseStart)
        {
          getAnimatedSprite(0).setZoom(GeomUtil.interpolateWrapped(pulseStart, 250, 1.2F, 1.0F));
          if (GLLib.gameTime >= pulseStart + 250)
          {
            pulseStart = -1;
            getAnimatedSprite(0).setZoom(1.0F);
          }
        }
      }
      if (tipEffect != null)
      {
        tipEffect.update(delta);
      }
      if (rewardEffect != null)
      {
        rewardEffect.update(delta);
        if (rewardEffect.isFinished())
          rewardEffect = null;
      }
    }
    private void refreshSelection() {
      if ((selectedUnit == null) || (selectedUnit.contractId == -1)) {
        return;
      }
      final TextLabel discountedButton = getTextLabel(8);
      final TextLabel enhancedButton = getTextLabel(9);
      discountedButton.setActive(false);
      enhancedButton.setActive(false);
      // The reward animation is centred on this widget in screen coordinates, offset by production
      // layout 5. startBoost is called on the contract at the same moment.
      if ((rewardEffect == null) && (!selectedUnit.fresh) && (!selectedUnit.completed))
      {
        rewardEffect = new AnimationPlayer();
        rewardEffect.setData(SpriteLoader.getSprite(8));
        rewardEffect.play(28, 1);
        final LayoutContainer container = ProductionScreen.getInstance().getLayout(5);
        rewardEffect.setPosition(container.getX() + (int)position.x + getWidth() / 2, container.getY() + (int)position.y + getHeight() / 2);
        selectedUnit.startBoost();
      }
      int elapsed = Math.min(selectedUnit.getElapsedTime(), selectedUnit.durationMs);
      remaining = (selectedUnit.durationMs - elapsed);
      timerLabel.setText(TextManager.formatTimeString(Math.max(remaining, 0)));
      // The finish price comes from the remaining time, and falls to 0 once the remaining time
      // drops below the per-contract threshold in seconds from table 50. A threshold of 30 makes
      // anything under 30000 ms free.
      cost = Resources2.getDiscountedRate(remaining);
      if (remaining < GeomUtil.secondsToMillis(OdsTables.getIntValue(50, 14, selectedUnit.contractId)))
      {
        cost = 0;
      }
      // A completed contract hides the button and the timer, and starts the looping tip animation
      // at sprite 0's screen position.
      if (selectedUnit.completed)
      {
        actionButton.setActive(false);
        timerLabel.setActive(false);
        getAnimatedSprite(0).setAnimId(58);
        if (tipEffect == null)
        {
          tipEffect = new AnimationPlayer();
          tipEffect.setData(SpriteLoader.getSprite(8));
          tipEffect.play(4, -1);
          LayoutContainer container = ProductionScreen.getInstance().getLayout(5);
          AnimatedSprite sprite = getAnimatedSprite(0);
          tipEffect.setPosition(container.getX() + sprite.getX() + getX(), container.getY() + sprite.getY() + getY());
        }
      }
      else if (cost > 0) {
        pendingCost = 0;
        // During a discount, labels 8 and 9 show the old and new price and the button text is
        // cleared. The return skips the single-price label below.
        if (TimedDiscount.isDiscountActive())
        {
          pendingCost = cost;
          cost = TimedDiscount.discountPrice(cost);
          // Show both the original and the discounted price while the discount applies.
          if (pendingCost > cost)
          {
            discountedButton.setActive(true);
            MessageBuilder myBuilder = TextManager.getTextHolder(16515).appendNumber(pendingCost, 1);
            discountedButton.setItemsAndText(16515, myBuilder.parts, myBuilder.build());
            enhancedButton.setActive(true);
            myBuilder = TextManager.getTextHolder(16515).appendNumber(cost, 1);
            enhancedButton.setItemsAndText(16515, myBuilder.parts, myBuilder.build());
            getTextItemSprite(6).setText(null);
            return;
          }
        }
        MessageBuilder myBuilder = TextManager.getTextHolder(16515).appendNumber(cost, 1);
        getTextItemSprite(6).setItems(16515, myBuilder.parts, myBuilder.build());
      }
      else {
        // A zero cost shows fixed text instead of a price. onTouchUp then finishes the contract on
        // a tap.
        getTextItemSprite(6).setTextIndex(16512);
      }
    }

    /**
     * Caches the child widgets that refreshSelection uses, so it must run for a contract before
     * those are read. With a null contract the slot shows as empty.
     */
    public final void selectUnit(Contract contract) {
      selectedUnit = contract;
      timerLabel = getTextLabel(7);
      actionButton = getTextItemSprite(6);
      icon = getAnimatedSprite(1);
      frame = getAnimatedSprite(2);
      background = getAnimatedSprite(0);
      costLabel = getTextLabel(3);

      timerLabel.setActive(true);
      frame.setActive(true);
      actionButton.setActive(true);
      icon.setActive(true);
      background.setActive(true);
      costLabel.setActive(true);

      if (selectedUnit == null) {
        timerLabel.setActive(false);
        frame.setActive(false);
        actionButton.setActive(false);
        icon.setActive(false);
        costLabel.setActive(true);
      } else {
        int kindVal = selectedUnit.slot.kind.getValue();
        int countVal = DropTable.getSlotCount(kindVal);
        int baseVal = DropTable.getBaseAmount(kindVal);
        icon.setImageId(countVal);
        icon.setAnimId(baseVal);
        icon.setAlpha(255);
        icon.setZoom(1.0F);
        // The icon is scaled to fit the on-screen rectangle of layout 5, which is written into the
        // shared GeomUtil.tmpInts buffer.
        getLayout(5).getRectOnScreen(GeomUtil.tmpInts, 0, 0);
        icon.fitToRect(GeomUtil.tmpInts, true, true, true);
        if (selectedUnit.completed) {
          timerLabel.setActive(false);
          frame.setActive(false);
          costLabel.setActive(false);
          if (tipEffect == null) {
            tipEffect = new AnimationPlayer();
            tipEffect.setData(SpriteLoader.getSprite(8));
            tipEffect.play(4, -1);
            LayoutContainer container = ProductionScreen.getInstance().getLayout(5);
            AnimatedSprite sprite = getAnimatedSprite(0);
            tipEffect.setPosition(container.getX() + sprite.getX() + getX(), container.getY() + sprite.getY() + getY());
          }
        }
        else {
          costLabel.setActive(false);
        }
      }
      refreshSelection();
    }

    @Override
    public final boolean onTouchUp(float x, float y) {
      // A tap inside the widget finishes the contract without payment only while the last computed
      // cost is 0.
      if ((selectedUnit != null) && (!selectedUnit.completed) && (cost == 0))
      {
        if (containsRect(0, 0, PointerInput.getPointerX(0), PointerInput.getPointerY(0)))
        {
          finishSelection();
          return true;
        }
      }
      return super.onTouchUp(x, y);
    }

    @Override
    public final boolean onTouchMove(float x, float y) {
      Contract selectedTroop = ProductionScreen.getInstance().draggedUnit;
      GeomUtil.tmpInts[0] = (int)position.x;
      GeomUtil.tmpInts[1] = (int)position.y;
      GeomUtil.tmpInts[2] = getWidth();
      GeomUtil.tmpInts[3] = getHeight();

      // The widget rectangle, offset by the touch x and y, is the hit area for both drag cases
      // below.
      int left = (int)(GeomUtil.tmpInts[0] + x);
      int top = (int)(GeomUtil.tmpInts[1] + y);
      // A dragged unit released over an empty slot is copied with copyState into pendingUnit and
      // placed through requestTarget.
      if (selectedTroop != null) {
        if ((GeomUtil.isInRect(PointerInput.getPointerX(0), PointerInput.getPointerY(0), left, top, left + GeomUtil.tmpInts[2], top + GeomUtil.tmpInts[3])) && (selectedUnit == null))
        {
          pendingUnit = selectedTroop.copyState();
          requestTarget();
        }
      }
      else if ((selectedUnit != null) && (selectedUnit.completed) && (GeomUtil.isInRect(InputManager.getPrevMoveX(), InputManager.getPrevMoveY(), left, top, left + GeomUtil.tmpInts[2], top + GeomUtil.tmpInts[3])) && (ProductionScreen.getInstance().inputEnabled))
      {
        // Collect only if the storage has room for the finished units.
        if (Resources2.getTotalStored() + selectedUnit.slot.count.getValue() <= Resources2.getResourceAmount(5))
        {
          // Collection sends the units to a point a quarter of the way down this widget, spawns
          // the decoded reward there, and detaches the contract from its listener. It then resets
          // the slot to the empty look.
          LayoutContainer container = ProductionScreen.getInstance().getLayout(5);
          Contract selectedUnitCopy = selectedUnit;
          int targetX = container.getX() + getX() + getWidth() / 2;
          int targetY = container.getY() + getY() + getHeight() / 4;
          selectedUnitCopy.slot.createOrder(targetX, targetY);
          Collectable.spawnAtSpot(0, GLLib.decodeValue(selectedUnitCopy.rewardId), targetX, targetY);
          StatsReporter.trackEventBasic(232170, 231685, 0, selectedUnitCopy.slot.count.getValue(), OdsTables.getIntValue(44, 29, selectedUnitCopy.slot.kind.getValue()), 0, 0, 0, GLLib.decodeValue(selectedUnitCopy.rewardId));
          selectedUnitCopy.listener.onDetach(selectedUnitCopy);
          TextManager.getText(selectedUnitCopy.getRewardId());
          GLLib.decodeValue(selectedUnitCopy.rewardId);
          AnalyticsTracker.onSessionStart();
          selectedUnit = null;
          tipEffect = null;
          getTextItemSprite(6).setActive(false);
          getTextLabel(3).setActive(true);
          getAnimatedSprite(0).setAnimId(56);
        }
        else
        {
          // With storage full, a centred text effect is shown and UpgradeMenu2 is asked for its
          // next step.
          EmitterConfig emitterConfig = new EmitterConfig(TextManager.getText(53), GLLib.getScreenWidth() / 2, GLLib.getScreenHeight() / 2, false, FontManager.getPrimaryFontSprite());
          ScreenManager.getInstance().addEffect(emitterConfig);
          UpgradeMenu2.getInstance().requestNext();
        }
      }
      return super.onTouchMove(x, y);
    }

    /**
     * If every slot of the pending contract is done, the contract starts at once. Otherwise
     * ProductionScreen receives it along with this menu, which implements EnterExitListener.
     */
    final void requestTarget()
    {
      if (pendingUnit.allSlotsDone())
      {
        pendingUnit.releaseSlots();
        pendingUnit.start();
        pendingUnit.showLongAlert();
        return;
      }

      ProductionScreen.getInstance().submitReward(pendingUnit, this);
    }

    @Override
    public final void onEnter3()
    {
      requestTarget();
    }

    @Override
    public final void onExit2()
    {
      bindTarget(pendingUnit, false);
    }

    /**
     * When showAnim is true, shows the contract's icon at alpha 127 as a preview. Otherwise label
     * 3 shows instead. A failure reading the kind falls back to kind 0.
     */
    final void bindTarget(Contract contract, boolean showAnim)
    {
      pendingUnit = contract;
      AnimatedSprite effect = getAnimatedSprite(1);
      TextLabel textLabel = getTextLabel(3);
      effect.setActive(showAnim);
      effect.setZoom(1.0F);
      effect.clearState();
      getLayout(5).getRectOnScreen(GeomUtil.tmpInts, 0, 0);
      effect.fitToRect(GeomUtil.tmpInts, true, true, true);
      textLabel.setActive(!showAnim);
      if (showAnim) {
        int kindId = 0;
        try {
          kindId = contract.slot.kind.getValue();
        } catch (Exception e) {
          e.printStackTrace();
        }
        effect.setImageId(DropTable.getSlotCount(kindId));
        effect.setAnimId(DropTable.getBaseAmount(kindId));
        effect.setAlpha(127);
      }
    }

    @Override
    public final boolean draw(float x, float y)
    {
      // While the tip animation runs, only the background, tip, icon and timer are drawn, in that
      // order, so the tip sits between the background and the icon.
      if (tipEffect != null)
      {
        getAnimatedSprite(0).draw(getX() + x, getY() + y);
        tipEffect.draw2();
        getAnimatedSprite(1).draw(getX() + x, getY() + y);
        getTextLabel(7).draw(getX() + x, getY() + y);
      }
      else
      {
        super.draw(x, y);
      }
      if (rewardEffect != null)
      {
        rewardEffect.draw2();
      }
      return true;
    }

    public static TroopDeployMenu getInstance()
    {
      return (TroopDeployMenu)ScreenManager.getScreen(11);
    }
}
