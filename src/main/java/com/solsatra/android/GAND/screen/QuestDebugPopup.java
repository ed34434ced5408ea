/*
 * A debug panel for quests: onBack opens it, resumes the options and main menus, leaves the
 * upgrade menu, locks the camera and labels the buttons, and resume re-enters those menus and
 * unlocks the camera. Buttons advance, reset, toggle blocking of, or start a quest. Button 6 opens
 * the keyboard prefilled with the current number, and while DownloadService reports running,
 * update reads the typed text back into questNumber.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.quest.Quest;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.GLLib;
import com.solsatra.sdk.download.DownloadService;

public final class QuestDebugPopup extends SoundControlPanel {
   /**
    * Quest id typed by the user, or -1 when the input is not a valid number; button 5 and the
    * keyboard prefill both read it.
    */
   private int questNumber;

   public QuestDebugPopup(int id, short[][] layout) {
      super(id, layout);
      this.questNumber = -1;
   }

   public static QuestDebugPopup getInstance() {
      return (QuestDebugPopup)ScreenManager.getScreen(64);
   }

   @Override
   public final void resume() {
      super.resume();
      MainMenu.getInstance().onEnter2();
      UpgradeMenu2.getInstance().onEnter2();
      MainMenu.getInstance().onBack();
      CityManager.getInstance();
      GameWorld.getCamera();
      CameraController.setLocked(false);
   }

   @Override
   public final void onHit(int button) {
      boolean enable = true;
      switch(button) {
      // Cases that break end at the resume call after the switch and close the panel; cases that
      // return leave it open.
      case 1:
         this.resume();
         return;
      case 2:
         // The current quest is used without a null check, so this button needs an active quest.
         QuestManager.getInstance().getCurrentQuest().markFinishRequested();
         QuestManager.getInstance().advanceQuestStep();
         return;
      case 3:
         QuestManager.getInstance().resetQuestSlots();
         break;
      case 4:
         // Toggles the blocked flag: true becomes false, and false becomes enable, which is still
         // true at this point.
         QuestManager.setBlocked(QuestManager.getBlocked()?false:enable);
         break;
      case 5:
         Quest quest = QuestManager.getInstance().getQuestById(this.questNumber);
         if(quest != null) {
            // All quests are reset before the chosen one is activated; an unknown id changes
            // nothing and only closes the panel.
            QuestManager.getInstance().reset();
            QuestManager.getInstance().activateQuest(quest);
         }
         break;
      case 6:
         SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
         String text = "";
         int number = this.questNumber;
         // Only ids from 1 to 1999 prefill the keyboard; 0, negative values including -1, and 2000
         // or more leave it empty. For example, 150 prefills "150" and 2500 prefills nothing.
         if(number >= 2000 || number <= 0) {
            enable = false;
         }

         if(enable) {
            text = String.valueOf(this.questNumber);
         }

         InputManager.setPendingText(text);
         GLLib.showKeyboard(0, 4);
         return;
      default:
         return;
      }

      this.resume();
   }

   @Override
   public final void onBack() {
      super.onBack();
      OptionsScreen2.getInstance().resume();
      MainMenu.getInstance().resume();
      UpgradeMenu2.getInstance().onLeave();
      GameWorld.getCamera();
      CameraController.setLocked(true);
      this.getButton(2).setText("Next daily quest");
      this.getButton(3).setText("Reset daily quest");
      this.getButton(5).setText("Start quest");
      // Button 4's label follows the current blocked state, which case 4 toggles.
      if(QuestManager.getBlocked()) {
         this.getButton(4).setText("Disable quest cheat");
      } else {
         this.getButton(4).setText("Enable quest cheat");
      }

   }

   @Override
   public final void update(int delta, int viewX, int viewY) {
      super.update(delta, viewX, viewY);
      if(DownloadService.isRunning()) {
         String input = GLLib.getInputText();
         String text = "-";
         // If Integer.valueOf throws even though isNumeric accepted the text, questNumber is reset
         // to -1 and the button keeps showing "-".
         if(GeomUtil.isNumeric(input)) {
            boolean parsed = true;

            try {
               this.questNumber = Integer.valueOf(input);
               text = String.valueOf(this.questNumber);
            } catch (NumberFormatException e) {
               parsed = false;
            }

            if(!parsed) {
               this.questNumber = -1;
            }
         } else {
            this.questNumber = -1;
         }

         this.getButton(6).setText(text);
      }

   }
}
