/*
 * A popup group that closes itself through resume when a touch-up lands outside it during gameplay
 * and no child handled it; its per-frame update does nothing.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.android.GAND.state.StateManager;

public final class ClickOutsidePopup extends GroupNode {
   public ClickOutsidePopup(int id, short[][] layout) {
      super(id, layout);
   }

   @Override
   public final boolean onTouchUp(float x, float y) {
      // The result is false only when neither the base class nor the close-on-outside rule used
      // the touch.
      boolean handled = true;
      if(!super.onTouchUp(x, y)) {
         // A touch outside the popup during gameplay closes it.
         if(this.isPointerOutside() && StateManager.getInstance().currentState instanceof GameScreen) {
            this.resume();
         } else {
            handled = false;
         }
      }

      return handled;
   }

   @Override
   public final void update(int delta, int viewX, int viewY) {
   }
}
