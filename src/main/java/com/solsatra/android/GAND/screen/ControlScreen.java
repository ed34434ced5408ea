/*
 * Abstract screen built from layout data or copied from another ControlScreen; each subclass
 * reacts to a CityEntry through onEvent.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.social.CityEntry;

public abstract class ControlScreen extends GroupNode {
   public ControlScreen(int type, short[][] data) {
      super(type, data);
   }

   public ControlScreen(ControlScreen original, boolean deep) {
      super(original, deep);
   }

   public abstract void onEvent(CityEntry cell);
}
