/*
 * Acts as the order controller attached to one building: it holds three drop tables, a coin and a
 * gem reward, and a cooldown, and drives the building's display through its primary and secondary
 * commands. recalculateRewards fills the tables and rewards from game tables and config, and
 * populateUi shows them. runRewardSequence pays out, then reset moves the controller to the next
 * queued building or stops listening. Resource changes, timer expiry and select all lead into
 * refreshState, and saveState and restoreState persist tier, text, cooldown, slots and rewards
 * under fixed keys.
 */
package com.solsatra.android.GAND.rewards;

import com.solsatra.android.GAND.accident.AchievementTracker;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.LayerManager;
import com.solsatra.android.GAND.accident.MinigameController;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.OrderManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.ResourceListener;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.callbacks.Selector;
import com.solsatra.android.GAND.core.AnalyticsTracker;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.StyledSprite;
import com.solsatra.android.GAND.screen.BlinkingBar;
import com.solsatra.android.GAND.screen.ConfirmScreen;
import com.solsatra.android.GAND.screen.ItemListScreen;
import com.solsatra.android.GAND.screen.ItemUpgradeMenu;
import com.solsatra.android.GAND.screen.LayoutContainer;
import com.solsatra.android.GAND.screen.TextLabel;
import com.solsatra.android.GAND.sns.GameConfig;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.secure.SecureInt;
import com.solsatra.gllib.timer.Timer;
import com.solsatra.gllib.timer.TimerCallback;

import java.util.ArrayList;

import org.json.JSONObject;

public class RewardSlot
  implements Selector, ResourceListener, TimerCallback
{
  /**
   * Set by reset while it waits on the timer it creates; refreshState sends nothing while this is
   * set and the slot is ready, and onExpired clears it.
   */
  public boolean awaitingReply;
  /**
   * Time when the cooldown ends, or -1 when the slot is ready; isReady tests exactly this value.
   */
  public long cooldownEnd = -1L;
  /**
   * Rewards are kept in SecureInt and read through getValue; gem payouts add the quest boost on
   * top at read time.
   */
  SecureInt coinReward = new SecureInt();
  SecureInt gemReward = new SecureInt();
  protected int textId;
  protected int kind;
  protected BattleScene order;
  /**
   * After recalculateRewards, slots whose kind is 6 or more carry a requested count, and lower
   * kinds are initialised with count 0.
   */
  protected DropTable[] slots = new DropTable[3];
  protected int tier;
  /**
   * Completion state captured at the last ready refresh; onResourceChanged refreshes only when
   * isComplete no longer matches it.
   */
  protected boolean wasReady;

  /**
   * Leaves order unset and does not register a resource listener.
   */
  public RewardSlot()
  {
    initSlots();
  }

  public RewardSlot(BattleScene building)
  {
    initSlots();
    setOrder(building);
    // kind is the building's mask 26 with 8 folded into 1, so type 8 buildings share kind 1
    // rewards, texts and layers.
    this.kind = building.computeMask(26);
    if (this.kind == 8)
      this.kind = 1;
    Resources2.addListener(this);
  }

  private void setGemReward(int gems)
  {
    this.gemReward.setValue(gems);
  }

  private void setCoinReward(int coins)
  {
    this.coinReward.setValue(coins);
  }

  /**
   * Normal gems add the boost-two share of the base, truncated: 40 gems with a 0.25 bonus give 40
   * + 10 = 50.
   */
  private int boostedGemsNormal()
  {
    int gems = this.gemReward.getValue();
    return gems + (int)(gems * QuestManager.getBoostTwoBonus());
  }

  /**
   * Premium gems use the boost-one bonus instead, with the same truncation.
   */
  private int boostedGemsPremium()
  {
    int gems = this.gemReward.getValue();
    return gems + (int)(gems * QuestManager.getBoostOneBonus());
  }

  private void initSlots()
  {
    // Replaces every slot with a fresh empty DropTable; restoreState calls it again so loaded data
    // lands in new tables.
    for (int i = 0; ; i++)
    {
      if (i >= this.slots.length)
        return;
      this.slots[i] = new DropTable(0, 0);
    }
  }

  @Override
  public final void select(int index)
  {
    // Acts only once the cooldown has passed: clearing it makes the slot ready before refreshState
    // takes the ready path.
    if ((this.cooldownEnd != -1L) && (this.cooldownEnd < TimerManager.getCurrentTime()))
    {
      this.cooldownEnd = -1L;
      refreshState();
    }
  }

  public void restoreState(RecordStore store)
  {
    // Keys 22140 to 22145 plus 23143 and 23144 mirror saveState; the tier is marked placed before
    // the slots are rebuilt.
    this.tier = store.get(Integer.valueOf(22140)).getInt(0);
    this.textId = store.get(Integer.valueOf(22141)).getInt(0);
    this.cooldownEnd = store.get(Integer.valueOf(22142)).getLong(0L);
    OrderManager.markPlaced(this.tier);
    initSlots();
    for (int i = 0; ; i++)
    {
      if (i >= 3)
      {
        setGemReward(store.get(Integer.valueOf(23143)).getInt(0));
        setCoinReward(store.get(Integer.valueOf(23144)).getInt(0));
        // The refresh runs last so the display reflects the loaded cooldown and rewards; it uses
        // order, so setOrder must already have been called.
        refreshState();
        return;
      }
      this.slots[i].loadState(store.get(Integer.valueOf(i + 22143)).getRecords());
    }
  }

  @Override
  public final void onExpired(Timer timer)
  {
    this.awaitingReply = false;
    refreshState();
  }

  @Override
  public final void onResourceChanged(int type)
  {
    // Refreshes only for a ready slot that is not waiting on its timer, and only when completion
    // has flipped since the last ready refresh, so a resource change alone does not resend a
    // command.
    if ((!isReady()) || (this.awaitingReply) || (this.wasReady == isComplete()))
      return;
    refreshState();
  }

  @Override
  public final void onTick(Timer timer)
  {
  }

  public final void setOrder(BattleScene building)
  {
    // Attaching registers this object as the building's controller, which OrderSlotPool reads to
    // tell busy buildings apart.
    this.order = building;
    this.order.setController(this);
  }

  public final int getTier()
  {
    return this.tier;
  }

  public void recalculateRewards(int newTier)
  {
    this.tier = newTier;
    int orderNum = 0;
    for (int i = 0; i < 3; i++)
    {
      // A slot counts as an order item when table 40 row i, for this tier, holds a kind of 6 or
      // more. orderNum then picks weight 1.0, 0.7 or 0.5 and which of table floats 3, 4 or 5
      // scales coins and gems. Zero order items falls into the 0.5 and table 5 branch.
      boolean isOrder = OdsTables.getIntValue(40, i + 0, this.tier) >= 6;
      if (isOrder)
        orderNum++;
    }
    float weight = orderNum == 1 ? 1.0F : orderNum == 2 ? 0.7F : 0.5F;
    float countFactor;
    if (orderNum == 1)
      countFactor = OdsTables.getTableFloat(3);
    else if (orderNum == 2)
      countFactor = OdsTables.getTableFloat(4);
    else
      countFactor = OdsTables.getTableFloat(5);
    JSONObject orderParams = GameConfig.getInstance().config.optJSONObject("order_params");
    // The optional order_params.request_multiplier config value, default 1.0, scales requested
    // amounts along with weight.
    float dropMultiplier = weight * (orderParams == null ? 1.0F : (float)orderParams.optDouble("request_multiplier", 1.0));
    int recipeTotal = 0;
    int tradeTotal = 0;
    for (int i = 0; i < 3; i++)
    {
      int slotKind = OdsTables.getIntValue(40, i + 0, this.tier);
      if (slotKind < 6)
      {
        this.slots[i].init(slotKind, 0);
      }
      else
      {
        // numDrops is the kind's factor from table 44 times log2 of the level scaled by table
        // float 32, times dropMultiplier, rounded up by the +0.999 before truncation: 2.3 becomes
        // 3 while 3.0 stays 3.
        int numDrops = (int)(OdsTables.getFloatValue(44, 21, slotKind) * MathUtil.log2((int)(Progression.getLevel() * OdsTables.getTableFloat(32))) * dropMultiplier + 0.999F);
        // rewardIndex first holds the roll count from table int 53 and is then overwritten with
        // the averaged result, so a slot asks for between 1 and numDrops items. Rolls of 1, 4 and
        // 2 with numDrops 4 give 7 / 3 = 2 after integer division.
        int rewardIndex = OdsTables.getTableInt(53);
        int randomResult = 0;
        // average of several rolls
        for (int roll = 0; roll < rewardIndex; roll++)
          randomResult += MathUtil.randomIntInRange(1, numDrops + 1);
        rewardIndex = randomResult / rewardIndex;
        this.slots[i].init(slotKind, rewardIndex);
        // Trade prices feed the gem reward and recipe values feed the coin reward, each weighted
        // by the requested count.
        tradeTotal += DropTable.getTradePrice(slotKind) * rewardIndex;
        recipeTotal += rewardIndex * DropTable.getRecipeValue(slotKind);
      }
    }
    // Coins scale recipeTotal by countFactor and a random factor between table floats 30 and 31,
    // rounded up the same way.
    int coins = (int)(recipeTotal * countFactor * MathUtil.randomFloatInRange(OdsTables.getTableFloat(30), OdsTables.getTableFloat(31)) + 0.999F);
    int buildingType = this.order.computeMask(19);
    int gems;
    // Kind 1 gems use rate row 7, 6, 8 or 9 by building type (mask 19), bonus table int 54, random
    // range 22 to 23 and minimum table int 38. Other kinds use rows 11, 10, 12 or 13 times the
    // order type multiplier, with bonus 55, range 26 to 27 and minimum 37.
    if (this.kind == 1)
    {
      int rateIndex = buildingType == 0 ? 7 : buildingType == 1 ? 6 : buildingType == 2 ? 8 : 9;
      int bonus = OdsTables.getTableInt(54);
      int baseGems = (int)(countFactor * OdsTables.getTableFloat(rateIndex) * tradeTotal * MathUtil.randomFloatInRange(OdsTables.getTableFloat(22), OdsTables.getTableFloat(23)) + 0.999F) + bonus;
      gems = Math.max(OdsTables.getTableInt(38), baseGems);
    }
    else
    {
      int rateIndex = buildingType == 0 ? 11 : buildingType == 1 ? 10 : buildingType == 2 ? 12 : 13;
      int bonus = OdsTables.getTableInt(55);
      int baseGems = (int)(countFactor * (OdsTables.getTableFloat(rateIndex) * OrderManager.getTypeMultiplier(this.order.computeMask(19))) * tradeTotal * MathUtil.randomFloatInRange(OdsTables.getTableFloat(26), OdsTables.getTableFloat(27)) + 0.999F) + bonus;
      gems = Math.max(OdsTables.getTableInt(37), baseGems);
    }
    int textIdMin;
    int textIdMax;
    // Text ids come from a window chosen by building type and kind: 30 ids wide for types 0 to 2
    // and for other types of kind 0. Kind 1 buildings of other types pick a 10-wide window by the
    // building's mode, falling back to the single id 16493.
    switch (this.order.computeMask(19))
    {
    case 0:
      textIdMin = this.kind == 0 ? 20630 : 20510;
      textIdMax = this.kind == 0 ? 20659 : 20539;
      break;
    case 1:
      textIdMin = this.kind == 0 ? 20660 : 20540;
      textIdMax = this.kind == 0 ? 20689 : 20569;
      break;
    case 2:
      textIdMin = this.kind == 0 ? 20690 : 20570;
      textIdMax = this.kind == 0 ? 20719 : 20599;
      break;
    default:
      if (this.kind == 0)
      {
        textIdMin = 20600;
        textIdMax = 20629;
        break;
      }
      switch (GLLib.decodeInt(this.order.mode))
      {
      case 0:
        textIdMin = 20480;
        textIdMax = 20489;
        break;
      case 1:
        textIdMin = 20490;
        textIdMax = 20499;
        break;
      case 2:
        textIdMin = 20500;
        textIdMax = 20509;
        break;
      default:
        textIdMin = 16493;
        textIdMax = 16493;
        break;
      }
      break;
    }
    // The +1 lets the last id be picked, since the upper bound is exclusive, as pickOrder's index
    // use of randomIntInRange shows.
    this.textId = MathUtil.randomIntInRange(textIdMin, textIdMax + 1);
    // Re-reads order_params so reward_multiplier, default 1.0, scales both final rewards, with the
    // int cast truncating toward zero.
    orderParams = GameConfig.getInstance().config.optJSONObject("order_params");
    float rewardMultiplier;
    if (orderParams == null)
      rewardMultiplier = 1.0F;
    else
      rewardMultiplier = (float)orderParams.optDouble("reward_multiplier", 1.0);
    setGemReward((int)(gems * rewardMultiplier));
    setCoinReward((int)(coins * rewardMultiplier));
  }

  public RecordStore saveState()
  {
    RecordStore store = new RecordStore();
    // Keys must stay in step with restoreState: 22140 tier, 22141 text id, 22142 cooldown, 22143
    // to 22145 the three slots, 23143 gems and 23144 coins. The stored gems are the unboosted
    // base.
    store.put(22140, new Variant(this.tier));
    store.put(22141, new Variant(this.textId));
    store.put(22142, new Variant(this.cooldownEnd));
    for (int i = 0; ; i++)
    {
      if (i >= 3)
      {
        store.put(23143, new Variant(this.gemReward.getValue()));
        store.put(23144, new Variant(this.coinReward.getValue()));
        return store;
      }
      store.put(22143 + i, new Variant(this.slots[i].saveState()));
    }
  }

  public final int getKind()
  {
    return this.kind;
  }

  protected void populateUi()
  {
    ItemListScreen screen = ItemListScreen.getInstance();
    // The shared screen is reset and bound to this slot before layout 7 is cleared and refilled,
    // so rows from a previously shown order do not remain.
    screen.onFocusLost();
    screen.setItem(this);
    LayoutContainer layout = screen.getLayout(7);
    layout.alignMode = 2;
    layout.clearChildren();
    for (int i = 0; i < 3; i++)
    {
      DropTable slot = this.slots[i];
      // Only slots with kind 6 or more get a row, and row.index depends on this slot's kind.
      if (slot.kind.getValue() >= 6)
      {
        ItemUpgradeMenu row = (ItemUpgradeMenu)ItemUpgradeMenu.getInstance().setHighlighted(true);
        if (this.kind == 1)
          row.index = 245587;
        else
          row.index = 245586;
        row.setItem(slot, DropTable.isKindValid(slot.kind.getValue()));
        layout.addChild(row, 0, 0);
      }
    }
    if (this.kind == 1)
    {
      // The gem icon character depends on whether the matching boost is active, and the shown gem
      // count already includes that boost.
      MessageBuilder rewardText = TextManager.getTextHolder(16682).appendChar(QuestManager.hasBoostOne() ? '\u280a' : '\u2800').appendNumber(boostedGemsPremium(), 1).appendChar('\u2807').appendNumber(this.coinReward.getValue(), 1);
      ArrayList<TextArg> rewardArgs = rewardText.parts;
      String rewardString = rewardText.build();
      screen.getLabel(5).setItemsAndText(16682, rewardArgs, rewardString);
    }
    else
    {
      MessageBuilder rewardText = TextManager.getTextHolder(16682).appendChar(QuestManager.hasBoostTwo() ? '\u2809' : '\u2808').appendNumber(boostedGemsNormal(), 1).appendChar('\u2807').appendNumber(this.coinReward.getValue(), 1);
      ArrayList<TextArg> rewardArgs = rewardText.parts;
      String rewardString = rewardText.build();
      screen.getLabel(5).setItemsAndText(16682, rewardArgs, rewardString);
    }
    // Button 6 stays inactive until this kind's phase is done.
    if (!OrderManager.isPhaseDone(this.kind))
      screen.getButton(6).setActive(false);
    // Labels 2 and 3 show the building's level as decoded mode + 1 and + 2, so mode 0 shows 1 and
    // 2.
    MessageBuilder levelText = TextManager.getTextHolder(69).appendNumber(GLLib.decodeInt(this.order.mode) + 1, 1);
    ArrayList<TextArg> levelArgs = levelText.parts;
    String levelString = levelText.build();
    screen.getLabel(2).setItemsAndText(69, levelArgs, levelString);
    MessageBuilder nextLevelText = TextManager.getTextHolder(69).appendNumber(GLLib.decodeInt(this.order.mode) + 2, 1);
    ArrayList<TextArg> nextLevelArgs = nextLevelText.parts;
    String nextLevelString = nextLevelText.build();
    screen.getLabel(3).setItemsAndText(69, nextLevelArgs, nextLevelString);
    screen.getLabel(4).setIndexText(this.textId);
    screen.getLabel(1).setIndexText(this.order.computeMask(27));
    ArrayList<Unit> buildings = CityManager.getInstance().currentCity.getBuildingsOfType(this.kind);
    if (this.kind == 1)
      buildings.addAll(CityManager.getInstance().currentCity.getBuildingsOfType(8));
    int buildingCount = buildings.size();
    int readyCount = 0;
    for (int i = 0; i < buildingCount; i++)
    {
      BattleScene building = (BattleScene)buildings.get(i);
      if (building.hasController() && building.controller.isReady())
        readyCount++;
    }
    // Buttons 10 and 11 need at least two ready controllers among this kind's buildings, with kind
    // 1 again including type 8.
    if (readyCount < 2)
    {
      screen.getButton(11).setActive(false);
      screen.getButton(10).setActive(false);
    }
    // When mask 3 is 0, the progress bar and level labels are hidden. Otherwise modes 0 and 1
    // build the bar from masks 4 and 5, and mode 2 hides the next-level side and moves label 2
    // halfway toward label 3.
    if (this.order.computeMask(3) == 0)
    {
      screen.getBar(13).setActive(false);
      screen.getLabel(2).setActive(false);
      screen.getLabel(3).setActive(false);
    }
    else
    {
      BlinkingBar bar = screen.getBar(13);
      bar.setOverlay(4499404, 1);
      switch (GLLib.decodeInt(this.order.mode))
      {
      case 0:
        this.order.buildTrail(bar, this.order.computeMask(4));
        break;
      case 1:
        this.order.buildTrail(bar, this.order.computeMask(5));
        break;
      case 2:
        bar.setActive(false);
        screen.getLabel(3).setActive(false);
        screen.getBar(13).setActive(false);
        screen.getLabel(2).setOffsetX(screen.getLabel(2).getX() + (screen.getLabel(3).getX() - screen.getLabel(2).getX()) / 2);
        break;
      default:
        break;
      }
    }
    this.order.bindPanel(screen.getPanel(0));
  }

  public final boolean isReady()
  {
    return this.cooldownEnd == -1L;
  }

  public final long getRemainingCooldown()
  {
    return this.cooldownEnd - TimerManager.getCurrentTime();
  }

  protected final void moveSlotsToInventory()
  {
    // GeomUtil.tmpFloats is a shared static array, overwritten for each slot with a positive
    // count, whose three values position the sprite spawned before the slot is applied.
    for (int i = 0; ; i++)
    {
      if (i >= this.slots.length)
        return;
      DropTable slot = this.slots[i];
      if (slot.count.getValue() > 0)
      {
        GeomUtil.tmpFloats = this.order.toScreenCoords(this.order.getRenderMode());
        this.order.effects.add(new StyledSprite(GeomUtil.tmpFloats[0], GeomUtil.tmpFloats[1], GeomUtil.tmpFloats[2], slot));
        slot.apply();
      }
    }
  }

  public final void startCooldown()
  {
    // 30 minutes
    this.cooldownEnd = (TimerManager.getCurrentTime() + 1800000L);
  }

  public final boolean isAwaitingReply()
  {
    return this.awaitingReply;
  }

  /**
   * Ready and not waiting: sends the primary command and takes a fresh completion snapshot. Ready
   * but waiting: does nothing. On cooldown: sends the secondary command.
   */
  public void refreshState()
  {
    if (isReady())
    {
      if (this.awaitingReply)
        return;
      this.order.sendPrimaryCommand();
      this.wasReady = isComplete();
      return;
    }
    this.order.sendSecondaryCommand();
  }

  public boolean isPlayable()
  {
    return true;
  }

  /**
   * A ready slot opens its details and pans the city view to 200 units right of the building's
   * center; a slot on cooldown opens the confirm screen in mode 2 instead.
   */
  public void claim()
  {
    if (isReady())
    {
      populateUi();
      CityManager.getInstance().cityView.panTo(200.0F + this.order.getCenterX(), this.order.getY(), 500, 0, 1);
    }
    else
    {
      ConfirmScreen.getInstance().setup(this, 2);
    }
  }

  public boolean isComplete()
  {
    return allSlotsFinished();
  }

  public boolean runRewardSequence()
  {
    // coins holds the coin reward, gems holds the boosted gem amount, and statsEventId
    // holds an id passed to the stats event.
    int coins = this.coinReward.getValue();
    int gems;
    int statsEventId;
    // Kind 1 pays boost-one gems and hides layer 3, other kinds pay boost-two gems and hide layer
    // 2, and layer 5 is hidden in both cases.
    if (this.kind == 1)
    {
      statsEventId = 232463;
      gems = boostedGemsPremium();
      LayerManager.getInstance().hideLayer(3, false);
    }
    else
    {
      statsEventId = 232464;
      gems = boostedGemsNormal();
      LayerManager.getInstance().hideLayer(2, false);
    }
    LayerManager.getInstance().hideLayer(5, false);
    // Coins, the rare item roll and the gem effects all start from the reward label's position.
    TextLabel orderTextLabel = ItemListScreen.getInstance().getLabel(5);
    int orderTextX = orderTextLabel.getX();
    int orderTextY = orderTextLabel.getY();
    SoundManager.playSound(25, GLLib.getScreenWidth() >> 1);
    Collectable.spawnAtSpot(0, coins, orderTextX, orderTextY);
    DropTable rareItem = OrderManager.rollRareItem(orderTextX, orderTextY);
    // Stats are recorded before moveSlotsToInventory applies the slots.
    StatsReporter.trackUnitItemsEvent(statsEventId, 245583, this.order, this.slots, gems, coins, new DropTable[] { rareItem });
    moveSlotsToInventory();
    // Kind 1 spawns the gems as a collectable and fires quest events 143 and 137; other kinds pass
    // the gems to spawnBoat and fire quest event 136.
    if (this.kind == 1)
    {
      Collectable.spawnAtSpot(3, gems, orderTextLabel.getX(), orderTextLabel.getY());
      QuestManager.getInstance().dispatchEvent(143, gems, 0, 0, 0);
      QuestManager.getInstance().dispatchEvent(137, 0, 0, 0, 0);
      AchievementTracker.getInstance().setCount(5, 1);
      AnalyticsTracker.onSessionStart();
    }
    else
    {
      MinigameController.spawnBoat(gems);
      QuestManager.getInstance().dispatchEvent(136, 0, 0, 0, 0);
      AchievementTracker.getInstance().setCount(6, 1);
      AnalyticsTracker.onSessionStart();
    }
    // reset runs last, since it may rebind this controller to another building and recompute its
    // rewards.
    reset();
    return true;
  }

  public void reset()
  {
    // The old building is released and queued, and its tier unmarked, before hasQueued is checked,
    // so the completed building is already part of that queue state.
    BattleScene completedOrder = this.order;
    completedOrder.clearController();
    OrderManager.recordCompleted(this.tier);
    OrderManager.enqueueOrder(completedOrder);
    OrderManager.unmarkPlaced(this.tier);
    if (OrderManager.hasQueued(this.kind, completedOrder))
    {
      // The next building's tier comes from pickOrderId; markPlaced runs after recalculateRewards
      // so it marks the new tier.
      setOrder(OrderManager.getQueued(this.kind, this.order));
      recalculateRewards(OrderManager.pickOrderId(this.order));
      if (isReady())
      {
        // A ready slot then waits table int 20 seconds: refreshState sends nothing until onExpired
        // clears awaitingReply and refreshes.
        this.awaitingReply = true;
        com.solsatra.gllib.timer.TimerManager.createTimer(GeomUtil.secondsToMillis(OdsTables.getTableInt(20)), -1, false, this);
      }
      OrderManager.markPlaced(this.tier);
      refreshState();
    }
    else
    {
      // With no queued building, this slot stays detached and stops receiving resource changes.
      Resources2.removeListener(this);
    }
  }

  public final boolean allSlotsFinished()
  {
    // True only when each of the three tables canAfford; isComplete delegates to this.
    for (int i = 0; i < 3; i++)
    {
      if (!this.slots[i].canAfford())
        return false;
    }
    return true;
  }

  public final BattleScene getOrder()
  {
    return this.order;
  }

  public final DropTable[] getSlots()
  {
    DropTable[] copy = new DropTable[3];
    for (int i = 0; ; i++)
    {
      if (i >= 3)
        return this.slots;
      copy[i] = this.slots[i];
    }
  }
}
