/*
 * A popup that, when opened through onBack, locks input, plays a sound, turns quest processing off
 * and creates two looping animation players placed at two anchor widgets of the map screen. While
 * both players exist, update advances them and draw renders them before the group's own widgets,
 * so they appear underneath. Closing through resume (button 12) spawns a collectable from sprite
 * 11 when the popup is running, resets and drops both players, and turns quest processing back on
 * with event 155. The frameSprite and iconSprite fields are created and cleared together, so every
 * check in this class tests both.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.anim.AnimationPlayer;

public final class AnimatedPopup extends GroupNode {
   private AnimationPlayer frameSprite;
   private AnimationPlayer iconSprite;
   int firstRow = -1;
   /**
    * Collectable type passed to Collectable.spawn when a running popup is closed.
    */
   int effectId = -1;
   int lastRow = -1;

   public AnimatedPopup(int id, short[][] layout) {
      super(id, layout);
      this.markLocked();
   }

   public static AnimatedPopup getInstance() {
      return (AnimatedPopup)ScreenManager.getScreen(109);
   }

   @Override
   public final void resume() {
      // Only a popup that is still running pays out: the collectable starts at sprite 11's
      // position and event 155 is dispatched right away.
      if(this.running) {
         AnimatedSprite sprite = this.getSprite(11);
         Collectable.spawn(this.effectId, 1, sprite.getX(), sprite.getY(), false);
         QuestManager.getInstance().dispatchEvent(155, 0, 0, 0, 0);
      }

      super.resume();
      // The players are reset before the references are dropped, so the next onBack builds fresh
      // ones from anchor positions read at that time.
      if(this.frameSprite != null && this.iconSprite != null) {
         this.frameSprite.reset();
         this.iconSprite.reset();
         this.iconSprite = null;
         this.frameSprite = null;
      }

      // Re-enables the quest processing that onBack switched off; event 155 is dispatched here on
      // every close, running or not.
      QuestManager.getInstance().enabled = true;
      QuestManager.getInstance().dispatchEvent(155, 0, 0, 0, 0);
   }

   @Override
   public final void onHit(int button) {
      switch(button) {
      case 12:
         this.resume();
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
      // Overlays are refreshed before the base class opens the popup, and input is locked after
      // it.
      ScreenManager.getInstance().updateOverlays();
      super.onBack();
      this.lockInput();
      // The sound is centred: half the screen width is passed as its horizontal position, e.g. 360
      // on a 720-pixel-wide screen.
      SoundManager.playSound(81, GLLib.getScreenWidth() >> 1);
      // The null check keeps a second onBack without a close in between from replacing players
      // that are already animating.
      if(this.frameSprite == null && this.iconSprite == null) {
         EmptyWidget frameAnchor = MapScreen.getInstance().getEmptyWidget(0);
         this.frameSprite = new AnimationPlayer();
         this.frameSprite.setData(SpriteLoader.getSprite(8));
         // Both players use sprite set 8; animation 36 plays in the frame player and 35 in the
         // icon player, both with the same -1 argument.
         this.frameSprite.play(36, -1);
         this.frameSprite.setPosition(frameAnchor.getX(), frameAnchor.getY());
         EmptyWidget iconAnchor = MapScreen.getInstance().getEmptyWidget(1);
         this.iconSprite = new AnimationPlayer();
         this.iconSprite.setData(SpriteLoader.getSprite(8));
         this.iconSprite.play(35, -1);
         this.iconSprite.setPosition(iconAnchor.getX(), iconAnchor.getY());
      }

      this.setPageIndex(0);
      // Quest processing stays off until resume turns it back on.
      QuestManager.getInstance().enabled = false;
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
   public final void update(int delta, int viewX, int viewY) {
      if(this.iconSprite != null && this.frameSprite != null) {
         this.frameSprite.update(delta);
         this.iconSprite.update(delta);
      }

      super.update(delta, viewX, viewY);
   }

   @Override
   public final boolean isPointerOutside() {
      // Bounds are the first sized view's top-left corner plus this group's width and height, and
      // the edges count as inside. Example: a panel at (100, 50) with a 200 by 120 group gives x
      // from 100 to 300 and y from 50 to 170.
      SizedView panel = this.getSizedView(0);
      int left = panel.getX();
      int top = panel.getY();
      int right = this.getWidth() + left;
      int bottom = this.getHeight() + top;
      boolean outside;
      if(PointerInput.getPointerX(PointerInput.activePointer) >= left && PointerInput.getPointerX(PointerInput.activePointer) <= right && PointerInput.getPointerY(PointerInput.activePointer) >= top && PointerInput.getPointerY(PointerInput.activePointer) <= bottom) {
         outside = false;
      } else {
         outside = true;
      }

      return outside;
   }

   @Override
   public final boolean draw(float x, float y) {
      // The camera is set first, and the players are drawn before super.draw so the group's
      // widgets render over them.
      this.setupCamera();
      if(this.iconSprite != null && this.frameSprite != null) {
         this.frameSprite.draw2();
         this.iconSprite.draw2();
      }

      super.draw(x, y);
      return true;
   }
}
