/*
 * Pools TransformedSprite and ScaledSprite players in two pairs of active and free lists, so
 * finished animations are reused rather than reallocated. The obtain methods take the first free
 * player or create one, add it to the active list and reset it. updateAll advances every active
 * player and returns finished or data-less ones to the free list. drawAll queues the active
 * players of each enabled kind on its render layer. The other obtain, release and enable methods
 * just forward to those of one kind. All state is static, so the program shares a single pool.
 */
package com.solsatra.android.GAND.render;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.gllib.anim.AnimationPlayer;
import java.util.ArrayList;

public final class SpritePool {
   private static ArrayList<AnimationPlayer> activeTransformed = new ArrayList();
   private static ArrayList<AnimationPlayer> freeTransformed = new ArrayList();
   private static ArrayList<AnimationPlayer> activeScaled = new ArrayList();
   private static ArrayList<AnimationPlayer> freeScaled = new ArrayList();
   private static boolean transformedEnabled = true;
   private static boolean scaledEnabled = true;

   public static void updateAll(int elapsed) {
      int index;
      // The lists are walked backwards because releasing a player removes it from the active list
      // inside the loop; a forward index would skip the next player.
      for(index = activeTransformed.size() - 1; index >= 0; --index) {
         AnimationPlayer player = activeTransformed.get(index);
         player.update(elapsed);
         if(player.data == null || player.isFinished()) {
            player.reset();
            releaseTransformed(player);
         }
      }

      for(index = activeScaled.size() - 1; index >= 0; --index) {
         AnimationPlayer player = activeScaled.get(index);
         player.update(elapsed);
         // obtainScaled creates ScaledSprite instances for this list, which is what makes the cast
         // work.
         ScaledSprite scaled = (ScaledSprite)player;
         if(scaled.scaleByTime) {
            // Example: timeScale 1 at a view scale of 2 sets the player's scale to 0.5.
            player.setScale(scaled.timeScale / CityManager.getInstance().cityView.getScale());
         }

         if(player.data == null || player.isFinished()) {
            player.reset();
            releaseScaled(player);
         }
      }

   }

   public static void setTransformedEnabled(boolean enabled) {
      transformedEnabled = enabled;
   }

   private static AnimationPlayer obtainFrom(ArrayList<AnimationPlayer> active, ArrayList<AnimationPlayer> free, boolean transformed) {
      AnimationPlayer player;
      if(free.isEmpty()) {
         if(transformed) {
            player = new TransformedSprite();
         } else {
            player = new ScaledSprite();
         }
      } else {
         // Free players are taken from the front, so the player released first is reused first.
         player = free.remove(0);
      }

      active.add(player);
      player.reset();
      return player;
   }

   public static void releaseTransformed(AnimationPlayer player) {
      moveToPool(player, activeTransformed, freeTransformed);
   }

   private static void moveToPool(AnimationPlayer player, ArrayList<AnimationPlayer> active, ArrayList<AnimationPlayer> free) {
      if(player != null) {
         active.remove(player);
         free.add(player);
         // Reset runs on release as well as on obtain, so a pooled TransformedSprite has its
         // offsets, spin and tint cleared.
         player.reset();
      }

   }

   public static void setScaledEnabled(boolean enabled) {
      scaledEnabled = enabled;
   }

   public static void releaseScaled(AnimationPlayer player) {
      moveToPool(player, activeScaled, freeScaled);
   }

   public static void drawAll() {
      int index;
      int count;
      // Scaled players go on layer 110 and transformed ones on layer 106. A disabled kind still
      // updates in updateAll but is not queued.
      if(scaledEnabled) {
         index = 0;

         for(count = activeScaled.size(); index < count; ++index) {
            RenderLayers.addDrawable((ScaledSprite)activeScaled.get(index), 110);
         }
      }

      if(transformedEnabled) {
         index = 0;

         for(count = activeTransformed.size(); index < count; ++index) {
            RenderLayers.addDrawable((TransformedSprite)activeTransformed.get(index), 106);
         }
      }

   }

   /**
    * Returns every active player to the free list whether or not its animation has finished.
    */
   public static void resetAll() {
      int index;
      for(index = activeTransformed.size() - 1; index >= 0; --index) {
         AnimationPlayer player = activeTransformed.get(index);
         player.reset();
         releaseTransformed(player);
      }

      for(index = activeScaled.size() - 1; index >= 0; --index) {
         AnimationPlayer player = activeScaled.get(index);
         player.reset();
         releaseScaled(player);
      }

   }

   public static TransformedSprite obtainSprite() {
      return obtainTransformed();
   }

   public static TransformedSprite obtain() {
      return obtainTransformed();
   }

   public static ScaledSprite obtainG() {
      return obtainScaled();
   }

   public static void releaseSprite(AnimationPlayer player) {
      releaseTransformed(player);
   }

   public static void release(AnimationPlayer player) {
      releaseTransformed(player);
   }

   public static void releaseG(AnimationPlayer player) {
      releaseScaled(player);
   }

   public static void setGEnabled(boolean enabled) {
      setScaledEnabled(enabled);
   }

   public static TransformedSprite obtainTransformed() {
      return (TransformedSprite)obtainFrom(activeTransformed, freeTransformed, true);
   }

   public static ScaledSprite obtainScaled() {
      return (ScaledSprite)obtainFrom(activeScaled, freeScaled, false);
   }
}
