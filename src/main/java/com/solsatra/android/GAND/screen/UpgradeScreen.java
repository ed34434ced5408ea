/*
 * Drives a quest panel that switches between a five-step chain list and a detail view of the
 * current quest, with a live countdown. refreshView is the entry point. It sets listMode and calls
 * populateItems, which reloads currentQuest from QuestManager and shows widgets by mode and by the
 * active objective's template. It then picks the portrait animation. onHit flips the mode or hands
 * in resources for a template 152 objective, and update rewrites the timer label each frame.
 * resume arms layoutPending so onLanguageChanged repositions the detail-view widgets.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.actor.StatusPanel;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.quest.Quest;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;
import java.util.Iterator;

public final class UpgradeScreen extends SoundControlPanel {

   /**
    * Set by populateItems, and refreshView and onHit read it later, so populateItems must have run
    * first.
    */
   private Quest currentQuest;
   /**
    * True shows the chain list and false the detail view; button 2 flips it.
    */
   private boolean listMode = true;
   // onLanguageChanged only repositions the labels while this is set
   private boolean layoutPending = true;

   public UpgradeScreen(int id, short[][] data) {
      super(id, data);
      this.markLocked();
      this.setEffects(14, 13);
   }

   private void populateItems() {
      // Reloaded on every call so the panel follows whichever quest QuestManager currently holds.
      this.currentQuest = QuestManager.getInstance().getCurrentQuest();
      // The step is shown counting from one, so questStep 0 appears as 1, next to the remaining
      // time of timer 3.
      String step = String.valueOf(QuestManager.getInstance().questStep + 1);
      long remaining = TimerManager.getInstance().getRemainingTime(3);
      MessageBuilder timerText = TextManager.getTextHolder(16580).appendString(step).appendString(TextManager.formatDuration(remaining));
      ArrayList<TextArg> timerParts = timerText.parts;
      String timerString = timerText.build();
      this.getTextLabel(4).setItemsAndText(16580, timerParts, timerString);
      // List-view widgets follow listMode, while the detail-view widgets from label 33 onward take
      // its inverse.
      this.getTextLabel(5).setActive(this.listMode);
      this.getProgressBar(6).setActive(this.listMode);
      this.getTextLabel(15).setActive(this.listMode);
      this.getTextLabel(16).setActive(this.listMode);
      this.getTextLabel(23).setActive(this.listMode);
      this.getTextLabel(24).setActive(this.listMode);
      this.getTextLabel(25).setActive(this.listMode);
      this.getTextLabel(26).setActive(this.listMode);
      this.getTextLabel(27).setActive(this.listMode);
      this.getTextLabel(14).setActive(this.listMode);
      this.getTextLabel(13).setActive(this.listMode);
      this.getSprite(17).setActive(this.listMode);
      this.getSprite(18).setActive(this.listMode);
      this.getSprite(20).setActive(this.listMode);
      this.getSprite(21).setActive(this.listMode);
      this.getSprite(22).setActive(this.listMode);
      this.getSprite(19).setActive(this.listMode);

      // Sprites 28 to 32 are one per chain step; refreshView later narrows them to the completed
      // steps.
      for(int i = 0; i <= 4; ++i) {
         this.getSprite(i + 28).setActive(this.listMode);
      }

      this.getTextLabel(33).setActive(!this.listMode);
      this.getTextLabel(38).setActive(!this.listMode);
      this.getTextLabel(37).setActive(!this.listMode);
      this.getItemView(41).setActive(!this.listMode);
      // Item views 39 to 41 each show one StatusPanel value (width, height or padding), cast to
      // int and placed after a leading character.
      this.getItemView(41).bindItem(-1, 2);
      MessageBuilder widthText = TextManager.getTextHolder(16788).appendChar('\u2804').appendNumber((int)StatusPanel.getPanelWidth(), 1);
      ArrayList<TextArg> widthParts = widthText.parts;
      String widthString = widthText.build();
      this.getItemView(41).setItems(16788, widthParts, widthString);
      this.getItemView(40).setActive(!this.listMode);
      this.getItemView(40).bindItem(-1, 2);
      MessageBuilder heightText = TextManager.getTextHolder(16788).appendChar('\u2806').appendNumber((int)StatusPanel.getPanelHeight(), 1);
      ArrayList<TextArg> heightParts = heightText.parts;
      String heightString = heightText.build();
      this.getItemView(40).setItems(16788, heightParts, heightString);
      this.getItemView(39).setActive(!this.listMode);
      this.getItemView(39).bindItem(-1, 2);
      MessageBuilder paddingText = TextManager.getTextHolder(16788).appendChar('\u2804').appendNumber((int)StatusPanel.getPanelPadding(), 1);
      ArrayList<TextArg> paddingParts = paddingText.parts;
      String paddingString = paddingText.build();
      this.getItemView(39).setItems(16788, paddingParts, paddingString);
      TextLabel description = this.getTextLabel(11);
      // Picks the visuals from the template id of objective 0's active element. Ids other than the
      // four handled here leave these widgets as they were.
      switch(this.currentQuest.getObjective(0).findActiveElement().getTemplateId()) {
      case 128: {
         this.getTextItemSprite(12).setActive(false);
         this.getSprite(9).setActive(false);
         SpriteView model = this.getSpriteView(10);
         model.setActive(true);
         // For 128, parameter 0 is a unit type, used to look up both the model and a name value in
         // OdsTables.
         int unitType = this.currentQuest.getObjective(0).findActiveElement().getParam(0);
         model.setModel(OdsTables.getLowShort(0, 33, unitType), -1);
         if(Unit.isUnlocked(unitType)) {
            model.flagB = true;
         }

         model.setKeys(new float[]{0.0F, 0.0F, 0.0F, 60.0F, 60.0F, 60.0F});
         model.clearDepth = true;
         TextManager.formatAndSend(this.currentQuest.getObjective(0).findActiveElement().getProgress(), this.currentQuest.getObjective(0).findActiveElement().getTarget(), description);
         MessageBuilder nameText = TextManager.getTextHolder(14337).appendNumber(OdsTables.getIntValue(0, 27, unitType), 0);
         ArrayList<TextArg> nameParts = nameText.parts;
         String nameString = nameText.build();
         this.getTextLabel(7).setItemsAndText(14337, nameParts, nameString);
         break;
      }
      case 151:
         this.getSprite(9).setActive(true);
         this.getSprite(9).setImageId(7);
         this.getSprite(9).setAnimId(418);
         this.getTextItemSprite(12).setActive(false);
         TextManager.formatAndSend(this.currentQuest.getObjective(0).findActiveElement().getProgress(), this.currentQuest.getObjective(0).findActiveElement().getTarget(), description);
         break;
      case 152: {
         this.getSprite(9).setActive(true);
         this.getSprite(9).setActive(true);
         // For 152, parameter 0 is a resource type and parameter 1 the amount required, and the
         // icon's image and animation come from DropTable for that type.
         int resourceType = this.currentQuest.getObjective(0).findActiveElement().getParam(0);
         this.getSprite(9).setImageId(DropTable.getSlotCount(resourceType));
         this.getSprite(9).setAnimId(DropTable.getBaseAmount(resourceType));
         int owned = Resources2.getResourceAmount(resourceType);
         int required = this.currentQuest.getObjective(0).findActiveElement().getParam(1);
         int textId;
         // Text 16731 is used while owned is below required and 16732 once enough is held; for
         // example, 3 owned of 5 required picks 16731.
         if(owned < required) {
            textId = 16731;
         } else {
            textId = 16732;
         }

         MessageBuilder amountText = TextManager.getTextHolder(textId).appendNumber(owned, 1).appendNumber(required, 1);
         description.setItemsAndText(textId, amountText.parts, amountText.build());
         // The hand-in button and the description hide once every objective is done.
         this.getTextItemSprite(12).setActive(!this.currentQuest.allObjectivesDone());
         description.setActive(!this.currentQuest.allObjectivesDone());
         boolean missing;
         if(owned < this.currentQuest.getObjective(0).findActiveElement().getParam(1)) {
            missing = true;
         } else {
            missing = false;
         }

         this.getTextItemSprite(12).setUseAltImage(missing);
         this.getTextItemSprite(12).setUseAltImage(!missing);
         break;
      }
      case 161:
         this.getSprite(9).setActive(true);
         this.getSprite(9).setImageId(7);
         this.getSprite(9).setAnimId(160);
         this.getTextItemSprite(12).setActive(false);
         TextManager.formatAndSend(this.currentQuest.getObjective(0).findActiveElement().getProgress(), this.currentQuest.getObjective(0).findActiveElement().getTarget(), description);
         break;
      default:
         break;
      }

      // A completed quest swaps icon, model, description and name for a status text. During the
      // reward phase the title changes and the status shows the step's type string.
      if(this.currentQuest.completed) {
         this.getSprite(9).setActive(false);
         this.getSpriteView(10).setActive(false);
         this.getTextLabel(8).setActive(true);
         this.getTextLabel(8).setIndexText(16610);
         this.getTextLabel(11).setActive(false);
         this.getTextLabel(7).setActive(false);
         this.getTextLabel(35).setIndexText(16443);
         this.getTextItemSprite(12).setActive(false);
         TextLabel statusLabel = this.getTextLabel(8);
         TextLabel titleLabel = this.getTextLabel(35);
         if(QuestManager.getInstance().isRewardPhase()) {
            titleLabel.setIndexText(16628);
            statusLabel.setIndexText(QuestManager.getTypeStringId(QuestManager.getInstance().questStep));
         }
      } else {
         this.getTextLabel(35).setIndexText(16608);
         this.getTextLabel(8).setActive(false);
         this.getTextLabel(11).setActive(true);
         this.getTextLabel(7).setActive(true);
         // The name is a unit name for template 128. For other templates it uses objective 0's
         // width as a text id when that is not negative, and a literal placeholder otherwise.
         if(this.currentQuest.getObjective(0).findActiveElement().getTemplateId() == 128) {
            int unitType = this.currentQuest.getObjective(0).findActiveElement().getParam(0);
            MessageBuilder nameText = TextManager.getTextHolder(14337).appendNumber(OdsTables.getIntValue(0, 27, unitType), 0);
            ArrayList<TextArg> nameParts = nameText.parts;
            String nameString = nameText.build();
            this.getTextLabel(7).setItemsAndText(14337, nameParts, nameString);
         } else if(this.currentQuest.getObjective(0).width >= 0) {
            this.getTextLabel(7).setIndexText(this.currentQuest.getObjective(0).width);
         } else {
            this.getTextLabel(7).setText("NO TEXT ID");
         }
      }

      this.getTextLabel(36).setActive(this.listMode);
   }

   public static UpgradeScreen getInstance() {
      return (UpgradeScreen)ScreenManager.getScreen(106);
   }

   /**
    * Calls the parent resume, then notifies the main menu and unlocks the camera. layoutPending is
    * armed so the next onLanguageChanged lays out again.
    */
   @Override
   public final void resume() {
      super.resume();
      MainMenu.getInstance().onEnter2();
      MainMenu.getInstance().onBack();
      GameWorld.getCamera();
      CameraController.setLocked(false);
      this.layoutPending = true;
   }

   @Override
   public final void onHit(int id) {
      switch(id) {
      case 2:
         // Flips between list and detail view and redraws through onBack.
         this.listMode = !this.listMode;
         this.onBack();
         break;
      case 12: {
         SoundManager.playSound(81, GLLib.getScreenWidth() >> 1);
         // Hand-in reports the event to quest tracking and deducts the required amount as a
         // negative gain. It marks the quest completed before refreshView so the redraw takes the
         // completed branch.
         QuestManager.getInstance().dispatchEvent(152, this.currentQuest.getObjective(0).findActiveElement().getParam(0), this.currentQuest.getObjective(0).findActiveElement().getParam(1), 0, 0);
         Resources2.applyResourceGain(this.currentQuest.getObjective(0).findActiveElement().getParam(0), -this.currentQuest.getObjective(0).findActiveElement().getParam(1));
         QuestManager.getInstance().getCurrentQuest().markFinishRequested();
         QuestManager.getInstance().getCurrentQuest().completed = true;
         this.refreshView();
         this.getTextItemSprite(12).setActive(false);
         // Shows the completion sprite of the current step, using the same 28-plus-index layout as
         // refreshView.
         this.getSprite(QuestManager.getInstance().questStep + 28).setActive(true);
         Collectable collectable = new Collectable();
         // A Collectable with the same resource type and amount starts at the hand-in button's
         // position and is passed to UpgradeMenu2.
         collectable.init(this.currentQuest.getObjective(0).findActiveElement().getParam(0), this.currentQuest.getObjective(0).findActiveElement().getParam(1), this.getTextItemSprite(12).getX(), this.getTextItemSprite(12).getY(), 0, false);
         UpgradeMenu2.getInstance().onItemEvent(collectable);
         break;
      }
      default:
         break;
      }
   }

   @Override
   public final void onBack() {
      // Redraws first, then runs the parent, and only afterwards clears layoutPending.
      this.refreshView();
      super.onBack();
      this.layoutPending = false;
   }

   @Override
   public final boolean onTouchMove(float x, float y) {
      super.onTouchMove(x, y);
      return true;
   }

   @Override
   public final boolean onTouchUp(float x, float y) {
      // A release the parent did not handle and that falls outside the panel calls resume.
      if(!super.onTouchUp(x, y) && this.isPointerOutside()) {
         this.resume();
      }

      return true;
   }

   public final void refreshView() {
      boolean bonusVisible = false;
      // The list branch assigns listMode its current value. populateItems runs before the per-step
      // loop so the loop can refine its blanket visibility.
      if(this.listMode) {
         this.listMode = true;
         this.getSpriteView(34).setActive(!this.listMode);
         this.populateItems();
         MainMenu.getInstance().resume();
         this.lockInput();
         int step = QuestManager.getInstance().questStep;

         // For each of the five slots, scans chainQuests for the quest whose id equals questIds at
         // that slot.
         for(int i = 0; i <= 4; ++i) {
            QuestManager manager = QuestManager.getInstance();
            Iterator<Quest> iterator = manager.chainQuests.iterator();

            // chain quest for slot i, null if none matches
            Quest quest;
            while(true) {
               if(!iterator.hasNext()) {
                  quest = null;
                  break;
               }

               quest = iterator.next();
               if(quest.questId == manager.questIds[i]) {
                  break;
               }
            }

            // Completed steps show their sprite and open steps their label. The current step's
            // label gets spacing 7 and the others spacing 1.
            this.getSprite(i + 28).setActive(quest.completed);
            this.getTextLabel(i + 23).setActive(!quest.completed);
            if(i == step) {
               this.getTextLabel(i + 23).setSpacing(7);
            } else {
               this.getTextLabel(i + 23).setSpacing(1);
            }
         }

         // The fill counts the current step as reached: questStep 2 gives 3 / 5 = 0.6.
         this.getProgressBar(6).setFillRatio((float)(step + 1) / 5.0F);
         boolean bonusUnlocked = QuestManager.getBonusUnlocked();
         if(bonusUnlocked) {
            this.getTextLabel(5).setIndexText(16586);
         } else {
            this.getTextLabel(5).setIndexText(16611);
         }

         MessageBuilder heightText = TextManager.getTextHolder(16788).appendChar('\u2809').appendNumber((int)StatusPanel.getPanelHeight(), 1);
         this.getTextLabel(13).setItemsAndText(16788, heightText.parts, heightText.build());
         MessageBuilder widthText = TextManager.getTextHolder(16788).appendChar('\u280a').appendNumber((int)StatusPanel.getPanelWidth(), 1);
         this.getTextLabel(14).setItemsAndText(16788, widthText.parts, widthText.build());
         // Bonus widgets show only when the bonus is unlocked and the cycle is done, while labels
         // 14 and 16 show in either case.
         if(bonusUnlocked && QuestManager.getInstance().cycleDone) {
            bonusVisible = true;
         }

         this.getSprite(20).setActive(bonusVisible);
         this.getSprite(22).setActive(bonusVisible);
         this.getTextLabel(13).setActive(bonusVisible);
         this.getTextLabel(15).setActive(bonusVisible);
         this.getTextLabel(14).setActive(true);
         this.getTextLabel(16).setActive(true);
         this.getTextLabel(36).setActive(bonusVisible);
         this.getTextItemSprite(2).setPrimaryIndex(51);
      } else {
         MainMenu.getInstance().resume();
         this.listMode = false;
         this.populateItems();
         this.getSpriteView(34).setActive(!this.listMode);
         SpriteView model = this.getSpriteView(34);
         model.setActive(true);
         model.setModel(OdsTables.getLowShort(0, 33, 56), -1);
         if(Unit.isUnlocked(56)) {
            model.flagB = true;
         }

         model.setKeys(new float[]{0.0F, 0.0F, 0.0F, 120.0F, 120.0F, 120.0F});
         model.clearDepth = true;
         // Button 2 uses primary index 51 in list view and 52 in detail view.
         this.getTextItemSprite(2).setPrimaryIndex(52);
      }

      AnimatedSprite portrait = this.getSprite(1);
      boolean completed = QuestManager.getInstance().getCurrentQuest().completed;
      // The portrait animation depends on param3 from 0 to 3 and on completion, each case pairing
      // an open and a completed animation. Other values keep the current one.
      switch(this.currentQuest.param3) {
      case 0:
         portrait.setAnimId(completed ? 559 : 121);
         break;
      case 1:
         portrait.setAnimId(completed ? 563 : 125);
         break;
      case 2:
         portrait.setAnimId(completed ? 565 : 127);
         break;
      case 3:
         portrait.setAnimId(completed ? 561 : 123);
         break;
      default:
         break;
      }
   }

   @Override
   public final void update(int delta, int parentX, int parentY) {
      super.update(delta, parentX, parentY);
      // Rebuilt every frame so the countdown text follows timer 3.
      long remaining = TimerManager.getInstance().getRemainingTime(3);
      String step = String.valueOf(QuestManager.getInstance().questStep + 1);
      MessageBuilder timerText = TextManager.getTextHolder(16580).appendString(step).appendString(TextManager.formatDuration(remaining));
      ArrayList<TextArg> timerParts = timerText.parts;
      String timerString = timerText.build();
      this.getTextLabel(4).setItemsAndText(16580, timerParts, timerString);
   }

   @Override
   public final void onLanguageChanged() {
      // Runs only while layoutPending is set; resume sets it and onBack clears it.
      if(this.layoutPending) {
         ItemView paddingView = this.getItemView(39);
         TextLabel header = this.getTextLabel(37);
         // textWidth is the drawn width of the padding view's text, and gap is the space between
         // the header's right edge and the left edge of that centred text.
         int textWidth = (int)FontManager.measureText(paddingView.data[17], paddingView.getText(), paddingView.zoom);
         int right = this.getSprite(0).getX() + this.getSprite(0).getHeight();
         int gap = paddingView.getX() - textWidth / 2 - (header.getX() + header.getHeight());
         // Right-aligns the header to sprite 0's right edge, then places the padding view the same
         // gap left of the header's x, shifted by qualityLevel. For example, header x 100, height
         // 50, padding x 200 and textWidth 40 give gap 200 - 20 - 150 = 30.
         header.setOffsetX(right - header.getHeight());
         if(!GameConfig.specularEnabled) {
            this.getTextLabel(38).setOffsetX(header.getX());
         }

         paddingView.setOffsetX(header.getX() - textWidth / 2 - gap + GameConfig.qualityLevel);
         // Label 38 and views 40 and 41 are aligned only when specular is off. View 41 then sits
         // one text width and two gaps left of the padding view.
         if(!GameConfig.specularEnabled) {
            this.getItemView(40).setOffsetX(paddingView.getX());
            this.getItemView(41).setOffsetX(paddingView.getX() - textWidth - gap * 2);
         }
      }
   }
}
