/*
 * A popup opened through show, which stores an amount, opens the panel, pauses the AccidentManager
 * and fills label 7 with option text 16523 for that amount, optionally setting label 5 too.
 * Closing through resume reactivates the AccidentManager, so both buttons 2 and 4 undo the pause
 * made in show. Button 2 looks for a building to point the camera at before falling back to the
 * offline store.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.entity.GameEntity;

import java.util.ArrayList;

public final class NotEnoughPopcapPopup extends SoundControlPanel {
   /**
    * Last amount passed to show, used to fill label 7.
    */
   private int amount = 0;

   public NotEnoughPopcapPopup(int id, short[][] layout) {
      super(id, layout);
      this.setEffects(-1, 75);
      this.markLoading();
   }

   public static NotEnoughPopcapPopup getInstance() {
      return (NotEnoughPopcapPopup)ScreenManager.getScreen(54);
   }

   @Override
   public final void resume() {
      super.resume();
      AccidentManager.getInstance().setActive(true);
   }

   @Override
   public final void onHit(int button) {
      if(button == 2) {
         this.resume();
         ArrayList<GameEntity> buildings = CityManager.getInstance().currentCity.buildings;

         // Point at the last building that can still be used, otherwise open the store.
         Unit unit;
         // The scan runs backward, so the qualifying unit nearest the end of the list is chosen; a
         // unit qualifies only when computeMask(26) is zero and it is not finished.
         for(int i = buildings.size() - 1; i >= 0; --i) {
            unit = (Unit)buildings.get(i);
            if(unit.computeMask(26) == 0 && !unit.finished) {
               // The camera pans to the unit with 500 as the third argument, and a hint is placed
               // at its centre x and y with this popup's height passed along and then hidden; the
               // return skips the store fallback.
               GameWorld.getCamera().panTo(unit.getCenterX(), unit.getY(), 500, 0, 0);
               HintOverlay.getInstance().showAtPosition(unit.getCenterX(), unit.getY(), this.getHeight());
               HintOverlay.getInstance().visible = false;
               return;
            }
         }

         // Reached only when no building qualifies, including when the list is empty.
         OfflineStoreScreen.getInstance().onOpen(0);
         StatsReporter.trackSectionEvent(0, 123359);
      } else if(button == 4) {
         this.resume();
      }

   }

   public final void show(int amount, boolean showHint) {
      this.amount = amount;
      super.onBack();
      AccidentManager.getInstance().setActive(false);
      if(showHint) {
         this.getLabel(5).setIndexText(16772);
      }

      this.getLabel(7).selectOption(16523, this.amount);
   }

   @Override
   protected final String getHelpText() {
      return "not_enough_popcap_popup";
   }
}
