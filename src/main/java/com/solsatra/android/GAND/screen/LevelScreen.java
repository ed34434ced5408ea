/*
 * Screen 29 in ScreenManager. onBack registers it as AchievementEntry's tap listener and as a
 * Resources2 listener, and resume removes both, so storage changes rebuild the board only between
 * those calls. buildBoard lists every held resource that has a trade price and preselects the
 * first one once per opening, and setCount switches the offer to another kind. onHit steps the
 * count and the asking total. Action 11 copies the offer into pending with a randomized deadline
 * and then clears it.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.ResourceListener;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.actor.BoardLevel;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.board.MarketState;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.listener.CountListener;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

/**
 * Lets the player pick a stored resource, its quantity and its price, and put it up for trade.
 */
public final class LevelScreen extends SoundControlPanel implements CountListener, ResourceListener {
   /**
    * Price per unit. Actions 12 and 13 move the total by this amount, and actions 14 and 15
    * recompute it from the new total.
    */
   private int step;
   /**
    * Asking total for the whole offer. It is shown in text 8 and written into pending on action
    * 11.
    */
   private int currentValue;

   /**
    * Trade slot that action 11 fills in. This class only reads the reference and never creates it,
    * so it has to be set before that action runs.
    */
   MarketState pending;
   /**
    * Kind and count being offered. Kind 0 means nothing is selected, and action 11 then does
    * nothing.
    */
   private DropTable offer;
   /**
    * Counter and delay for holding a stepper button down; onChildHit uses them.
    */
   private int retryCount;
   private int retryDelay;
   private LinearLayout board;
   /**
    * Whether buildBoard has already preselected a resource since the last onBack.
    */
   private boolean initialized;

   public LevelScreen(int type, short[][] data) {
      super(type, data);
      this.offer = new DropTable(0, 0);
      this.markLocked();
   }

   public static LevelScreen getInstance() {
      return (LevelScreen)ScreenManager.getScreen(29);
   }

   /**
    * Buttons 12 and 13 end up selected only when fewer than two units of the offered kind are
    * held, because the second call on each button decides.
    */
   private void updateButtons() {
      int quantity = Resources2.getResourceAmount(this.offer.kind.getValue());
      this.getChildAsJ(12)
         .setSelected(quantity > 1 ? true : false);
      this.getChildAsJ(12)
         .setSelected(quantity < 2 ? true : false);
      this.getChildAsJ(13)
         .setSelected(quantity > 1 ? true : false);
      this.getChildAsJ(13)
         .setSelected(quantity < 2 ? true : false);
   }

   /**
    * Scans resource ids 6 to 113. totalQuantity sums every held amount, tradable or not, but only
    * kinds with a positive trade price get a board entry. The first such kind after onBack becomes
    * the offer, with count 1 and a total of one unit's cost.
    */
   private void buildBoard() {
      this.board.onFocusLost();
      int totalQuantity = 0;
      AchievementEntry template = AchievementEntry.getInstance();

      for (int i = 6; i < 114; i++) {
         if (Resources2.getResourceAmount(i) > 0) {
            totalQuantity += Resources2.getResourceAmount(i);
            if (DropTable.getTradePrice(i) > 0) {
               AchievementEntry item = (AchievementEntry)template.setHighlighted(true);
               item.bindItemById(i);
               item.dimmed = true;
               this.board.addChild(item);
               if (!this.initialized) {
                  AnimatedSprite levelAnim = this.getChildAsM(6);
                  levelAnim.setActive(true);
                  levelAnim.setImageId(DropTable.getSlotCount(i));
                  levelAnim.setAnimId(DropTable.getBaseAmount(i));
                  this.getChildAsJ(12)
                     .setActive(true);
                  this.getChildAsJ(13)
                     .setActive(true);
                  this.getChildAsJ(14)
                     .setActive(true);
                  this.getChildAsJ(15)
                     .setActive(true);
                  this.getChildAsText(5)
                     .setActive(true);
                  this.offer.init(i, 1);
                  this.step = this.offer.getCost();
                  this.currentValue = this.step;
                  MessageBuilder msgSlot = TextManager.getTextHolder(16800).appendNumber(this.offer.count.getValue(), 1);
                  ArrayList<TextArg> args0 = msgSlot.parts;
                  String msgText = msgSlot.build();
                  this.getChildAsText(5)
                     .setItemsAndText(16800, args0, msgText);
                  int yieldSize = TextManager.getHeaderId(3);
                  MessageBuilder msgYield = TextManager.getTextHolder(yieldSize).appendNumber(this.offer.getCost(), 1);
                  ArrayList<TextArg> args1 = msgYield.parts;
                  msgText = msgYield.build();
                  this.getChildAsText(8)
                     .setItemsAndText(yieldSize, args1, msgText);
                  this.initialized = true;
               }
            }
         }
      }

      // Shows storage use against resource 5 as the limit. For example, 30 items held against 120
      // gives text built from those two numbers and a bar filled to 0.25.
      TextManager.formatAndSend(totalQuantity, Resources2.getResourceAmount(5), this.getChildAsText(16));
      this.getChildAsBar(17).setFillRatio((float)totalQuantity / (float)Resources2.getResourceAmount(5));
      this.updateButtons();
   }

   @Override
   public final void onResourceChanged(int resourceId) {
      this.buildBoard();
   }

   @Override
   public final void resume() {
      // Undoes both registrations made in onBack before the parent's resume runs.
      AchievementEntry.tapListener = null;
      Resources2.removeListener(this);
      super.resume();
      SoundManager.playSound(75, GLLib.getScreenWidth() >> 1);
   }

   @Override
   public final void setCount(int count) {
      this.offer.init(count, 1);
      this.step = this.offer.getCost();
      this.currentValue = this.step;
      AnimatedSprite items = this.getChildAsM(6);
      items.setImageId(DropTable.getSlotCount(count));
      items.setAnimId(DropTable.getBaseAmount(count));
      MessageBuilder msgSlot = TextManager.getTextHolder(16800).appendNumber(this.offer.count.getValue(), 1);
      ArrayList<TextArg> args0 = msgSlot.parts;
      String msgText = msgSlot.build();
      this.getChildAsText(5)
         .setItemsAndText(16800, args0, msgText);
      int yieldSize = TextManager.getHeaderId(3);
      MessageBuilder msgYield = TextManager.getTextHolder(yieldSize).appendNumber(this.offer.getCost(), 1);
      ArrayList<TextArg> args1 = msgYield.parts;
      msgText = msgYield.build();
      this.getChildAsText(8)
         .setItemsAndText(yieldSize, args1, msgText);
      SoundManager.playSound(32, GLLib.getScreenWidth() >> 1);
      DropTable.applyTypeLayout(this.getChildAsM(4), count);
   }

   @Override
   public final void onHit(int actionId) {
      if (actionId != -1) {
         int headerUnavail;
         switch (actionId) {
            case 9:
               ResultScreen.getInstance().finish();
               this.resume();
               break;
            case 11:
               if (this.offer.kind.getValue() != 0) {
                  MarketState trade = this.pending;
                  // The copy is made before offer.apply and init(0, 0) reset the offer, so pending
                  // keeps the kind and count.
                  DropTable resultEntry = new DropTable(this.offer.kind.getValue(), this.offer.count.getValue());
                  headerUnavail = this.currentValue;
                  trade.mode = 3;
                  trade.dropTable = resultEntry;
                  trade.setCurrentValue(headerUnavail);
                  long nowTime = TimerManager.getCurrentTime();
                  // A random base in the 4320000 to 10800000 range is divided by the kind's trade
                  // price (integer division first) and then scaled by the asking total. For
                  // example, a base of 7200000, a price of 10 and a total of 30 give 720000 times
                  // 30 = 21600000 added to the current time.
                  trade.deadline = MathUtil.randomIntInRange(4320000, 10800000)
                        / DropTable.getTradePrice(trade.dropTable.kind.getValue())
                        * headerUnavail
                     + nowTime;
                  QuestManager.getInstance().dispatchEvent(159, trade.dropTable.kind.getValue(), trade.dropTable.count.getValue(), 0, 0);
                  SaveManager.markDirty(60);
                  this.offer.apply();
                  this.offer.init(0, 0);
                  this.step = 0;
                  this.currentValue = this.step;
                  this.resume();
                  BoardLevel.current().showRewardPanel();
                  SoundManager.playSound(16, GLLib.getScreenWidth() >> 1);
               }
               break;
            case 12: {
               // Steps the count down and wraps from 1 to the cap of min(10, held). With 4 held,
               // count 1 becomes 4 and the total becomes 4 steps, while count 3 becomes 2 and the
               // total drops by one step.
               int limit = Math.min(10, Resources2.getResourceAmount(this.offer.kind.getValue()));
               int chapter = this.offer.count.getValue() == 1 ? limit : this.offer.count.getValue() - 1;
               this.offer.setCount(chapter);
               if (chapter == limit) {
                  this.currentValue = chapter * this.step;
               } else {
                  this.currentValue -= this.step;
               }

               this.getChildAsText(5)
                  .selectOption(16800, this.offer.count.getValue());
               int headerSelected = TextManager.getHeaderId(3);
               MessageBuilder msgSel = TextManager.getTextHolder(headerSelected).appendNumber(this.currentValue, 1);
               ArrayList<TextArg> argsSel = msgSel.parts;
               String msgSelText = msgSel.build();
               this.getChildAsText(8)
                  .setItemsAndText(headerSelected, argsSel, msgSelText);
               SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
               break;
            }
            case 13: {
               int cap = Math.min(10, Resources2.getResourceAmount(this.offer.kind.getValue()));
               // Steps the count up and wraps from the cap back to 1, where the total resets to
               // one step.
               int highlightSizeLabel = this.offer.count.getValue() == cap ? 1 : this.offer.count.getValue() + 1;
               this.offer.setCount(highlightSizeLabel);
               if (highlightSizeLabel == 1) {
                  this.currentValue = this.step;
               } else {
                  this.currentValue += this.step;
               }

               this.getChildAsText(5)
                  .selectOption(16800, this.offer.count.getValue());
               int yieldHeader = TextManager.getHeaderId(3);
               MessageBuilder msgYieldx = TextManager.getTextHolder(yieldHeader).appendNumber(this.currentValue, 1);
               ArrayList<TextArg> argsYield = msgYieldx.parts;
               String msgYieldText = msgYieldx.build();
               this.getChildAsText(8)
                  .setItemsAndText(yieldHeader, argsYield, msgYieldText);
               SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
               break;
            }
            case 14: {
               // With count 0, the per-unit division below would divide by zero, so price changes
               // are ignored when there is no offer.
               if (this.offer.count.getValue() == 0) {
                  break;
               }
               // Lowers the total by 1, with a floor of one per unit, and wraps to the trade price
               // times the count. With count 3, a total of 10 becomes 9 with step 3. A total of 3
               // wraps to 15 with step 5 when the price is 5.
               int lowerBound = this.currentValue + -1;
               if (lowerBound >= this.offer.count.getValue()) {
                  this.currentValue--;
               } else {
                  lowerBound = DropTable.getTradePrice(this.offer.kind.getValue()) * this.offer.count.getValue();
                  this.currentValue = lowerBound;
               }

               this.step = lowerBound / this.offer.count.getValue();
               headerUnavail = TextManager.getHeaderId(3);
               MessageBuilder msgYieldxx = TextManager.getTextHolder(headerUnavail).appendNumber(this.currentValue, 1);
               ArrayList<TextArg> argsYield = msgYieldxx.parts;
               String msgYieldText = msgYieldxx.build();
               this.getChildAsText(8)
                  .setItemsAndText(headerUnavail, argsYield, msgYieldText);
               SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
               break;
            }
            case 15: {
               if (this.offer.count.getValue() == 0) {
                  break;
               }
               // Raises the total by 1, up to the trade price times the count, and wraps to the
               // count. With count 2 and price 5, a total of 10 wraps to 2 and the step becomes 1.
               int upperBound = this.currentValue + 1;
               if (upperBound <= DropTable.getTradePrice(this.offer.kind.getValue()) * this.offer.count.getValue()) {
                  this.currentValue++;
               } else {
                  upperBound = this.offer.count.getValue();
                  this.currentValue = upperBound;
               }

               this.step = upperBound / this.offer.count.getValue();
               headerUnavail = TextManager.getHeaderId(3);
               MessageBuilder msgYieldxxx = TextManager.getTextHolder(headerUnavail).appendNumber(this.currentValue, 1);
               ArrayList<TextArg> argsYield = msgYieldxxx.parts;
               String msgYieldText = msgYieldxxx.build();
               this.getChildAsText(8)
                  .setItemsAndText(headerUnavail, argsYield, msgYieldText);
               SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
               break;
            }
            case 19:
               this.resume();
         }

         // Runs after every action id except -1, including the actions that call resume.
         this.updateButtons();
      }
   }

   @Override
   public final void onChildHit(int id) {
      // Holding a stepper button repeats its action. While the hold is 400 or shorter, the
      // counters reset. After that, a repeat fires whenever the hold exceeds retryCount times
      // retryDelay; each repeat raises the count and cuts the delay by 50. The thresholds run 400,
      // 700, 900, 1000, 1000, 900, so after the fourth repeat every call fires.
      if (id == 13 || id == 12 || id == 14 || id == 15) {
         if (!InputManager.isHeldLongerThan(400)) {
            this.retryCount = 1;
            this.retryDelay = 400;
         } else if (InputManager.isHeldLongerThan(this.retryCount * this.retryDelay)) {
            this.retryCount++;
            this.retryDelay -= 50;
            this.onHit(id);
         }
      }
   }

   @Override
   public final void onBack() {
      // Resetting initialized lets the next buildBoard preselect the first tradable resource
      // again.
      this.initialized = false;
      AchievementEntry.tapListener = this;
      super.onBack();
      Resources2.addListener(this);
   }

   @Override
   public final void onSuspend() {
      // A new board is built each time. buildBoard fills it before scroll child 10 is sized, so
      // the scroll size reflects every entry.
      this.board = new LinearLayout(0, 2);
      this.board.spacing = 20;
      this.buildBoard();
      ScrollContainer scroll = this.getScrollChild(10);
      scroll.setSpacing(this.board.getWidth(), this.board.getHeight());
      scroll.setPageContent(1, this.board);
   }
}
