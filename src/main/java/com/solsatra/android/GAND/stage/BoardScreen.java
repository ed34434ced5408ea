/*
 * Runs a board stage in which pieces are spawned at both ends of a row of tiles and travel toward
 * the opposite end, while a series of slide entities is played one at a time. initLayout picks the
 * row, registers its tiles and sets their occupants aside. startPlay starts two tick timers and
 * creates maxCount slides, and each onTick spawns on one side with odds that adapt to recent
 * outcomes. update turns a drag across tiles in the right direction into activating the current
 * slide, then tests that slide against each hosted piece's padded bounds. onComplete raises speeds
 * and shortens intervals after each completion, and reset undoes the layout.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.actions.CharacterSlide;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.BoardController;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.listener.TileHitTester;
import com.solsatra.android.GAND.scene.ActionBehavior;
import com.solsatra.android.GAND.scene.ActionListenerBehavior;
import com.solsatra.android.GAND.screen.GameHudScene;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Triangle2D;
import com.solsatra.gllib.math.Vector3;
import com.solsatra.gllib.timer.Timer;
import com.solsatra.gllib.timer.TimerCallback;
import com.solsatra.gllib.timer.TimerManager;

import java.util.ArrayList;

public final class BoardScreen extends GameStage implements TimerCallback
{
   /**
    * Left and right tick timers; onTick tells the sides apart by identity, and onComplete replaces
    * both with new instances.
    */
   private Timer m_leftTickTimer;
   private Timer m_rightTickTimer;
   /**
    * Index into m_activeStates of the slide in play; advanced in enterPhase and read by update,
    * reset and getFocusPoint.
    */
   private int m_currentIndex;
   /**
    * Spawn threshold per side: a roll must reach it to spawn. It stays in 0..10 and always sums to
    * 10 with the matching counter (3 + 7 at start), since every change moves both by opposite
    * amounts.
    */
   private int m_nLeftSpawnCount;
   private int m_nRightSpawnCount;
   private int m_nLeftCounter;
   private int m_nRightCounter;
   /**
    * Set by isPressed and cleared by isHeld or on pointer release; update follows drags only while
    * it is set.
    */
   private boolean m_touchHeld;
   /**
    * Set when the current slide has met a piece, so the sound and finishLeave happen once per
    * slide; cleared when the next slide starts and in startPlay.
    */
   private boolean m_alarmed;
   private int m_orientation;
   /**
    * Quadrant value a drag must produce to activate the slide: 1 when m_orientation is 0,
    * otherwise 0.
    */
   private int m_orientationFlag;
   /**
    * The row's centre tile first, followed by its neighbours; shared by every slide and its hit
    * tester.
    */
   private BoardTile[] m_neighbourTiles;
   /**
    * Tiles of the row found by findMove; index 1 and size-2 are spawn points and the two ends are
    * destinations, so spawning needs at least two entries.
    */
   private ArrayList<BoardTile> m_slotTiles;
   /**
    * Every tile of each row tile's group, registered in initLayout and unregistered in reset.
    */
   private ArrayList<BoardTile> m_boardTiles;
   private ArrayList<CharacterSlide> m_activeStates;
   /**
    * Occupants taken off the board in initLayout and put back into the world in reset.
    */
   private ArrayList<MovingPiece> m_reservedPets;
   private BoardTile m_currentTile;
   /**
    * Speeds given to newly spawned pieces on each side.
    */
   private float m_leftSpawnRate;
   private float m_rightSpawnRate;
   /**
    * Tick intervals of the two timers.
    */
   private int m_spawnTimerMax;
   private int m_rightSpawnTimerMax;
   /**
    * Tile under the pointer on the previous frame of a drag; null when no drag is tracked.
    */
   private BoardTile m_bufferTile;
   private int m_completedCount;
   /**
    * Piece types that may be spawned.
    */
   private ArrayList<Integer> m_sortedSlots;
   /**
    * Shared scratch objects; getFocusPoint returns this same Vector3 every time, so callers must
    * not keep it across calls.
    */
   private static Vector3 m_posBuf;
   private static float[] m_boundsBuf;
   private static Triangle2D m_rayTri;

   /**
    * Sets the default spawn tuning and collects the spawnable types: each type in 0..26 whose
    * table entry (5, 5, type) is 0 is kept, in ascending order.
    */
   public BoardScreen(int id)
   {
      super(id);
      m_sortedSlots = new ArrayList<Integer>();
      m_leftSpawnRate = 90F;
      m_rightSpawnRate = 90F;
      m_reservedPets = new ArrayList<MovingPiece>();
      m_slotTiles = new ArrayList<BoardTile>();
      m_boardTiles = new ArrayList<BoardTile>();
      m_completedCount = 0;
      m_alarmed = false;
      m_spawnTimerMax = 1100;
      m_rightSpawnTimerMax = 1100;
      m_activeStates = new ArrayList<CharacterSlide>();
      m_currentIndex = 0;
      m_nLeftSpawnCount = 3;
      m_nRightSpawnCount = 3;
      m_nLeftCounter = 7;
      m_nRightCounter = 7;
      m_sortedSlots.clear();
      hideOnExit = true;

      for(int type = 0; type < 27; ++type)
         if(OdsTables.getIntValue(5, 5, type) == 0)
            m_sortedSlots.add(Integer.valueOf(type));
   }

   /**
    * Spawns at slot 1, heading in m_orientation toward the last slot at m_leftSpawnRate. With the
    * threshold at 3, a roll of 3 or more spawns and raises it to 4, making the next spawn less
    * likely; a miss lowers it again. Raises stop at 10, and lowering stops once the counter
    * reaches 10, which is when the threshold is 0.
    */
   private void spawnLeft()
   {
      GameWorld city = CityManager.getInstance().homeCity;
      // Spawn only when the roll beats the current threshold; each outcome shifts the odds
      if(MathUtil.randomIntInRange(0, 10) >= m_nLeftSpawnCount)
      {
         int pieceType = m_sortedSlots.get(MathUtil.randomIntInRange(0, m_sortedSlots.size())).intValue();
         int direction = m_orientation;
         // suppressSpawn is true only around the createPiece call and goes back to false right
         // after.
         SpawnManager.suppressSpawn = true;
         SpawnManager.getInstance();
         MovingPiece piece = SpawnManager.createPiece(city, pieceType, m_slotTiles.get(1), direction, true);
         SpawnManager.suppressSpawn = false;
         // Hosting the piece here lets it pass the getHost() != null checks in update, reset and
         // onComplete.
         piece.setHost(this);
         ActionBehavior behavior = new ActionListenerBehavior(piece, m_slotTiles.get(m_slotTiles.size() - 1));
         behavior.savedSpeed = m_leftSpawnRate;
         piece.changeState(behavior);
         if(m_nLeftSpawnCount < 10)
         {
            m_nLeftSpawnCount += 1;
            m_nLeftCounter -= 1;
         }
      }
      else
      {
         if(m_nLeftCounter < 10)
         {
            m_nLeftSpawnCount -= 1;
            m_nLeftCounter += 1;
         }
      }

   }

   /**
    * Mirror of spawnLeft: starts at the second-to-last slot and heads the opposite way toward slot
    * 0 at m_rightSpawnRate, with its own threshold and counter.
    */
   private void spawnRight()
   {
      GameWorld city = CityManager.getInstance().homeCity;
      if(MathUtil.randomIntInRange(0, 10) >= m_nRightSpawnCount)
      {
         int pieceType = m_sortedSlots.get(MathUtil.randomIntInRange(0, m_sortedSlots.size())).intValue();
         int direction = TileMap.opposite(m_orientation);
         SpawnManager.suppressSpawn = true;
         SpawnManager.getInstance();
         MovingPiece piece = SpawnManager.createPiece(city, pieceType, m_slotTiles.get(m_slotTiles.size() - 2), direction, true);
         SpawnManager.suppressSpawn = false;
         piece.setHost(this);
         ActionBehavior behavior = new ActionListenerBehavior(piece, m_slotTiles.get(0));
         behavior.savedSpeed = m_rightSpawnRate;
         piece.changeState(behavior);
         if(m_nRightSpawnCount < 10)
         {
            m_nRightSpawnCount += 1;
            m_nRightCounter -= 1;
         }
      }
      else
      {
         if(m_nRightCounter < 10)
         {
            m_nRightSpawnCount -= 1;
            m_nRightCounter += 1;
         }
      }

   }

   @Override
   public void update(int dt)
   {
      super.update(dt);
      // A drag is followed only while the pointer is down and isPressed has armed m_touchHeld;
      // otherwise the tracking state is dropped.
      boolean held = PointerInput.isPointerHeldDown(PointerInput.activePointer);
      GameWorld city = CityManager.getInstance().homeCity;
      if(held && m_touchHeld)
      {
         // findTileAt leaves its result in the static GameWorld.tileX and tileY, which the next
         // line reads.
         GameWorld.findTileAt(InputManager.getPrevMoveX(), InputManager.getPrevMoveY());
         BoardTile tile = city.tileMap.getTile(GameWorld.tileX, GameWorld.tileY);
         if(m_bufferTile != null)
         {
            if(tile != m_bufferTile)
            {
               // Moving from m_bufferTile onto a tile in the quadrant given by m_orientationFlag
               // activates the current slide; moves in other directions only update the buffer.
               if(TileMap.quadrant(tile, m_bufferTile) == m_orientationFlag)
                  m_activeStates.get(m_currentIndex).setActive(true);

               m_bufferTile = tile;
            }
         }
         else
         {
            m_bufferTile = tile;
         }
      }
      else
      {
         m_touchHeld = false;
         m_bufferTile = null;
      }

      // Each hosted piece is checked against the active slide; m_alarmed ensures only the first
      // hit per slide counts.
      ArrayList<GameEntity> jobs = city.jobs;

      for(int i = 0; i < jobs.size(); ++i)
      {
         GameEntity job = jobs.get(i);
         CharacterSlide slide = m_activeStates.get(m_currentIndex);
         if(job.getHost() != null && slide.isActive())
         {
            boolean inFirstHalf = false;
            float[] bounds = job.getBounds();
            // Pads the bounds by 14 on every side, lowering entries 0 to 2 and raising 3 to 5,
            // before transforming them with the piece's world matrix.
            m_boundsBuf[0] = bounds[0] - 14F;
            m_boundsBuf[1] = bounds[1] - 14F;
            m_boundsBuf[2] = bounds[2] - 14F;
            m_boundsBuf[3] = bounds[3] + 14F;
            m_boundsBuf[4] = bounds[4] + 14F;
            m_boundsBuf[5] = bounds[5] + 14F;
            BatchRenderer.applyTransforms(job.mainLayer.node.getWorldMatrix());
            BatchRenderer.transformVertices(m_boundsBuf, 0, 3, 2);
            BatchRenderer.popTransforms(1);
            // The padded screen rectangle is tested as two triangles
            if(m_rayTri == null)
            {
               // First triangle, corners (m_boundsBuf[0], m_boundsBuf[1]), (m_boundsBuf[3],
               // m_boundsBuf[4]) and (m_boundsBuf[0], m_boundsBuf[4]); the object is created once
               // and reused through reset.
               m_rayTri = new Triangle2D((int)m_boundsBuf[0], (int)m_boundsBuf[1], (int)m_boundsBuf[3], (int)m_boundsBuf[4], (int)m_boundsBuf[0], (int)m_boundsBuf[4]);
               inFirstHalf = m_rayTri.containsPoint((int)m_activeStates.get(m_currentIndex).getX(), (int)m_activeStates.get(m_currentIndex).getY());
            }
            else
            {
               m_rayTri.reset((int)m_boundsBuf[0], (int)m_boundsBuf[1], (int)m_boundsBuf[3], (int)m_boundsBuf[4], (int)m_boundsBuf[0], (int)m_boundsBuf[4]);
               inFirstHalf = m_rayTri.containsPoint((int)m_activeStates.get(m_currentIndex).getX(), (int)m_activeStates.get(m_currentIndex).getY());
            }

            // Second triangle shares the diagonal and takes the opposite corner (m_boundsBuf[3],
            // m_boundsBuf[1]), so together the two cover the whole rectangle.
            m_rayTri.reset((int)m_boundsBuf[0], (int)m_boundsBuf[1], (int)m_boundsBuf[3], (int)m_boundsBuf[4], (int)m_boundsBuf[3], (int)m_boundsBuf[1]);

            boolean inSecondHalf = m_rayTri.containsPoint((int)m_activeStates.get(m_currentIndex).getX(), (int)m_activeStates.get(m_currentIndex).getY());
            // Reads as (inSecondHalf or inFirstHalf) and not yet alarmed, because | binds tighter
            // than &&.
            if(inSecondHalf | inFirstHalf && !m_alarmed)
            {
               m_alarmed = true;
               // Half the screen width is passed as the volume, as in the other sound calls of
               // these stages.
               int volume = GLLib.getScreenWidth() >> 1;
               SoundManager.playSound(68, volume);
               slide.finishLeave();
            }
         }
      }

   }

   /**
    * Tears the stage down: removes the current slide, resets both timers, unregisters the row's
    * tiles, sends each hosted piece away with a plain ActionBehavior that keeps its speed, then
    * returns the reserved occupants. Every job must be a MovingPiece, and every hosted one must
    * have an ActionBehavior, or the casts fail.
    */
   @Override
   public void reset(GameWorld world)
   {
      super.reset(world);
      world.removeEntity((GameEntity)m_activeStates.get(m_currentIndex));
      m_leftTickTimer.reset();
      m_rightTickTimer.reset();
      m_activeStates.get(m_currentIndex).activate(world);

      for(int i = 0; i < m_boardTiles.size(); ++i)
         m_boardTiles.get(i).setRegistered(world, false);

      m_slotTiles.clear();
      m_boardTiles.clear();
      ArrayList<GameEntity> jobs = world.jobs;

      for(int i = 0; i < jobs.size(); ++i)
      {
         MovingPiece piece = (MovingPiece)jobs.get(i);
         if(piece.getHost() != null)
         {
            float speed = ((ActionBehavior)piece.getCurrentBehavior()).savedSpeed;
            ActionBehavior behavior = new ActionBehavior(piece);
            behavior.savedSpeed = speed;
            piece.changeState(behavior);
            piece.startRemoval();
         }
      }

      // Reserved occupants go back only after the row's pieces have started leaving.
      for(int i = 0; i < m_reservedPets.size(); ++i)
         world.addEntity((GameEntity)m_reservedPets.get(i));

      m_reservedPets.clear();
   }

   /**
    * Called for each completed slide. Both speeds grow by 1.1 and both intervals shrink by about
    * the same factor before the sides swap values: speeds of 90 and 117 become 99 and 128.7, so
    * left ends at 128.7 and right at 99.
    */
   @Override
   public void onComplete(Tween tween)
   {
      ++m_completedCount;
      m_leftSpawnRate *= 1.1F;
      m_rightSpawnRate *= 1.1F;
      m_spawnTimerMax = (int)((float)m_spawnTimerMax * 0.9090909F);
      m_rightSpawnTimerMax = (int)((float)m_rightSpawnTimerMax * 0.9090909F);
      // Swap the two sides' speeds and intervals
      float speed = m_leftSpawnRate;
      m_leftSpawnRate = m_rightSpawnRate;
      m_rightSpawnRate = speed;
      // speed ends as the larger of the two new speeds, and every hosted piece already on the
      // board is switched to it below.
      speed = m_leftSpawnRate;
      if(speed > m_rightSpawnRate)
         speed = m_leftSpawnRate;
      else
         speed = m_rightSpawnRate;

      float interval = m_spawnTimerMax;
      m_spawnTimerMax = m_rightSpawnTimerMax;
      m_rightSpawnTimerMax = (int)interval;
      // A timer's period is fixed, so both tick timers are remade with the new intervals for the
      // time the round has left.
      int remaining = m_leftTickTimer.getRemaining();
      m_leftTickTimer.reset();
      m_rightTickTimer.reset();
      m_leftTickTimer = TimerManager.createTimer(remaining, m_spawnTimerMax, false, this);
      m_rightTickTimer = TimerManager.createTimer(remaining, m_rightSpawnTimerMax, false, this);
      showHint();
      ArrayList<GameEntity> jobs = CityManager.getInstance().homeCity.jobs;

      for(int i = 0; i < jobs.size(); ++i)
      {
         MovingPiece piece = (MovingPiece)jobs.get(i);
         if(piece.getHost() != null)
         {
            piece.rotationSpeed = speed;
            piece.updateVelocity();
         }
      }

      // After the last completion the stage waits and the HUD shows its warning.
      if(this.isEnded())
      {
         this.setWaiting(true);
         GameHudScene.getInstance().showWarning();
      }

   }

   /**
    * The spawn timers run as long as the time limit, which ends the round itself.
    */
   @Override
   public void onExpired(Timer timer)
   {
   }

   /**
    * Both timers report here; identity picks the side, and a tick from a timer that has been
    * replaced matches neither.
    */
   @Override
   public void onTick(Timer timer)
   {
      if(timer == m_leftTickTimer)
         this.spawnLeft();
      else if(timer == m_rightTickTimer)
         this.spawnRight();

   }

   /**
    * findMove fills m_slotTiles (7 is passed), and the layout is built only when it succeeds. Slot
    * 3 becomes the centre tile and TileMap.quadrant of slots 1 and 0 gives m_orientation. Each
    * tile of every slot's group is registered, and its occupant is moved to m_reservedPets.
    */
   @Override
   protected void initLayout()
   {
      super.initLayout();
      GameWorld city = CityManager.getInstance().homeCity;
      BoardController controller = city.tileMap.renderer;
      this.m_slotTiles.clear();
      this.m_currentIndex = 0;
      this.m_activeStates.clear();
      if(controller.findMove(this.m_slotTiles, 7, true))
      {
         TileMap tileMap = city.tileMap;
         this.m_currentTile = this.m_slotTiles.get(3);
         this.m_orientation = TileMap.quadrant(this.m_slotTiles.get(1), this.m_slotTiles.get(0));
         ArrayList<BoardTile> neighbours = TileMap.getNeighbours(this.m_currentTile);
         int count = neighbours.size();
         this.m_neighbourTiles = new BoardTile[count + 1];
         this.m_neighbourTiles[0] = this.m_currentTile;

         for(int i = 0; i < count; ++i)
            this.m_neighbourTiles[i + 1] = neighbours.get(i);

         this.m_orientationFlag = 0;
         if(this.m_orientation == 0)
            this.m_orientationFlag = 1;

         this.m_boardTiles.clear();
         this.m_reservedPets.clear();

         for(int i = 0; i < this.m_slotTiles.size(); ++i)
         {
            BoardTile[] group = tileMap.getTileGroup(this.m_slotTiles.get(i));

            for(int j = 0; j < group.length; ++j)
            {
               BoardTile tile = group[j];
               tile.setRegistered(city, true);
               this.m_boardTiles.add(tile);
               MovingPiece occupant = tile.getOccupant(0);
               if(occupant != null)
               {
                  this.m_reservedPets.add(occupant);
                  city.removeEntity(occupant);
               }
            }
         }

         // The number of slides to finish is the stage's X scale truncated to an int.
         this.maxCount = (int)this.getScaleX();
         this.m_completedCount = 0;
         this.showHint();
         this.m_nLeftSpawnCount = 3;
         this.m_nRightSpawnCount = 3;
         this.m_nLeftCounter = 7;
         this.m_nRightCounter = 7;
         // A coin flip picks the faster side, which gets 117 instead of 90 and 846 instead of
         // 1100, both by a factor of 1.3: 90 × 1.3 = 117 and 1100 / 1.3 ≈ 846.
         if(MathUtil.randomIntInRange(0, 2) == 0)
         {
            this.m_leftSpawnRate = 90F;
            this.m_rightSpawnRate = 116.99999F;
            this.m_spawnTimerMax = 1100;
            this.m_rightSpawnTimerMax = 846;
         }
         else
         {
            this.m_leftSpawnRate = 116.99999F;
            this.m_rightSpawnRate = 90F;
            this.m_spawnTimerMax = 846;
            this.m_rightSpawnTimerMax = 1100;
         }
      }

   }

   /**
    * A win with cleanup plays a sound, starts the next slide's approach if one remains and rearms
    * the alarm; once every slide is done, the base handling runs and the stage is reset. A win
    * without cleanup snaps the current slide back, and other events go to the base class.
    */
   @Override
   public void enterPhase(int event, boolean cleanup)
   {
      GameWorld city = CityManager.getInstance().currentCity;
      if(event == EVENT_WON)
      {
         if(cleanup)
         {
            SoundManager.playSound(83, GLLib.getScreenWidth() >> 1);
            if(this.m_currentIndex + 1 < this.maxCount)
            {
               ++this.m_currentIndex;
               this.m_activeStates.get(this.m_currentIndex).startApproach();
               this.m_alarmed = false;
            }

            if(this.isEnded())
            {
               super.enterPhase(event, cleanup);
               this.reset(city);
            }
         }
         else
         {
            this.m_activeStates.get(this.m_currentIndex).snapBack();
         }
      }
      else
      {
         super.enterPhase(event, cleanup);
      }

   }

   /**
    * True only when a row has been found and at least one piece type can be spawned.
    */
   @Override
   public boolean hasElements()
   {
      boolean ready = false;
      boolean result;
      if(!this.m_slotTiles.isEmpty())
      {
         result = ready;
         if(this.m_sortedSlots.isEmpty())
            return result;

         ready = true;
      }

      result = ready;
      return result;
   }

   @Override
   public Vector3 getFocusPoint()
   {
      Vector3 point = m_posBuf;
      point.set(this.m_activeStates.get(this.m_currentIndex).getX(), this.m_activeStates.get(this.m_currentIndex).getY(), this.m_activeStates.get(this.m_currentIndex).getZ());
      return point;
   }

   /**
    * True once completions reach maxCount; with maxCount 0 the stage counts as ended from the
    * start.
    */
   @Override
   public boolean isEnded()
   {
      boolean ended;
      if(this.m_completedCount == this.maxCount)
         ended = true;
      else
         ended = false;

      return ended;
   }

   /**
    * Points the current screen's camera at this stage and arms drag tracking; when the stage is
    * not interactive, the current accident is resolved first. Always reports true.
    */
   @Override
   public boolean isPressed()
   {
      CityManager.getInstance().currentCity.currentScreen.setCamera(this);
      this.m_touchHeld = true;
      if(!this.interactive)
         AccidentManager.getInstance().resolveCurrent();

      return true;
   }

   /**
    * Disarms drag tracking and reports false.
    */
   @Override
   public boolean isHeld()
   {
      this.m_touchHeld = false;
      return false;
   }

   /**
    * Needs initLayout to have run, because the slides use m_neighbourTiles and m_orientation. Both
    * timers last timeout with their own intervals, and each side spawns once at once rather than
    * waiting for the first tick. Then maxCount slides are created, each with a TileHitTester over
    * the same tiles, and added to the world.
    */
   @Override
   public boolean startPlay()
   {
      boolean result = false;
      if(super.startPlay())
      {
         this.m_leftTickTimer = TimerManager.createTimer(this.timeout, this.m_spawnTimerMax, false, this);
         this.m_rightTickTimer = TimerManager.createTimer(this.timeout, this.m_rightSpawnTimerMax, false, this);
         this.spawnLeft();
         this.spawnRight();
         GameWorld city = CityManager.getInstance().homeCity;

         for(int i = 0; i < this.maxCount; ++i)
         {
            CharacterSlide slide = new CharacterSlide(city, this.m_neighbourTiles, this.m_orientation, i);
            this.m_activeStates.add(slide);
            slide.setHost(this);
            slide.prepareLayout();
            TileHitTester hitTester = new TileHitTester(slide);
            hitTester.setTiles(this.m_neighbourTiles);
            slide.addRenderable(hitTester, true, true);
            city.addEntity(slide);
         }

         this.m_alarmed = false;
         result = true;
      }

      return result;
   }

   /**
    * Sets the hint counter to completed out of maxCount before the base hint is shown.
    */
   @Override
   public void showHint()
   {
      this.setHintCount(this.m_completedCount, this.maxCount);
      super.showHint();
   }

   static
   {
      m_posBuf = new Vector3();
      m_boundsBuf = new float[12];
   }
}
