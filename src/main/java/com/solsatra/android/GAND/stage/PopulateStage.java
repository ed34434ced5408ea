/*
 * Spawns one halted selection-marker piece per active building of a table-selected group in the
 * current city, then scatters capacity random actions over free movable tiles of the home city.
 * prepareElements runs the superclass preparation and, only when pieces exist, fills candidates,
 * shows the hint and links the elements. Each removed action refreshes the hint, and the stage is
 * won when no actions remain.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.android.GAND.actor.BoardController;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.SelectionMarker;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.entity.GameEntity;

import java.util.ArrayList;

public final class PopulateStage extends MatchController {
  /**
   * The number of actions to scatter, read from the X scale; it is also the hint total.
   */
  private int capacity = 0;

  public PopulateStage(int id) {
    super(id);
    introAnimation = 55;
  }

  @Override
  public final void reset(GameWorld world) {
    int size = getElements().size();
    for (int i = 0; i < size; ++i) {
      MovingPiece element = (MovingPiece) getElements().get(i);
      element.setHalted(false);
      element.detached = true;
      element.slotListener = null;
    }

    super.reset(world);
  }

  @Override
  public final void removeAction(GameWorld world, BaseSkill entry) {
    // The hint refreshes before the emptiness check, so the final removal shows capacity of
    // capacity.
    super.removeAction(world, entry);
    showHint();
    if (getActions().isEmpty()) {
      enterPhase(EVENT_WON, true);
      reset(world);
    }

  }

  @Override
  protected final void initLayout() {
    super.initLayout();
    capacity = (int) getScaleX();
  }

  @Override
  public final boolean hasElements() {
    return !getElements().isEmpty();
  }

  @Override
  protected final void applyStepElements() {
    GameWorld world = CityManager.getInstance().currentCity;
    int groupId = OdsTables.getIntValue(37, 21, getSceneId());
    ArrayList<Unit> sources = world.getActiveBuildings(groupId);
    SpawnManager.suppressSpawn = true;
    int count = sources.size();

    for (int i = 0; i < count; ++i) {
      Unit parent = sources.get(i);
      MovingPiece elem = SpawnManager.getInstance().spawnFromGroup(world, primaryType, parent);
      // Each spawned piece is cast to SelectionMarker before it is halted and added.
      SelectionMarker marker = (SelectionMarker) elem;
      marker.setHalted(true);
      addElement((GameEntity) marker);
    }

    sourceId = primaryType;
    SpawnManager.suppressSpawn = false;
  }

  @Override
  protected final void prepareElements() {
    super.prepareElements();
    if (hasElements()) {
      fillCandidates();
      showHint();
      linkElements();
    }
  }

  @Override
  protected final int getBatchSize() {
    return 4;
  }

  @Override
  protected final void fillCandidates() {
    GameWorld world = CityManager.getInstance().homeCity;
    TileMap map = world.tileMap;
    BoardController controller = map.renderer;
    pendingActions.clear();
    tileCandidates.clear();
    tileCandidates.addAll(controller.movableGems);
    // Candidates are movable gems minus the type B gems.
    tileCandidates.removeAll(controller.typeBGems);

    int size = getElements().size();
    for (int i = 0; i < size; ++i) {
      MovingPiece piece = (MovingPiece) getElements().get(i);
      // Tiles under the spawned pieces are removed so that no action lands on one.
      BoardTile occupied = map.findOpenTile(piece.currentPiece);
      tileCandidates.remove(occupied);
    }

    // Without a free tile nothing is spawned and pending actions stay cleared; otherwise
    // spawnRandomAction is called capacity times, 3 calls for capacity 3.
    if (!tileCandidates.isEmpty()) {
      for (int i = 0; i < capacity; ++i) {
        spawnRandomAction();
      }

      tileCandidates.clear();
      showHint();
    }
  }

  @Override
  public final void showHint() {
    // Removed actions count as done, so capacity 3 with 1 action left shows 2 of 3.
    setHintCount(capacity - getActions().size(), capacity);
    super.showHint();
  }
}
