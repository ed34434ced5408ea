/*
 * Screen whose resume stops it and whose onBack starts it, both through setRunningState.
 */
package com.solsatra.android.GAND.screen;

public final class ToggleScreen extends GroupNode {
   public ToggleScreen(int type, short[][] data) {
      super(type, data);
   }

   @Override
   public final void resume() {
      this.setRunningState(false);
   }

   @Override
   public final void onBack() {
      this.setRunningState(true);
   }
}
