/*
 * Shows a screen that consumes every touch and dismisses itself after a fixed wait. onBack stamps
 * the current time and locks input. update runs each frame and calls resume once more than 15000
 * ms have passed since that stamp. resume clears the stamp and InputManager.inMenu, unlocks input
 * and resumes the item dialog if it is active. Because the stamp is zeroed, the timeout fires once
 * per onBack.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.InputManager;

public final class IdleTimeoutScreen extends GroupNode {
   /**
    * Zero means no countdown is running.
    */
   private long lastTouchTime = 0L;

   public IdleTimeoutScreen(int id, short[][] data) {
      super(id, data);
      this.setFrozen();
   }

   public static IdleTimeoutScreen getInstance() {
      return (IdleTimeoutScreen)ScreenManager.getScreen(101);
   }

   @Override
   public final void resume() {
      InputManager.inMenu = false;
      this.lastTouchTime = 0L;
      super.resume();
      this.unlockInput();
      if(ItemDialog.obtain().active) {
         ItemDialog.obtain().resume();
      }
   }

   @Override
   public final boolean onTouchDown(float x, float y) {
      return true;
   }

   @Override
   public final void onBack() {
      this.lastTouchTime = System.currentTimeMillis();
      super.onBack();
      this.lockInput();
   }

   @Override
   public final boolean onTouchMove(float x, float y) {
      return true;
   }

   @Override
   public final boolean onTouchUp(float x, float y) {
      return true;
   }

   @Override
   public final void update(int delta, int parentX, int parentY) {
      super.update(delta, parentX, parentY);
      // closes itself 15 seconds after being shown
      if(this.lastTouchTime > 0L && System.currentTimeMillis() - this.lastTouchTime > 15000L) {
         this.resume();
      }
   }

   @Override
   public final boolean draw(float x, float y) {
      this.setupCamera();
      return super.draw(x, y);
   }
}
