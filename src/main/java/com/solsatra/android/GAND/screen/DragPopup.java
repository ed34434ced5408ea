/*
 * A popup that follows a BoosterGem: each update projects the target's world position through the
 * city view, with 100 as the third argument, and moves the group there. A touch-up outside the
 * screen rectangle of sprite 0 closes it with resume and returns false; a touch-up inside returns
 * true and does nothing else.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.actor.BoosterGem;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.gllib.PointerInput;

public final class DragPopup extends GroupNode {
   /**
    * Must be set before the first update, which reads its position without a null check.
    */
   public BoosterGem target;

   public DragPopup(int id, short[][] layout) {
      super(id, layout);
   }

   public static DragPopup getInstance() {
      return (DragPopup)ScreenManager.getScreen(56);
   }

   @Override
   public final boolean onTouchUp(float x, float y) {
      boolean inside = true;
      // The rectangle is written into GeomUtil.tmpInts, and the test below reads indexes 0 to 3 as
      // left, top, right and bottom; its edges count as inside.
      this.getSprite(0).getRectOnScreen(GeomUtil.tmpInts, (int)this.position.x, (int)this.position.y);
      // Close when the touch ends outside the first sprite's rectangle.
      if(PointerInput.getPointerX(PointerInput.activePointer) < GeomUtil.tmpInts[0] || PointerInput.getPointerX(PointerInput.activePointer) > GeomUtil.tmpInts[2] || PointerInput.getPointerY(PointerInput.activePointer) < GeomUtil.tmpInts[1] || PointerInput.getPointerY(PointerInput.activePointer) > GeomUtil.tmpInts[3]) {
         this.resume();
         inside = false;
      }

      return inside;
   }

   @Override
   public final void update(int delta, int viewX, int viewY) {
      float[] screenPos = CityManager.getInstance().cityView.projectToScreen(this.target.getX(), this.target.getY(), 100.0F);
      this.setX(screenPos[0]);
      this.setY(screenPos[1]);
   }
}
