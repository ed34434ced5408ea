/*
 * Places maxCount halted pieces on random free movable tiles of the home city, then keeps feeding
 * actions onto tiles not under a piece or another action. Each removed action increments spawned;
 * reaching the limit read by BatchStage wins, and any earlier removal queues one replacement.
 * onExpired moves an expired action to a random tile that no current action targets. The action
 * timers pause and resume with the stage. Sound 52 starts before play and is muted on reset.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.android.GAND.actions.PulseSprite;
import com.solsatra.android.GAND.actor.BoardController;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;

public final class SpawnStage extends BatchStage {
  /**
   * Count of removed actions; it is compared with limit and shown as the hint progress.
   */
  private int spawned = 0;

  public SpawnStage(int id) {
    super(id);
  }

  public final void onExpired(BaseSkill entry) {
    GameWorld world = CityManager.getInstance().homeCity;
    TileMap map = world.tileMap;
    BoardController controller = world.tileMap.renderer;
    tileCandidates.clear();
    tileCandidates.addAll(controller.movableGems);
    // Candidates exclude type B gems and every target of the current actions.
    tileCandidates.removeAll(controller.typeBGems);

    int idx;
    BoardTile[] targets;
    int count;
    for (idx = 0; idx < getActions().size(); ++idx) {
      targets = ((BaseSkill) getActions().get(idx)).getTargets();
      count = targets.length;

      for (int i = 0; i < count; ++i) {
        tileCandidates.remove(targets[i]);
      }
    }

    // A random remaining candidate, mapped through findOpenTile, becomes the entry's only target.
    idx = MathUtil.randomIntInRange(0, tileCandidates.size());
    BoardTile tile = tileCandidates.get(idx);
    targets = new BoardTile[] {map.findOpenTile(tile)};
    entry.setTargets(targets);
    tileCandidates.clear();
  }

  @Override
  public final void reset(GameWorld world) {
    SoundManager.muteChannel(52);
    super.reset(world);
  }

  @Override
  public final void removeAction(GameWorld world, BaseSkill entry) {
    super.removeAction(world, entry);
    ++spawned;
    showHint();
    int idx;
    MovingPiece element;
    BaseSkill action;
    BoardTile tile;
    // With limit 5, the fifth removal wins; each earlier removal tries to queue one replacement
    // action.
    if (spawned >= limit) {
      enterPhase(EVENT_WON, true);
      reset(world);
    } else {
      TileMap map = world.tileMap;
      BoardController controller = world.tileMap.renderer;
      tileCandidates.clear();
      tileCandidates.addAll(CityManager.getInstance().currentCity.tileMap.renderer.movableGems);
      tileCandidates.removeAll(controller.typeBGems);

      for (idx = 0; idx < getElements().size(); ++idx) {
        element = (MovingPiece) getElements().get(idx);
        tile = map.findOpenTile(element.currentPiece);
        tileCandidates.remove(tile);
      }

      for (idx = 0; idx < getActions().size(); ++idx) {
        action = (BaseSkill) getActions().get(idx);
        // Only the first target of each action is excluded.
        tile = map.findOpenTile(action.getTargets()[0]);
        tileCandidates.remove(tile);
      }

      // If no tile is free, no replacement is spawned this time.
      if (!tileCandidates.isEmpty()) {
        action = spawnRandomAction();
        bindView(action, stateByEntity);
        enqueue(action);
        tileCandidates.clear();
      }
    }
  }

  @Override
  protected final void initLayout() {
    super.initLayout();
    spawned = 0;
  }

  @Override
  public final void pause() {
    super.pause();
    int size = getActions().size();

    for (int i = 0; i < size; ++i) {
      // Each action is cast to PulseSprite, and its timer stops with the stage until resume
      // restarts it.
      PulseSprite sprite = (PulseSprite) getActions().get(i);
      sprite.timer.pause();
    }
  }

  @Override
  public final void resume() {
    super.resume();
    int size = getActions().size();

    for (int i = 0; i < size; ++i) {
      PulseSprite sprite = (PulseSprite) getActions().get(i);
      sprite.timer.unpause();
    }
  }

  @Override
  protected final void applyStepElements() {
    GameWorld world = CityManager.getInstance().homeCity;
    BoardController controller = world.tileMap.renderer;
    // A pool of movable tiles minus type B and type C gems; each placed piece removes its tile, so
    // no two pieces share one.
    reserved.clear();
    reserved.addAll(controller.movableGems);
    reserved.removeAll(controller.typeBGems);
    reserved.removeAll(controller.typeCGems);

    for (int i = 0; i < maxCount; ++i) {
      int idx = MathUtil.randomIntInRange(0, reserved.size());
      BoardTile tile = reserved.get(idx);
      MovingPiece element = SpawnManager.getInstance().spawnAt(world, primaryType, tile);
      element.setHalted(true);
      addElement((GameEntity) element);
      reserved.remove(tile);
    }

    sourceId = primaryType;
  }

  @Override
  protected final void prepareElements() {
    super.prepareElements();
    linkElements();
  }

  @Override
  protected final int getBatchSize() {
    return 6;
  }

  @Override
  public final void onBeforeStart() {
    // Played at half the screen width and muted again in reset.
    SoundManager.playSound(52, GLLib.getScreenWidth() >> 1);
  }

  @Override
  public final void showHint() {
    setHintCount(spawned, limit);
    super.showHint();
  }
}
