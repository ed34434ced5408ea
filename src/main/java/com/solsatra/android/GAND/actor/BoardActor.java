/*
 * A board actor that builds its reward list from numbered stats when attached and picks its first
 * state from its decoded mode: a positive mode gives a view state, anything else a ResultScreen.
 * On leaving it updates the city, notice, quest, order, achievement and stats services, then marks
 * its board tile done. registerTile links the actor into the owning BoardScreen's effects list,
 * and that link (tile) drives needsRoad and isOnBoard. The static completedCount counts repeatable
 * type-9 buildings of the home city; recountCompleted rebuilds it and onLeave raises it when stat
 * 26 is 9.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.board.BoardScreen;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.sns.GameConfig;
import com.solsatra.android.GAND.accident.AchievementTracker;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.ItemProgress;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.OrderManager;
import com.solsatra.android.GAND.accident.PointcutsManager;
import com.solsatra.android.GAND.notice.NoticeManager;
import com.solsatra.android.GAND.notice.TierEntry;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.screen.MainMenuScreen;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.Widget;
import com.solsatra.android.GAND.scene.BaseActionState;
import com.solsatra.android.GAND.scene.IdleState;
import com.solsatra.android.GAND.scene.OverlayBehavior;
import com.solsatra.android.GAND.scene.ResultScreen;
import com.solsatra.android.GAND.scene.TimedScene;
import com.solsatra.android.GAND.state.WorkingState;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

public class BoardActor extends Unit {
   /**
    * Shared by every instance; reset and rebuilt by recountCompleted, and raised by onLeave when
    * stat 26 equals 9.
    */
   public static int completedCount = 0;
   /**
    * Set only by registerTile; it stays null when no owner was found, which makes needsRoad and
    * isOnBoard both false.
    */
   protected BoardScreen tile;
   /**
    * Cleared and refilled by buildRewards; getRewards rebuilds it before returning, so callers see
    * the current stat values.
    */
   public ArrayList<DropTable> rewards = new ArrayList<>();
   /**
    * Holds only the type-4 entry from stat 11, refilled on every buildRewards call.
    */
   private ArrayList<DropTable> pendingRewards = new ArrayList<>();
   /**
    * The site's menu (MainMenuScreen #37) last opened for this actor, with its element 0 (the
    * button whose bounds keep the menu open) and its element 23.
    */
   public Widget panel;
   public Widget footer;
   public MainMenuScreen menu;

   public static int getCompletedCount() {
      return completedCount;
   }

   /**
    * Counts from scratch: it resets to 0, then adds one for each type-9 building of the home city
    * whose isRepeatable returns true.
    */
   public static void recountCompleted() {
      completedCount = 0;
      ArrayList<Unit> buildings = CityManager.getInstance().homeCity.getBuildingsOfType(9);

      for(int index = 0; index < buildings.size(); ++index) {
         if(buildings.get(index).isRepeatable()) {
            ++completedCount;
         }
      }

   }

   // With requireBoth both path ends must lead to an open tile, otherwise one is enough.
   public final boolean isPathOpen(boolean requireBoth) {
      boolean open = true;
      int direction;
      // Direction 3 is chosen when stat 1 exceeds stat 2, otherwise 0. The start is checked one
      // step opposite that direction from the first path tile, and the end one step along it from
      // the last tile.
      if(this.computeMask(1) > this.computeMask(2)) {
         direction = 3;
      } else {
         direction = 0;
      }

      TileMap tileMap = this.scene.tileMap;
      BoardTile[] pathTiles = this.getPathTiles();
      BoardTile startTile = tileMap.getDirectionalTile(pathTiles[0], TileMap.opposite(direction));
      boolean startOpen;
      // A neighbour counts as open only when it is enabled and lacks flag 2.
      if(startTile.isEnabled() && !startTile.hasFlag(2)) {
         startOpen = true;
      } else {
         startOpen = false;
      }

      BoardTile endTile = tileMap.getDirectionalTile(pathTiles[pathTiles.length - 1], direction);
      boolean endOpen;
      if(endTile.isEnabled() && !endTile.hasFlag(2)) {
         endOpen = true;
      } else {
         endOpen = false;
      }

      // Example: an open start and a closed end give false with requireBoth and true without it.
      if(requireBoth) {
         if(!startOpen || !endOpen) {
            open = false;
         }
      } else if(!startOpen && !endOpen) {
         open = false;
      }

      return open;
   }

   @Override
   public void attach(GameWorld world, float x, float y, float z) {
      // Rewards are built after the base attach, so every attached actor starts with a filled
      // reward list.
      super.attach(world, x, y, z);
      this.buildRewards();
   }

   @Override
   public void readTagData(RecordStore tags, boolean restore) {
      super.readTagData(tags, restore);
      // Decoded mode 1, the same value that makes isRepeatable true, refreshes contract slots
      // after stored tags are read.
      if(GLLib.decodeInt(this.mode) == 1) {
         this.contractManager.refreshSlots(true);
      }

   }

   @Override
   public void initComponents() {
      // Stat 17 equal to 1 forces level 1 before the state is chosen.
      if(this.computeMask(17) == 1) {
         super.setLevel(1);
      }

      BaseActionState state;
      // A positive mode first clears this entity's item-progress rows (home city only) and then
      // asks createView for the state. A zero or negative mode starts in ResultScreen, the state
      // onHit later casts to.
      if(GLLib.decodeInt(this.mode) > 0) {
         this.removeFromQueue();
         state = this.createView();
      } else {
         state = new ResultScreen(this);
      }

      // The same state object is made current and queued, and lastIndex restarts at 0.
      this.changeState(state);
      this.enqueueState(state);
      this.lastIndex = 0;
   }

   @Override
   public int getSaveType() {
      return 2;
   }

   @Override
   public final void applyRenderState() {
      // Entity 54 draws itself. Both layers take the actor's alpha, and the body node always goes
      // to layer 110.
      if(this.entityId == 54) {
         this.mainLayer.alpha = this.alpha;
         this.bodyNode.alpha = this.alpha;
         int layer = this.entityId + 4;
         // The main layer uses layer 58 (entityId + 4) when fully opaque and 108 once alpha drops
         // below 255.
         if(this.alpha < 255) {
            layer = 108;
         }

         // With entity 54 unlocked and snapToGrid on, the fix drawable is drawn in place of
         // mainLayer.
         if(Unit.isUnlocked(54) && com.solsatra.android.GAND.core.GameConfig.snapToGrid) {
            RenderLayers.addDrawable(this.fix, layer);
         } else {
            RenderLayers.addDrawable(this.mainLayer, layer);
         }

         RenderLayers.addDrawable(this.bodyNode, 110);
      } else {
         super.applyRenderState();
      }

   }

   @Override
   public final void onLeave() {
      // A zero first specular colour component on the first bone gives an untinted (255) actor
      // with the layers flag off; any other value sets the flag and greys the tint to 150.
      if(this.mainLayer.node.bones[0].material.specularColor.values[0] == 0.0F) {
         this.setLayersFlag(false);
         this.setTint(255, 255, 255);
      } else {
         this.setLayersFlag(true);
         this.setTint(150, 150, 150);
      }

      this.removeFromQueue();
      GameWorld homeCity = CityManager.getInstance().homeCity;
      int entityId = this.entityId;
      homeCity.unlockMood(entityId);
      // Stat 26 equal to 9 sends a TierEntry to the notice id found in table 0 with 132 and this
      // entity id.
      if(this.computeMask(26) == 9) {
         int noticeId = OdsTables.getIntValue(0, 132, entityId);
         NoticeManager.getInstance().dispatchTo(noticeId, new TierEntry());
      }

      // A non-negative stat 19 is a spawn type. It is counted, accidents are enabled, order
      // progress grows by the table 0/136 value, and achievement group counts are set.
      int spawnType = this.computeMask(19);
      if(spawnType >= 0) {
         GameWorld.incrementSpawnCount(spawnType);
         AccidentManager.getInstance().enableAccidentsFor(this);
         OrderManager.addProgress(OdsTables.getFloatValue(0, 136, entityId), spawnType);
         AchievementTracker.getInstance().setGroupCounts(entityId, spawnType);
      }

      QuestManager.getInstance().triggerEvent(218, entityId, -1);
      QuestManager.getInstance().dispatchEvent(127, entityId, -1, -1, -1);
      CityManager.getInstance().homeCity.recalculateIncome(false);
      ScreenManager.getInstance().openResultScreen(3, this.entityId);
      // The construction reward spawns as collectable type 3 at the actor. The level reward is the
      // stat at decoded mode + 68, so mode 1 reads stat 69. The stats event is sent only when
      // either reward is positive.
      int constructionReward = GameConfig.getPoiConstructionReward(this.entityId);
      int levelReward = this.computeMask(GLLib.decodeInt(this.mode) + 68);
      Collectable.spawnAtSpot(3, constructionReward, (int)this.getX(), (int)this.getY());
      if(levelReward > 0 || constructionReward > 0) {
         StatsReporter.trackEventBasic(this.computeMask(127), 231683, 0, 0, 0, 0, 0, constructionReward, levelReward);
      }

      this.mainLayer.node.resetAnimStates();
      this.contractManager.refreshSlots(true);
      // snapToTile writes its result to the static GameWorld.tileX and tileY, which are read on
      // the next line to mark the owning board done.
      GameWorld.snapToTile(this.position.x, this.position.y);
      this.scene.tileMap.getTile(GameWorld.tileX, GameWorld.tileY).owner.markDone();
      // Repeats the stat-26 test: completed POIs raise completedCount and pass the lowercased name
      // to purchaseOffline.
      if(this.computeMask(26) == 9) {
         ++completedCount;
         StatsReporter.sendUserInfo();
         PointcutsManager.getInstance().purchaseOffline(this.getName().toLowerCase());
      }

      // Entity 52 switches the home city's weather effect off its alternate mode.
      if(this.entityId == 52) {
         CityManager.getInstance().homeCity.weatherFx.setAlternate(false);
      }

   }

   @Override
   public final boolean isRepeatable() {
      boolean repeatable;
      // Only decoded mode 1 counts; 0, 2 and every other value do not.
      if(GLLib.decodeInt(this.mode) == 1) {
         repeatable = true;
      } else {
         repeatable = false;
      }

      return repeatable;
   }

   @Override
   public boolean hasBodyData() {
      boolean hasData;
      // Because of &&, the base check runs only for repeatable actors.
      if(this.isRepeatable() && super.hasBodyData()) {
         hasData = true;
      } else {
         hasData = false;
      }

      return hasData;
   }

   /**
    * Snaps the position through the static tileX and tileY, then appends this actor to the tile
    * owner's effects list, creating the list on first use, and remembers the owner. Without an
    * owner nothing changes.
    */
   protected final void registerTile() {
      TileMap tileMap = this.scene.tileMap;
      GameWorld.snapToTile(this.getX(), this.getY());
      Point2 tilePosition = new Point2(GameWorld.tileX, GameWorld.tileY);
      BoardScreen owner = tileMap.getTile(tilePosition.x, tilePosition.y).owner;
      if(owner != null) {
         if(owner.effects == null) {
            owner.effects = new ArrayList<>();
         }

         owner.effects.add(this);
         this.tile = owner;
      }

   }

   public final BoardScreen getTile() {
      return this.tile;
   }

   /**
    * An actor registered with its board's effects (registerTile) is locked while its path is
    * closed, as BoardScreen relocks those effects; GameWorld warns for these alone.
    */
   public final boolean needsRoad() {
      return this.tile != null;
   }

   public void addTrigger() {
      TimedScene timedScene = new TimedScene(this, false);
      this.changeState(timedScene);
   }

   /**
    * Pans 200 units right of the actor's centre. The cast needs the current state to be a
    * ResultScreen, which is the state initComponents sets when the mode is not positive.
    */
   public void onHit() {
      CameraController cityView = CityManager.getInstance().cityView;
      cityView.panTo(this.getCenterX() + 200.0F, this.getY(), 500, 0, 1);
      ((ResultScreen)this.getCurrentState()).buildResultMenu();
   }

   public final void setPanel(Widget panel) {
      this.panel = panel;
   }

   public final void setFooter(Widget footer) {
      this.footer = footer;
   }

   public final void setMenu(MainMenuScreen menu) {
      this.menu = menu;
   }

   public BaseActionState createView() {
      // A negative stat 72 gives IdleState, the harbour's idle state, so only the harbour
      // (SkipPriceActor) has one. Otherwise the result is WorkingState while progress has a
      // count, else OverlayBehavior.
      return this.computeMask(72) >= 0 ? (this.contractManager.countActiveContracts() > 0 ? new WorkingState(this) : new OverlayBehavior(this))
            : new IdleState((SkipPriceActor) this);
   }

   public final ArrayList<DropTable> getRewards() {
      this.buildRewards();
      return this.rewards;
   }

   public final void buildRewards() {
      this.rewards.clear();
      this.pendingRewards.clear();
      // The order is fixed: the type-3 entry from stat 13 comes first. Stat 50 is accepted at 0 or
      // above, but stats 54 and 58 must be above 0. Example: 50=-1, 54=5, 58=0 gives (3, stat 13)
      // and (5, stat 56).
      this.pendingRewards.add(new DropTable(4, this.computeMask(11)));
      this.rewards.add(new DropTable(3, this.computeMask(13)));
      int rewardType = this.computeMask(50);
      if(rewardType >= 0) {
         this.rewards.add(new DropTable(rewardType, this.computeMask(52)));
      }

      rewardType = this.computeMask(54);
      if(rewardType > 0) {
         this.rewards.add(new DropTable(rewardType, this.computeMask(56)));
      }

      rewardType = this.computeMask(58);
      if(rewardType > 0) {
         this.rewards.add(new DropTable(rewardType, this.computeMask(60)));
      }

   }

   protected final void removeFromQueue() {
      int entityId = this.entityId;
      GameWorld world = this.scene;
      GameWorld homeCity = CityManager.getInstance().homeCity;
      // Acts only in the home city: it disables every table-0 row whose coin cost equals this
      // entity id, then unlocks the mood.
      if(world == homeCity) {
         ItemProgress.getInstance();
         int rowCount = OdsTables.getRowCount(0);

         for(int row = 0; row < rowCount; ++row) {
            if(entityId == ItemProgress.getCoinCost(row)) {
               ItemProgress.disable(row);
            }
         }

         homeCity.unlockMood(entityId);
      }

   }

   public final boolean isOnBoard() {
      boolean onBoard = false;
      // True only for a registered actor whose owner reports an unfinished neighbour.
      if(this.tile != null) {
         onBoard = this.tile.hasUnfinishedNeighbor();
      }

      return onBoard;
   }
}
