/*
 * A two-button dialog shown by showWith, which stores a BeginEndListener, opens the panel, sets
 * label 1 to the given text id and registers with the input manager. Button 2 dismisses it with
 * play(false), calls the listener's onBegin, then runs any ScreenManager controller; button 3
 * calls onEnd and dismisses. resume also calls onEnd, so a listener must be set before the dialog
 * can close.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.listener.BeginEndListener;
import com.solsatra.gllib.GLLib;

public final class DialogPopup extends SoundControlPanel {
   private BeginEndListener listener;

   public DialogPopup(int id, short[][] layout) {
      super(id, layout);
      this.markLoading();
      this.setFrozen();
   }

   public static DialogPopup getInstance() {
      return (DialogPopup)ScreenManager.getScreen(62);
   }

   public final void showWith(int textId, BeginEndListener listener) {
      this.listener = listener;
      super.onBack();
      this.getLabel(1).setIndexText(textId);
      InputManager.addListener(this);
   }

   @Override
   public final void play(boolean animate) {
      super.play(animate);
      // Because the controller is cleared here, onHit(2) later finds one only if the listener's
      // onBegin installed a new one.
      if(ScreenManager.getInstance().controller != null) {
         ScreenManager.getInstance().controller = null;
      }

   }

   @Override
   public final void resume() {
      // The listener is used without a null check, so resume must only follow a showWith call.
      this.listener.onEnd();
      super.resume();
   }

   @Override
   public final void onHit(int button) {
      if(button != -1) {
         SoundManager.playSound(75, GLLib.getScreenWidth() >> 1);
         switch(button) {
         case 2:
            this.play(false);
            this.listener.onBegin();
            Updatable controller = ScreenManager.getInstance().controller;
            if(controller != null) {
               ScreenManager.getInstance().updateVisible();
               controller.update();
            }
            break;
         case 3:
            this.listener.onEnd();
            this.play(false);
            break;
         default:
         }
      }

   }
}
