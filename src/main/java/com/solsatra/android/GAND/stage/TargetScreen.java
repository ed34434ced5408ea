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

/**
 * Match stage that spawns a piece of primaryType, then picks a target Unit of groupType for it.
 */
public final class TargetScreen extends MatchScreen
{
   private ArrayList<GameEntity> previousItems = new ArrayList<GameEntity>();
   /**
    * Shared by all instances and cleared before each target search.
    */
   private static ArrayList<Unit> candidateUnits = new ArrayList<Unit>();
   private Unit pendingTarget;

   public TargetScreen(int var1)
   {
      super(var1);
      this.autoLoad = true;
   }

   @Override
   public void onTurnEnd(MovingPiece var1, Unit var2)
   {
      super.onTurnEnd(var1, var2);
      // Path values are copied out first, then each one is released.
      this.pathBuffer.clear();
      this.pathBuffer.addAll(this.pathByUnit.values());
      int var3 = this.pathBuffer.size();

      for(int var4 = 0; var4 < var3; ++var4)
         this.pathBuffer.get(var4).reset();

      CityManager.getInstance().currentCity.removeActiveWidget(this.getCurrentUnit().overlay);
      this.getCurrentUnit().setOverlay((QuadHitTester)null);
   }

   /**
    * Elements are marked detached and lose their slot chooser before the base reset processes
    * them.
    */
   @Override
   public void reset(GameWorld var1)
   {
      SoundManager.setChannelVolume(52, 1000);
      int var2 = this.getElements().size();

      for(int var3 = 0; var3 < var2; ++var3)
      {
         MovingPiece var4 = (MovingPiece)this.getElements().get(var3);
         var4.detached = true;
         var4.slotChooser = null;
      }

      super.reset(var1);
   }

   @Override
   public void removeAction(GameWorld var1, BaseSkill var2)
   {
      super.removeAction(var1, var2);
      // While running, the timer gains maxElements of extra time and restarts. A paused timer is
      // left as is.
      if(!this.pointerController.isPaused())
      {
         this.pointerController.setDuration(this.pointerController.getRemaining() + this.maxElements);
         this.pointerController.restart();
      }

   }

   @Override
   protected void completeMatch(MovingPiece var1, Unit var2)
   {
      super.completeMatch(var1, var2);
      this.updateLabels();
   }

   @Override
   public boolean tryPlace(MovingPiece var1, BoardTile var2)
   {
      this.keyBuffer.clear();
      // Iterates a copy of the keys. The first unit whose item list holds the tile gets the match,
      // and the search stops.
      this.keyBuffer.addAll(this.itemsByUnit.keySet());
      int var3 = this.keyBuffer.size();

      for(int var4 = 0; var4 < var3; ++var4)
      {
         Unit var6 = this.keyBuffer.get(var4);
         if(((ArrayList)this.itemsByUnit.get(var6)).contains(var2))
         {
            this.completeMatch(var1, var6);
            return true;
         }
      }

      return false;
   }

   @Override
   protected void initLayout()
   {
      super.initLayout();
      this.sourceId = this.primaryType;
      boolean var2;
      if(OdsTables.getIntValue(37, 66, this.getSceneId()) != 0)
         var2 = true;
      else
         var2 = false;

      this.hasTutorialHint = var2;
   }

   /**
    * Tapping a tile un-matches every unit that owns it, so that unit has to be matched again.
    */
   @Override
   public void onCardTapped(BoardTile var1)
   {
      this.keyBuffer.clear();
      this.keyBuffer.addAll(this.itemsByUnit.keySet());
      int var2 = this.keyBuffer.size();

      for(int var3 = 0; var3 < var2; ++var3)
      {
         Unit var4 = this.keyBuffer.get(var3);
         if(((ArrayList)this.itemsByUnit.get(var4)).contains(var1) && this.matchedUnits.contains(var4))
            this.matchedUnits.remove(var4);
      }

   }

   public void setTarget(Unit var1)
   {
      this.pendingTarget = var1;
   }

   @Override
   public boolean hasElements()
   {
      boolean var1;
      if(!this.getExtraElements().isEmpty())
         var1 = true;
      else
         var1 = false;

      return var1;
   }

   /**
    * RouteTask only when not exiting and the tutorial hint is enabled; otherwise the stage idles.
    */
   @Override
   public BaseBehavior createNextState()
   {
      BaseBehavior var2;
      if(!this.exitRequested && this.hasTutorialHint())
      {
         var2 = new RouteTask(this);
      }
      else
      {
         var2 = new IdleStage();
      }

      return var2;
   }

   @Override
   protected void applyStepElements()
   {
      SpawnManager.suppressSpawn = true;
      if(this.exitRequested)
      {
         // On exit the piece appears on a random path tile; DailyReward.pathTiles must be
         // non-empty.
         BoardTile var1 = DailyReward.pathTiles.get(MathUtil.randomIntInRange(0, DailyReward.pathTiles.size()));
         SpawnManager.getInstance();
         MovingPiece var2 = SpawnManager.createPiece(CityManager.getInstance().homeCity, this.primaryType, var1, 2, true);
         var2.setPaused2(true);
         this.addElement((GameEntity)var2);
      }
      else
      {
         GameWorld var4 = CityManager.getInstance().homeCity;
         BoardController var5 = var4.tileMap.renderer;
         // Pick a random movable tile that is not in either excluded set
         this.reserved.clear();
         this.reserved.addAll(var5.movableGems);
         this.reserved.removeAll(var5.typeBGems);
         this.reserved.removeAll(var5.typeCGems);
         // The filtered list must be non-empty for this pick.
         BoardTile var8 = this.reserved.get(MathUtil.randomIntInRange(0, this.reserved.size()));
         MovingPiece var7 = SpawnManager.getInstance().spawnAt(var4, this.primaryType, var8);
         var7.setPaused2(true);
         this.addElement((GameEntity)var7);
      }

      SpawnManager.suppressSpawn = false;
   }

   @Override
   protected void spawnElements()
   {
      // A pending target is used once on exit, then cleared.
      if(this.exitRequested && this.pendingTarget != null)
      {
         this.addExtraElement(this.pendingTarget);
         this.pendingTarget = null;
      }
      else
      {
         // A negative groupType skips the search, and the count, hint and snapshot below are not
         // refreshed.
         if(this.groupType < 0)
            return;

         GameWorld var6 = CityManager.getInstance().homeCity;
         candidateUnits.clear();
         ArrayList<Unit> var7 = var6.getBuildingsOfType(this.groupType);
         float var2 = this.getCurrentUnit().getX();
         float var3 = this.getCurrentUnit().getY();

         // Prefer targets at mid range, then small ones, then any that are not too close
         int var4;
         for(var4 = 0; var4 < var7.size(); ++var4)
         {
            Unit var8 = var7.get(var4);
            // Distance is measured from the unit's center X but its plain Y.
            float var5 = GeomUtil.distance2D(var8.getCenterX(), var8.getY(), var2, var3);
            if(var8.isActive() && !var8.isBusy() && var5 >= 3000F && var5 <= 6000F)
               candidateUnits.add(var8);
         }

         if(candidateUnits.isEmpty())
         {
            candidateUnits.clear();

            for(var4 = 0; var4 < var7.size(); ++var4)
            {
               Unit var13 = var7.get(var4);
               if(var13.isActive() && !var13.isBusy() && var13.computeMask(1) * var13.computeMask(2) == 1)
                  candidateUnits.add(var13);
            }
         }

         if(candidateUnits.isEmpty())
         {
            candidateUnits.clear();

            for(var4 = 0; var4 < var7.size(); ++var4)
            {
               Unit var14 = var7.get(var4);
               float var10 = GeomUtil.distance2D(var14.getCenterX(), var14.getY(), var2, var3);
               if(var14.isActive() && !var14.isBusy() && var10 >= 1500F)
                  candidateUnits.add(var14);
            }
         }

         // With no candidate in any tier, nothing after this point runs.
         if(candidateUnits.isEmpty())
            return;

         Unit var21 = candidateUnits.get(MathUtil.randomIntInRange(0, candidateUnits.size()));
         this.addExtraElement(var21);
         // A small target removes the current unit from the world and from the elements; any other
         // size turns the tutorial hint off.
         if(var21.computeMask(1) * var21.computeMask(2) == 1)
         {
            var6.removeEntity(this.getCurrentUnit());
            this.removeElement(this.getCurrentUnit());
         }
         else
         {
            this.hasTutorialHint = false;
         }
      }

      // previousItems keeps the items present now, so updateLabels can tell which of them are
      // later gone.
      int var1 = this.getExtraElements().size();
      this.targetCount = var1;
      this.showHint();
      this.setupRound();
      this.applyOverrides();
      this.previousItems.clear();
      this.previousItems.addAll(this.getExtraElements());
   }

   @Override
   public boolean startPlay()
   {
      boolean var1 = false;
      // When the base start fails, every element leaves the current city and both element lists
      // are emptied; the result is false.
      if(!super.startPlay())
      {
         int var2 = this.getElements().size();

         for(int var4 = 0; var4 < var2; ++var4)
         {
            GameWorld var5 = CityManager.getInstance().currentCity;
            GameEntity var3 = (GameEntity)this.getElements().get(var4);
            var5.removeEntity(var3);
         }

         this.getElements().clear();
         this.getExtraElements().clear();
      }
      else
      {
         this.updateLabels();
         this.onSetup();
         int var6 = GLLib.getMaxVolume() >> 1;
         SoundManager.playSound(51, var6);
         var1 = true;
      }

      return var1;
   }

   /**
    * Order matters: the piece is placed first, then the target is chosen around the current unit,
    * then matches are built.
    */
   @Override
   protected void prepareElements()
   {
      this.applyStepElements();
      this.spawnElements();
      this.setupRound();
   }

   @Override
   public void onBeforeStart()
   {
      int var1 = GLLib.getMaxVolume() >> 1;
      SoundManager.playSound(53, var1);
      var1 = GLLib.getMaxVolume() >> 1;
      SoundManager.playSound(52, var1);
   }

   @Override
   public int getDelay()
   {
      return 1000;
   }

   @Override
   protected void onPrepare()
   {
      int var1 = GLLib.getMaxVolume() >> 1;
      SoundManager.playSound(56, var1);
   }

   /**
    * Fills at most two HUD labels, from the first two snapshot items. Text 22580 is used while the
    * item is still present, otherwise 22581, with the item's type id appended.
    */
   public void updateLabels()
   {
      int var1 = 22580;
      TextLabel var4 = GameHudScene.getInstance().getLabel(10);
      TextLabel var3 = GameHudScene.getInstance().getLabel(11);
      int var5 = this.previousItems.size();
      GameEntity var6;
      int var7;
      MessageBuilder var15;
      if(var5 > 0)
      {
         var6 = this.previousItems.get(0);
         if(this.getExtraElements().contains(var6))
            var7 = var1;
         else
            var7 = 22581;

         var15 = TextManager.getTextHolder(var7).appendNumber(var6.getTypeId(), 0);
         var4.setItemsAndText(var7, var15.parts, var15.build());
         var4.setActive(true);
      }

      if(var5 > 1)
      {
         var6 = this.previousItems.get(1);
         if(this.getExtraElements().contains(var6))
            var7 = var1;
         else
            var7 = 22581;

         var15 = TextManager.getTextHolder(var7).appendNumber(var6.getTypeId(), 0);
         var3.setItemsAndText(var7, var15.parts, var15.build());
         var3.setActive(true);
      }

   }
}
