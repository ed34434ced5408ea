/*
 * Runs a timed round. Randomly spawned selection markers are held as BaseSkill pending actors, a
 * queue of action markers measures progress, and a counter behaviour's threshold rises as hits
 * pile up. prepareElements fills the queue and spawns the pending markers using maxCount and
 * bonusInterval, which initLayout reads from the scale. startPlay either binds every pending
 * marker to this stage or discards them all. canAcceptElement removes each element that is hit and
 * raises the threshold at each full interval. reset reactivates the world's targets and releases
 * every pending actor before the base reset runs.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.SelectionMarker;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.scene.SpawnOnTimerBehavior;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.android.GAND.behavior.BaseBehavior;
import com.solsatra.android.GAND.behavior.CounterBehavior;
import com.solsatra.android.GAND.behavior.TimerBehavior;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

public final class TimedRoundMode extends GameStage {
   private int bonusInterval;
   private int hitCount;

   public TimedRoundMode(int enumSpellType) {
      super(enumSpellType);
   }

   /**
    * An empty pending list counts as all done. Every pending actor must be a SelectionMarker or
    * the cast fails.
    */
   public static boolean areAllItemsDone() {
      int size = BaseSkill.getPendingActors().size();

      for (int i = 0; i < size; i++) {
         if (((SelectionMarker) BaseSkill.getPendingActors().get(i)).isActive) {
            return false;
         }
      }

      return true;
   }

   @Override
   public void reset(GameWorld world) {
      ArrayList<GameEntity> targets = world.targets;
      int size = targets.size();

      for (int i = 0; i < size; i++) {
         ((com.solsatra.android.GAND.actions.SelectionMarker) targets.get(i)).activate(world);
      }

      this.clearQueue();

      // Released pieces are detached, unlocked and unhosted before flushPending clears the list.
      int pendingCount = BaseSkill.getPendingActors().size();

      for (int i = 0; i < pendingCount; i++) {
         MovingPiece piece = BaseSkill.getPendingActors().get(i);
         piece.detached = true;
         piece.slotLocked = false;
         piece.setHost(null);
         piece.resumePending();
      }

      BaseSkill.flushPending();
      super.reset(world);
   }

   @Override
   public void onComplete(Tween tween) {
      if (this.isEnded()) {
         this.enterPhase(EVENT_WON, true);
         // Winning is signalled first, and only then is the current city reset.
         this.reset(CityManager.getInstance().currentCity);
      }
   }

   @Override
   protected void initLayout() {
      super.initLayout();
      this.maxCount = (int)this.getScaleX();
      this.bonusInterval = (int)this.getScaleY();
      this.hitCount = 0;
      this.setPointerMode(-1);
      this.setFocusedElement(null);
   }

   @Override
   public boolean canAcceptElement(GameEntity element) {
      if (!this.interactive) {
         AccidentManager.getInstance().resolveCurrent();
      }

      this.getElements().remove(element);
      this.showHint();
      // The screen width shifted right by one gives half the width, so the sound is placed at the
      // horizontal centre.
      SoundManager.playSound(73, GLLib.getScreenWidth() >> 1);
      // every full round of hits raises the counter threshold
      if (++this.hitCount % this.bonusInterval == 0) {
         ((CounterBehavior)this.currentState).threshold += 500;
      }

      return true;
   }

   @Override
   public boolean hasElements() {
      // There are elements only while both the pending actors and the queue are non-empty.
      return !BaseSkill.getPendingActors().isEmpty() && this.getQueueSize() > 0;
   }

   @Override
   public boolean isEnded() {
      // The round cannot end while the phase is 0, even if no elements remain.
      return this.phase == 0 ? false : this.getElements().isEmpty();
   }

   @Override
   public BaseBehavior createDefaultState() {
      return new CounterBehavior(this);
   }

   @Override
   public BaseBehavior createNextState() {
      return new TimerBehavior(this);
   }

   @Override
   public boolean startPlay() {
      if (!super.startPlay()) {
         // If the base start fails, every pending marker is told to start removal and both lists
         // are emptied, so nothing is left half-bound.
         int size = BaseSkill.getPendingActors().size();

         for (int i = 0; i < size; i++) {
            BaseSkill.getPendingActors().get(i).startRemoval();
         }

         BaseSkill.clearPendingActors();
         this.clearQueue();
         return false;
      } else {
         int size = BaseSkill.getPendingActors().size();

         for (int i = 0; i < size; i++) {
            SelectionMarker marker = (SelectionMarker) BaseSkill.getPendingActors().get(i);
            marker.setHost(this);
            marker.slotLocked = true;
            marker.switchState(new SpawnOnTimerBehavior(marker), true);
         }

         // The interval is replaced by the real size of the queue, which prepareElements filled
         // with bonusInterval markers.
         this.bonusInterval = this.getQueueSize();
         this.setHintCount(0, this.bonusInterval);
         return true;
      }
   }

   @Override
   protected void prepareElements() {
      GameWorld world = CityManager.getInstance().currentCity;
      this.clearQueue();

      // One queued action marker is added per hit in the interval. showHint counts progress
      // against this queue.
      for (int i = 0; i < this.bonusInterval; i++) {
         this.enqueue(new com.solsatra.android.GAND.actions.SelectionMarker(0));
      }

      SpawnManager.suppressSpawn = true;

      for (int i = 0; i < this.maxCount; i++) {
         // The spawned actor must be an actor SelectionMarker.
         BaseSkill.queueActor((SelectionMarker) SpawnManager.getInstance().spawnRandom(world, 17));
      }

      SpawnManager.suppressSpawn = false;
   }

   @Override
   public void showHint() {
      // For example, with an interval of 5 and 2 elements left, the hint shows 3 of 5.
      this.setHintCount(this.bonusInterval - this.getElements().size(), this.bonusInterval);
      super.showHint();
   }
}
