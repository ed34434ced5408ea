/*
 * Debug panel that drives the ads SDK directly. onHit turns each button's action id into one of
 * three results: hide the current ads and show a named test banner or full-screen ad, only hide
 * the ads, or close the panel through resume(). While the panel runs it is registered with
 * InputManager, and a tap released outside element 0 also closes it. onSuspend writes the button
 * captions, putting each show button's caption in the child one id above it.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.sdk.ads.AdsManager;

/**
 * Debug panel for showing and hiding test ads.
 */
public final class AdTestScreen extends GroupNode {
   public AdTestScreen(int type, short[][] data) {
      super(type, data);
   }

   @Override
   public final void onHit(int actionId) {
      // Action ids match the button children labelled in onSuspend. Each show case calls hideAds
      // before it requests its ad, and both banner cases pass the same 7.
      switch (actionId) {
         case 4:
            this.resume();
            break;
         case 5:
            AdsManager.hideAds();
            AdsManager.showBanner("test_banner", 7);
            break;
         case 7:
            AdsManager.hideAds();
            AdsManager.showBanner("test_animated_banner", 7);
            break;
         case 9:
            AdsManager.hideAds();
            AdsManager.showFullScreenAd("test_interstitial");
            break;
         case 11:
            AdsManager.hideAds();
            AdsManager.showFullScreenAd("test_video");
            break;
         case 14:
            AdsManager.hideAds();
      }
   }

   @Override
   public final boolean onTouchDown(float x, float y) {
      // The parent handles the press first, and the method then returns true with no bounds check,
      // so every press is reported as handled.
      super.onTouchDown(x, y);
      return true;
   }

   @Override
   public final boolean onTouchUp(float x, float y) {
      // Element 0's position, with its data[6] as width and data[7] as height, gives the hit
      // rectangle. The test uses InputManager's previous tap, not x and y. With element 0 at (100,
      // 50) and a size of 300 by 200, a tap at (420, 60) falls outside, so the panel closes and
      // the release is not passed on.
      int cx = this.getElement(0).getX();
      int cy = this.getElement(0).getY();
      short w = this.getElement(0).data[6];
      short h = this.getElement(0).data[7];
      if (!GeomUtil.isInRect(InputManager.getPrevTapX(), InputManager.getPrevTapY(), cx, cy, cx + w, cy + h)) {
         this.resume();
         return false;
      } else {
         super.onTouchUp(x, y);
         return true;
      }
   }

   @Override
   public final void setRunningState(boolean active) {
      // The listener is added when the panel becomes active and scheduled for removal when it
      // stops, so the panel gets input only while it runs.
      super.setRunningState(active);
      if (active) {
         InputManager.addListener(this);
      } else {
         InputManager.scheduleRemoval(this);
      }
   }

   @Override
   public final void onSuspend() {
      this.getChildAsText(3).setText("GLAds");
      this.getChildAsText(6).setText("Simple banner");
      this.getChildAsJ(5).setText("ShowHint");
      this.getChildAsText(8).setText("Animated banner");
      this.getChildAsJ(7).setText("ShowHint");
      this.getChildAsText(10).setText("Interstitial banner");
      this.getChildAsJ(9).setText("ShowHint");
      this.getChildAsText(12).setText("Video");
      this.getChildAsJ(11).setText("ShowHint");
      this.getChildAsJ(14).setText("Hide");
      this.getChildAsText(13).setText("Offline ads available=" + AdsManager.getOfflineAdsAvailable());
   }
}
