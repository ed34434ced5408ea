/*
 * Panel registered as screen 110. onBack sets the header text, hides children 4 and 5, shows
 * button 8, and writes OdsTables int 1 into text 7. resume, which actions 6 and 8 call, spawns a
 * Collectable from OdsTables ints 0 and 1 at child 3's position. The amount shown in text 7 is
 * therefore the same value passed to spawn.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;

import java.util.ArrayList;

public final class InfoScreen extends SoundControlPanel {
   public InfoScreen(int type, short[][] data) {
      super(type, data);
      this.markLocked();
      this.setFrozen();
      this.setEffects(76, 75);
   }

   public static InfoScreen getInstance() {
      return (InfoScreen)ScreenManager.getScreen(110);
   }

   @Override
   public final void resume() {
      super.resume();
      Collectable.spawn(OdsTables.getTableInt(0), OdsTables.getTableInt(1), this.getChildAsM(3).getX(), this.getChildAsM(3).getY(), false);
   }

   @Override
   public final void onHit(int actionId) {
      switch (actionId) {
         case 6:
         case 8:
            this.resume();
      }
   }

   @Override
   public final void onBack() {
      super.onBack();
      this.getChildAsText(2).setIndexText(16637);
      this.getChildAsJ(5).setActive(false);
      this.getChildAsM(4).setActive(false);
      this.getChildAsJ(8).setActive(true);
      // Text 16800 gets the table amount appended, and both its parts and its built string go to
      // setItemsAndText.
      MessageBuilder msgAmt = TextManager.getTextHolder(16800).appendNumber(OdsTables.getTableInt(1), 1);
      ArrayList<TextArg> args = msgAmt.parts;
      String msgText = msgAmt.build();
      this.getChildAsText(7)
         .setItemsAndText(16800, args, msgText);
   }
}
