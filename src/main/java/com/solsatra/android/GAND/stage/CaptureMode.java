/*
 * Runs a capture round: it picks one free tile on the current board, places a timer actor for it,
 * and turns the tiles linked to it into queued effect sequences. prepareElements chooses the tile
 * and creates the target, then calls applyStepElements; each call of that method widens the reach
 * of the link search by one. startPlay hands the chosen tiles to BaseSkill. The next behaviour
 * receives the same target and tiles. enterPhase starts the target's second phase before the base
 * class changes phase. reset drops both fields so that a later round starts again without a
 * target.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.actor.BoardController;
import com.solsatra.android.GAND.actor.TimerActor;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.scene.TimedBonusScene;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.android.GAND.actions.EffectSequence;
import com.solsatra.android.GAND.behavior.BaseBehavior;
import com.solsatra.android.GAND.behavior.PoolSpawnStage;
import com.solsatra.android.GAND.behavior.SpawnBehavior;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

public final class CaptureMode extends TargetLevel {
   private TimerActor target;
   private BoardTile[] pieces;

   public CaptureMode(int enumSpellType) {
      super(enumSpellType);
      this.cellSize = 103;
   }

   @Override
   public void reset(GameWorld world) {
      // Both fields are cleared before the base reset. If prepareElements then finds no free tile,
      // they stay null and enterPhase skips the target step.
      this.pieces = null;
      this.target = null;
      super.reset(world);
   }

   @Override
   public void enterPhase(int phaseId, boolean flag) {
      if (this.target != null) {
         // The target's current state must be a TimedBonusScene. The path runs from the target's
         // present position straight up to z = 1200 at the same x and y.
         Vec3 position = ((GameEntity)this.target).position;
         Vec3 start = new Vec3(position.x, position.y, position.z);
         TimedBonusScene scene = (TimedBonusScene)this.target.getCurrentState();
         scene.setPoints(start, new Vec3(position.x, position.y, 1200.0F));
         scene.beginPhaseTwo();
      }

      super.enterPhase(phaseId, flag);
   }

   @Override
   public BaseBehavior createDefaultState() {
      PoolSpawnStage stage;
      (stage = new PoolSpawnStage(this, 2, true)).specialType = 7;
      stage.specialValue = 617;
      return stage;
   }

   @Override
   public BaseBehavior createNextState() {
      return new SpawnBehavior(this, this.target, this.pieces);
   }

   @Override
   protected void applyStepElements() {
      GameWorld world = CityManager.getInstance().currentCity;
      TileMap tileMap = world.tileMap;
      BoardController controller = tileMap.renderer;
      // maxCount grows on every call, so each call lets collectConnected reach one step further
      // from the first piece.
      this.maxCount++;
      controller.collectConnected(this.pieces[0], tileMap, this.maxCount, this.candidatePaths);
      // The first piece is removed from the results, so it never gets an effect of its own.
      this.candidatePaths.remove(this.pieces[0]);
      int count = this.candidatePaths.size();

      for (int i = 0; i < count; i++) {
         BoardTile[] group = tileMap.getTileGroup(this.candidatePaths.get(i));
         // Each effect gets its own copy of the group array rather than the array that
         // getTileGroup returned.
         BoardTile[] copy = new BoardTile[group.length];
         System.arraycopy(group, 0, copy, 0, group.length);
         EffectSequence effect = new EffectSequence(world, copy, 1);
         effect.updateIcon(this.cellSize);
         effect.setHost(this);
         this.activeElements.add(effect);
         this.enqueue(effect);
      }

      // The shared list is emptied so that the next call starts with no results left over from
      // this one.
      this.candidatePaths.clear();
      this.activeElements.add(this.target);
   }

   @Override
   public boolean startPlay() {
      if (!super.startPlay()) {
         return false;
      } else {
         BaseSkill.queueTargets(this.pieces);
         return true;
      }
   }

   @Override
   protected void prepareElements() {
      GameWorld world = CityManager.getInstance().currentCity;
      TileMap tileMap = world.tileMap;
      ArrayList<BoardTile> gems = tileMap.renderer.activeGems;
      boolean found = false;
      BoardTile start;
      // With no active gems there is nothing to capture. start stays null and no target is made.
      if (gems.isEmpty()) {
         start = null;
      } else {
         int size = gems.size();
         int first = MathUtil.randomIntInRange(0, size);
         int index = first;
         start = null;

         // walk around the list from a random start until a free tile turns up or every tile was tried
         for (boolean searching = true; searching; ) {
            start = gems.get(index);
            if (!start.hasFlag(2) && !start.isBlockedOrCaptured() && !tileMap.isSpecialTile(start)) {
               searching = false;
            } else {
               index++;
               if (index == size) {
                  index = 0;
               }

               // For example, with size 5 and first 3 the walk tries 3, 4, 0, 1 and 2. When it
               // comes back to 3, every gem has been rejected and start is set to null.
               if (index == first) {
                  start = null;
                  searching = false;
               }
            }
         }
      }

      if (start != null) {
         found = true;
         // Four slots are allocated. The tile group must hold at most four tiles or arraycopy
         // throws, and any slots past the group's length stay null.
         this.pieces = new BoardTile[4];
         BoardTile[] group = tileMap.getTileGroup(start);
         System.arraycopy(group, 0, this.pieces, 0, group.length);
      }

      if (found) {
         this.target = new TimerActor(false, false, false);
         world.addEntity(this.target);
         this.target.init(world);
         // The target has to be added and initialised before applyStepElements, because that
         // method puts it into activeElements.
         this.applyStepElements();
      }
   }
}
