/*
 * A confirmation panel that mutes and enables notifications when opened, and on button 3 or 4
 * plays a sound and calls play(false); button 4 first disables notifications. It never reports the
 * pointer as outside.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.sns.NotificationManager;
import com.solsatra.gllib.GLLib;

public final class ConfirmPopup extends SoundControlPanel {
   public ConfirmPopup(int id, short[][] layout) {
      super(id, layout);
      this.markLoading();
   }

   public static ConfirmPopup getInstance() {
      return (ConfirmPopup)ScreenManager.getScreen(120);
   }

   @Override
   public final void onHit(int button) {
      // Button -1 and any id other than 3 or 4 are ignored without a sound.
      if(button != -1) {
         switch(button) {
         case 3:
            break;
         case 4:
            NotificationManager.setEnabled(false, false);
            break;
         default:
            return;
         }

         SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
         this.play(false);
      }
   }

   @Override
   public final void onBack() {
      super.onBack();
      NotificationManager.setMuted(true);
      NotificationManager.setEnabled(true, true);
   }

   @Override
   public final boolean isPointerOutside() {
      return false;
   }
}
