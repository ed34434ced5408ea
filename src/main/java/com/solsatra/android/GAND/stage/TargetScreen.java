/*
 * Runs a match stage on top of MatchScreen that places a halted piece and picks a building as the
 * current unit's target. prepareElements first runs applyStepElements to place the piece. It then
 * runs spawnElements, which chooses the target by distance and masks and snapshots the chosen
 * targets. updateLabels reports on the first two snapshot entries in HUD labels. Matches go
 * through tryPlace and completeMatch, tapping a card un-marks matched units, and removing an
 * action adds time to a running limit timer.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.android.GAND.actor.BoardController;
import com.solsatra.android.GAND.actor.DailyReward;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.behavior.BaseBehavior;
import com.solsatra.android.GAND.behavior.IdleStage;
import com.solsatra.android.GAND.behavior.RouteTask;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.listener.QuadHitTester;
import com.solsatra.android.GAND.screen.GameHudScene;
import com.solsatra.android.GAND.screen.TextLabel;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

public final class TargetScreen extends MatchScreen
{
   /**
    * Targets chosen by the latest spawnElements; updateLabels compares them with the current extra
    * elements.
    */
   private ArrayList<GameEntity> previousItems = new ArrayList<GameEntity>();
   /**
    * Scratch list shared by all instances and refilled on each spawnElements.
    */
   private static ArrayList<Unit> candidateUnits = new ArrayList<Unit>();
   /**
    * Target supplied through setTarget; used and cleared by the next spawnElements that runs with
    * exitRequested set.
    */
   private Unit pendingTarget;

   public TargetScreen(int id)
   {
      super(id);
      this.elementMarkers = true;
   }

   /**
    * After the base handling, resets every path in pathByUnit through a copy of the values, then
    * removes the current unit's overlay widget from the city and clears the overlay.
    */
   @Override
   public void onTurnEnd(MovingPiece piece, Unit unit)
   {
      super.onTurnEnd(piece, unit);
      this.pathBuffer.clear();
      this.pathBuffer.addAll(this.pathByUnit.values());
      int count = this.pathBuffer.size();

      for(int i = 0; i < count; ++i)
         this.pathBuffer.get(i).reset();

      CityManager.getInstance().currentCity.removeActiveWidget(this.getCurrentUnit().overlay);
      this.getCurrentUnit().setOverlay((QuadHitTester)null);
   }

   /**
    * Sets the volume of channel 52 and marks every element as detached with no slot chooser before
    * the base reset runs; every element must be a MovingPiece.
    */
   @Override
   public void reset(GameWorld world)
   {
      SoundManager.setChannelVolume(52, 1000);
      int count = this.getElements().size();

      for(int i = 0; i < count; ++i)
      {
         MovingPiece piece = (MovingPiece)this.getElements().get(i);
         piece.detached = true;
         piece.slotChooser = null;
      }

      super.reset(world);
   }

   @Override
   public void removeAction(GameWorld world, BaseSkill skill)
   {
      super.removeAction(world, skill);
      // While running, the timer gains timePerAction of extra time and restarts. A paused timer is
      // left as is.
      if(!this.limitTimer.isPaused())
      {
         // With 4000 left and a timePerAction of 2000, the duration becomes 6000 and the count
         // starts over from it.
         this.limitTimer.setDuration(this.limitTimer.getRemaining() + this.timePerAction);
         this.limitTimer.restart();
      }

   }

   /**
    * Labels are refreshed after every completed match.
    */
   @Override
   protected void completeMatch(MovingPiece piece, Unit unit)
   {
      super.completeMatch(piece, unit);
      this.updateLabels();
   }

   /**
    * Completes the match with the first unit whose tile list contains tile and stops there. The
    * keys are copied to keyBuffer first, so the loop does not iterate the map itself. Returns
    * false when no unit lists the tile.
    */
   @Override
   public boolean tryPlace(MovingPiece piece, BoardTile tile)
   {
      this.keyBuffer.clear();
      this.keyBuffer.addAll(this.itemsByUnit.keySet());
      int count = this.keyBuffer.size();

      for(int i = 0; i < count; ++i)
      {
         Unit unit = this.keyBuffer.get(i);
         if(((ArrayList)this.itemsByUnit.get(unit)).contains(tile))
         {
            this.completeMatch(piece, unit);
            return true;
         }
      }

      return false;
   }

   /**
    * The source id follows primaryType, and the tutorial hint is on when table entry (37, 66,
    * scene id) is non-zero.
    */
   @Override
   protected void initLayout()
   {
      super.initLayout();
      this.sourceId = this.primaryType;
      boolean hasHint;
      if(OdsTables.getIntValue(37, 66, this.getSceneId()) != 0)
         hasHint = true;
      else
         hasHint = false;

      this.hasTutorialHint = hasHint;
   }

   /**
    * Un-marks every matched unit whose tile list contains the tapped tile, so one tap can un-mark
    * several units.
    */
   @Override
   public void onCardTapped(BoardTile tile)
   {
      this.keyBuffer.clear();
      this.keyBuffer.addAll(this.itemsByUnit.keySet());
      int count = this.keyBuffer.size();

      for(int i = 0; i < count; ++i)
      {
         Unit unit = this.keyBuffer.get(i);
         if(((ArrayList)this.itemsByUnit.get(unit)).contains(tile) && this.matchedUnits.contains(unit))
            this.matchedUnits.remove(unit);
      }

   }

   public void setTarget(Unit target)
   {
      this.pendingTarget = target;
   }

   /**
    * True when at least one target is present.
    */
   @Override
   public boolean hasElements()
   {
      boolean result;
      if(!this.getExtraElements().isEmpty())
         result = true;
      else
         result = false;

      return result;
   }

   /**
    * Continues with a RouteTask while no exit is requested and the tutorial hint is on, otherwise
    * with an IdleStage.
    */
   @Override
   public BaseBehavior createNextState()
   {
      BaseBehavior next;
      if(!this.exitRequested && this.hasTutorialHint())
      {
         next = new RouteTask(this);
      }
      else
      {
         next = new IdleStage();
      }

      return next;
   }

   /**
    * Places one halted piece of primaryType, with suppressSpawn held true throughout. When
    * exiting, it goes on a random DailyReward path tile with direction 2. Otherwise it goes on a
    * random movable gem that is in neither the typeB nor the typeC set, so that difference must
    * not be empty.
    */
   @Override
   protected void applyStepElements()
   {
      SpawnManager.suppressSpawn = true;
      if(this.exitRequested)
      {
         BoardTile tile = DailyReward.pathTiles.get(MathUtil.randomIntInRange(0, DailyReward.pathTiles.size()));
         SpawnManager.getInstance();
         MovingPiece piece = SpawnManager.createPiece(CityManager.getInstance().homeCity, this.primaryType, tile, 2, true);
         piece.setHalted(true);
         this.addElement((GameEntity)piece);
      }
      else
      {
         GameWorld city = CityManager.getInstance().homeCity;
         BoardController controller = city.tileMap.renderer;
         // Pick a random movable tile that is not in either excluded set
         this.reserved.clear();
         this.reserved.addAll(controller.movableGems);
         this.reserved.removeAll(controller.typeBGems);
         this.reserved.removeAll(controller.typeCGems);
         BoardTile tile = this.reserved.get(MathUtil.randomIntInRange(0, this.reserved.size()));
         MovingPiece piece = SpawnManager.getInstance().spawnAt(city, this.primaryType, tile);
         piece.setHalted(true);
         this.addElement((GameEntity)piece);
      }

      SpawnManager.suppressSpawn = false;
   }

   /**
    * Picks the target. When exiting with a pending target, that target is used as is. Otherwise
    * buildings of groupType go through three passes, each tried only if the one before found
    * nothing, and each pass skips inactive or busy buildings. A negative groupType or no candidate
    * returns early, skipping target count, hint, round setup and the snapshot.
    */
   @Override
   protected void spawnElements()
   {
      if(this.exitRequested && this.pendingTarget != null)
      {
         this.addExtraElement(this.pendingTarget);
         this.pendingTarget = null;
      }
      else
      {
         if(this.groupType < 0)
            return;

         GameWorld city = CityManager.getInstance().homeCity;
         candidateUnits.clear();
         ArrayList<Unit> buildings = city.getBuildingsOfType(this.groupType);
         float x = this.getCurrentUnit().getX();
         float y = this.getCurrentUnit().getY();

         // Prefer targets at mid range, then small ones, then any that are not too close
         int i;
         for(i = 0; i < buildings.size(); ++i)
         {
            Unit unit = buildings.get(i);
            // Distance from the building's centre X and its Y to the current unit: 4500 passes
            // this first pass, while 2000 can pass only the last one.
            float dist = GeomUtil.distance2D(unit.getCenterX(), unit.getY(), x, y);
            if(unit.isActive() && !unit.isBusy() && dist >= 3000F && dist <= 6000F)
               candidateUnits.add(unit);
         }

         if(candidateUnits.isEmpty())
         {
            candidateUnits.clear();

            for(i = 0; i < buildings.size(); ++i)
            {
               Unit unit = buildings.get(i);
               // Second pass: the two masks must multiply to 1.
               if(unit.isActive() && !unit.isBusy() && unit.computeMask(1) * unit.computeMask(2) == 1)
                  candidateUnits.add(unit);
            }
         }

         if(candidateUnits.isEmpty())
         {
            candidateUnits.clear();

            for(i = 0; i < buildings.size(); ++i)
            {
               Unit unit = buildings.get(i);
               float dist = GeomUtil.distance2D(unit.getCenterX(), unit.getY(), x, y);
               if(unit.isActive() && !unit.isBusy() && dist >= 1500F)
                  candidateUnits.add(unit);
            }
         }

         if(candidateUnits.isEmpty())
            return;

         Unit target = candidateUnits.get(MathUtil.randomIntInRange(0, candidateUnits.size()));
         this.addExtraElement(target);
         // A target whose masks multiply to 1 takes the current unit out of the world and the
         // element list; any other target turns the hint off.
         if(target.computeMask(1) * target.computeMask(2) == 1)
         {
            city.removeEntity(this.getCurrentUnit());
            this.removeElement(this.getCurrentUnit());
         }
         else
         {
            this.hasTutorialHint = false;
         }
      }

      int count = this.getExtraElements().size();
      this.targetCount = count;
      this.showHint();
      this.setupRound();
      this.applyOverrides();
      // Snapshot of the targets as they stand now, read later by updateLabels.
      this.previousItems.clear();
      this.previousItems.addAll(this.getExtraElements());
   }

   /**
    * When the base start fails, every element is removed from the current city, both lists are
    * emptied and false is returned. Otherwise the labels are refreshed, onSetup runs and a start
    * sound plays.
    */
   @Override
   public boolean startPlay()
   {
      boolean result = false;
      if(!super.startPlay())
      {
         int count = this.getElements().size();

         for(int i = 0; i < count; ++i)
         {
            GameWorld city = CityManager.getInstance().currentCity;
            GameEntity element = this.getElements().get(i);
            city.removeEntity(element);
         }

         this.getElements().clear();
         this.getExtraElements().clear();
      }
      else
      {
         this.updateLabels();
         this.onSetup();
         int volume = GLLib.getScreenWidth() >> 1;
         SoundManager.playSound(51, volume);
         result = true;
      }

      return result;
   }

   /**
    * The piece is placed before targets are chosen, and setupRound runs again at the end, so it
    * runs twice whenever spawnElements reaches its end.
    */
   @Override
   protected void prepareElements()
   {
      this.applyStepElements();
      this.spawnElements();
      this.setupRound();
   }

   /**
    * Plays two sounds, each with half the screen width as the volume.
    */
   @Override
   public void onBeforeStart()
   {
      int volume = GLLib.getScreenWidth() >> 1;
      SoundManager.playSound(53, volume);
      volume = GLLib.getScreenWidth() >> 1;
      SoundManager.playSound(52, volume);
   }

   @Override
   public int getDelay()
   {
      return 1000;
   }

   @Override
   protected void onPrepare()
   {
      int volume = GLLib.getScreenWidth() >> 1;
      SoundManager.playSound(56, volume);
   }

   /**
    * Fills HUD labels 10 and 11 from the first two snapshot targets: text 22580 when the target is
    * still present, 22581 otherwise, with the target's type id appended as a number. Labels are
    * only switched on here, so with fewer than two targets an unused label keeps its previous
    * state.
    */
   public void updateLabels()
   {
      int presentTextId = 22580;
      TextLabel firstLabel = GameHudScene.getInstance().getLabel(10);
      TextLabel secondLabel = GameHudScene.getInstance().getLabel(11);
      int count = this.previousItems.size();
      GameEntity item;
      int textId;
      MessageBuilder message;
      if(count > 0)
      {
         item = this.previousItems.get(0);
         if(this.getExtraElements().contains(item))
            textId = presentTextId;
         else
            textId = 22581;

         message = TextManager.getTextHolder(textId).appendNumber(item.getTypeId(), 0);
         firstLabel.setItemsAndText(textId, message.parts, message.build());
         firstLabel.setActive(true);
      }

      if(count > 1)
      {
         item = this.previousItems.get(1);
         if(this.getExtraElements().contains(item))
            textId = presentTextId;
         else
            textId = 22581;

         message = TextManager.getTextHolder(textId).appendNumber(item.getTypeId(), 0);
         secondLabel.setItemsAndText(textId, message.parts, message.build());
         secondLabel.setActive(true);
      }

   }
}
