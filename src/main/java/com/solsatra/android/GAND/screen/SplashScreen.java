/*
 * Screen 84 in ScreenManager. When onBack runs while the overlay is not visible, it sets the
 * tracking user id to "N/A" if social storage has no user id, and it pauses GameState. Every
 * onBack call then refreshes ScreenManager, resumes MainMenu, locks CameraController and rebuilds
 * the text. showText rebuilds the scroll page from a duplicate of the TextPopupScreen instance,
 * and releaseFrames calls it again after the parent's release. Every touch handler returns true
 * after the parent handles the touch.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.state.GameState;
import com.solsatra.android.GAND.state.StateManager;
import com.solsatra.sdk.tracking.TrackingSdk;

/**
 * Overlay that shows the ban reason in a scrollable panel, pausing the game and locking the camera.
 */
public final class SplashScreen extends GroupNode {
   /**
    * Holds the single text popup shown in scroll child 3. The same layout is reused on each
    * rebuild.
    */
   private LinearLayout board = new LinearLayout(1);

   private void showText(String banReason) {
      // The popup wraps the text to scroll child 3's data[7]. The page content and extent are set
      // from the board after the popup is added, and only then are the bounds recomputed.
      ScrollContainer scroll = this.getScrollChild(3);
      this.board.onFocusLost();
      TextPopupScreen banner = TextPopupScreen.getInstance().duplicate(true);
      banner.showText(banReason, scroll.data[7]);
      this.board.addChild(banner);
      scroll.setPageContent(1, this.board);
      scroll.setSpacing(this.board.getWidth(), this.board.getHeight());
      scroll.computeBounds();
   }

   public static SplashScreen getInstance() {
      return (SplashScreen)ScreenManager.getScreen(84);
   }

   public SplashScreen(int type, short[][] data) {
      super(type, data);
      this.setFrozen();
   }

   @Override
   public final void resume() {
      // MainMenu is resumed before this overlay's parent resume runs.
      MainMenu.getInstance().resume();
      super.resume();
   }

   /**
    * Opens the customer care page when online; otherwise shows dialog 16739.
    */
   @Override
   public final void onHit(int actionId) {
      switch (actionId) {
         case 1:
            if (GeomUtil.isNetworkConnected()) {
               OnlineManager.openCustomerCareUrl();
            } else {
               ItemDialog.withItemId(16739).onBack();
            }
         default:
      }
   }

   @Override
   public final boolean onTouchDown(float x, float y) {
      super.onTouchDown(x, y);
      return true;
   }

   @Override
   public final void onBack() {
      // The pause and the fallback tracking id apply only when the overlay is not already visible,
      // so a repeated onBack while it is showing skips them.
      if (!this.isVisible()) {
         if (OnlineManager.getSocialStorage().getUserId() == null) {
            TrackingSdk.setUserId("N/A");
         }

         StateManager.getInstance();
         GameState.setPaused(true);
      }

      ScreenManager.getInstance().updateVisible();
      ScreenManager.getInstance().updateOverlays();
      MainMenu.getInstance().resume();
      super.onBack();
      CityManager.getInstance();
      CameraController.setLocked(true);
      this.showText(OnlineManager.getBanReason());
      this.getChildAsJ(1).setTextIndex(16590);
   }

   @Override
   public final boolean onTouchMove(float x, float y) {
      super.onTouchMove(x, y);
      return true;
   }

   @Override
   public final boolean onTouchUp(float x, float y) {
      super.onTouchUp(x, y);
      return true;
   }

   @Override
   public final void releaseFrames() {
      super.releaseFrames();
      this.showText(OnlineManager.getBanReason());
   }
}
