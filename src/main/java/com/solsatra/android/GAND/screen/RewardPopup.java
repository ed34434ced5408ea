/*
 * A panel that shows session and progress details and offers two choices, buttons 12 and 19.
 * setData fills the labels and records whether the choice is free or locked; either choice button
 * records isEquipped and opens a DialogPopup with this popup as its listener. When the dialog's
 * confirm button calls onBegin, isEquipped together with isFree, or else isLocked, selects one of
 * six conflict-resolution calls, and then the popup closes. Button 20 hides the scroll controls,
 * relabels both choices and sets isLocked.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.AdsRewardManager;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.listener.BeginEndListener;
import com.solsatra.android.GAND.sns.SessionState;
import com.solsatra.android.GAND.sns.SocialNetworkManager;

public final class RewardPopup extends GroupNode implements BeginEndListener {
   /**
    * Set by setData; when true, onBegin resolves a cloud conflict instead of a login conflict.
    */
   private boolean isFree = false;
   /**
    * Starts false; setData sets it true unless keepUnlocked is passed, and button 20 forces it
    * true.
    */
   private boolean isLocked = false;
   /**
    * Records which choice was pressed: true for button 12, false for button 19.
    */
   private boolean isEquipped = false;
   /**
    * Mode passed to setData; only 1 and 6 change the dialog text.
    */
   private int mode = -1;
   /**
    * Cached alternate background height: 0 means not computed yet, and -1 means the background had
    * no alternate size.
    */
   private int scrollOffset = 0;
   /**
    * Session timestamp shown as a duration in label 17 and refreshed by releaseFrames.
    */
   private long itemId = -1L;

   public RewardPopup(int id, short[][] layout) {
      super(id, layout);
      this.markLoading();
      this.setFrozen();
   }

   /**
    * A non-empty text always wins. Otherwise types 1 and 6 have their own text ids, and any other
    * type, including -1 for no session, uses one of two defaults chosen by primary.
    */
   private static void setLabel(TextLabel label, int type, String text, boolean primary) {
      if(text != null && !text.isEmpty()) {
         label.setText(text);
      } else {
         int textId;
         switch(type) {
         case 1:
            textId = 6157;
            break;
         case 6:
            textId = 6158;
            break;
         default:
            if(primary) {
               textId = 16574;
            } else {
               textId = 16575;
            }
         }

         label.setIndexText(textId);
      }

   }

   private void updateScroll(boolean visible) {
      TextItemSprite button = this.getButton(20);
      TextLabel label = this.getLabel(21);
      button.setActive(visible);
      label.setActive(visible);
      AnimatedSprite background = this.getSprite(0);
      // The offset is computed only on the first call, from data[20] of the background sprite, and
      // later calls reuse it.
      if(this.scrollOffset == 0) {
         if(background.useAltSize) {
            this.scrollOffset = (int)background.data[20];
         } else {
            this.scrollOffset = -1;
         }
      }

      if(visible) {
         background.setAltHeight(this.scrollOffset);
      } else {
         // When hidden, the height runs to label 21's top, e.g. a label at y 300 over a background
         // at y 100 gives 200.
         background.setAltHeight(label.getY() - background.getY());
      }

   }

   public static RewardPopup getInstance() {
      return (RewardPopup)ScreenManager.getScreen(107);
   }

   private void showDialog() {
      int textId;
      // Button 19 always gives 16704. Button 12 gives 16705 unless the choice is neither locked
      // nor free and mode is 1 or 6, which give 16758 and 16805.
      if(this.isEquipped) {
         textId = 16705;
         if(!this.isLocked && !this.isFree) {
            switch(this.mode) {
            case 1:
               textId = 16758;
               break;
            case 6:
               textId = 16805;
               break;
            default:
               break;
            }
         }
      } else {
         textId = 16704;
      }

      DialogPopup.getInstance().showWith(textId, this);
   }

   public final void setData(SessionState session, boolean hasSession, boolean free, boolean keepUnlocked, int mode, int extra) {
      boolean unlocked = true;
      this.mode = mode;
      this.getLabel(6);
      // With no session, -1 and null are passed so setLabel falls back to its default texts.
      setLabel(this.getLabel(6), hasSession?session.flags:-1, hasSession?session.sourceName:null, true);
      setLabel(this.getLabel(13), hasSession?session.counter:-1, hasSession?session.errorText:null, false);
      this.getLabel(5).setIndexText(hasSession?16573:16572);
      this.getLabel(7).setText(TextManager.formatDuration(Progression.getInstance().accumulated));
      this.getLabel(8).setLocalizedText(Progression.getLevel());
      this.getLabel(9).setLocalizedText(Resources2.getResourceAmount(3));
      this.getLabel(10).setLocalizedText(Resources2.getResourceAmount(4));
      TextLabel timeLabel = this.getLabel(17);
      this.itemId = session.timestampMs;
      timeLabel.setText(TextManager.formatDuration(this.itemId));
      this.getLabel(14).setLocalizedText(session.state);
      this.getLabel(15).setLocalizedText(session.status);
      this.getLabel(18).setLocalizedText(session.retryCount);
      // The scroll controls show only for a session that is not free; isFree and isLocked are
      // assigned after this call.
      this.updateScroll(hasSession && !free);
      this.isFree = free;
      // unlocked is always true here, so isLocked becomes true unless keepUnlocked is set.
      this.isLocked = keepUnlocked?false:unlocked;
   }

   @Override
   public final void resume() {
      super.resume();
      // Stops the music that onBack started.
      this.stopMusic();
   }

   @Override
   public final void onHit(int button) {
      switch(button) {
      case 12:
         this.isEquipped = true;
         this.showDialog();
         break;
      case 19:
         this.isEquipped = false;
         this.showDialog();
         break;
      case 20:
         // Button 20 relabels both choices, hides the scroll controls, and sets isLocked, so
         // unless isFree is set onBegin then uses login codes 2 and 3.
         this.getButton(12).setTextIndex(16702);
         this.getButton(19).setTextIndex(16703);
         this.updateScroll(false);
         this.isLocked = true;
         break;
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
      AdsRewardManager.getInstance();
      super.onBack();
      this.startMusic();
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
      this.getLabel(7).setText(TextManager.formatDuration(Progression.getInstance().accumulated));
      this.getLabel(17).setText(TextManager.formatDuration(this.itemId));
   }

   @Override
   public final void onBegin() {
      // isFree is checked before isLocked. Button 12 gives cloud 0 when free, login 2 when locked,
      // and login 0 otherwise; button 19 gives cloud 1, login 3 and login 1 in the same order.
      if(this.isEquipped) {
         if(this.isFree) {
            OnlineManager.getSnsManager();
            SocialNetworkManager.resolveCloudConflict(0);
         } else if(this.isLocked) {
            OnlineManager.getSnsManager().resolveLoginConflict(2);
         } else {
            OnlineManager.getSnsManager().resolveLoginConflict(0);
         }
      } else if(this.isFree) {
         OnlineManager.getSnsManager();
         SocialNetworkManager.resolveCloudConflict(1);
      } else if(this.isLocked) {
         OnlineManager.getSnsManager().resolveLoginConflict(3);
      } else {
         OnlineManager.getSnsManager().resolveLoginConflict(1);
      }

      // The popup closes after the resolution call, whichever branch ran.
      this.resume();
   }

   /**
    * Left empty, so cancelling the dialog leaves this popup open with its flags unchanged.
    */
   @Override
   public final void onEnd() {
   }
}
