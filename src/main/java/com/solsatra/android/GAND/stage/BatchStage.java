/*
 * Spawns a fixed number of halted moving pieces from the active buildings of a table-selected
 * group and hands them to the match logic as stage elements. initLayout sets the spawn count in
 * maxCount and a threshold in limit before applyStepElements uses them. reset releases each piece
 * by unhalting it, marking it detached and dropping its slot listener, then runs the superclass
 * reset.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.entity.GameEntity;

import java.util.ArrayList;

public class BatchStage extends MatchController {
  /**
   * Read from the stage's X scale in initLayout; SpawnStage compares its removal count against it
   * to decide the win.
   */
  protected int limit = 0;

  public BatchStage(int id) {
    super(id);
  }

  @Override
  public void reset(GameWorld world) {
    for (int i = 0; i < getElements().size(); ++i) {
      MovingPiece element = (MovingPiece) getElements().get(i);
      element.setHalted(false);
      element.detached = true;
      element.slotListener = null;
    }

    super.reset(world);
  }

  @Override
  protected void initLayout() {
    super.initLayout();
    limit = (int) getScaleX();
    maxCount = (int) getScaleY();
  }

  @Override
  public final boolean hasElements() {
    // Both the spawned pieces and the pending actions must be present; either list being empty
    // reports no elements.
    return !getElements().isEmpty() && !getActions().isEmpty();
  }

  @Override
  protected void applyStepElements() {
    GameWorld world = CityManager.getInstance().currentCity;
    int groupId = OdsTables.getIntValue(37, 21, getSceneId());
    ArrayList<Unit> sources = world.getActiveBuildings(groupId);
    if (!sources.isEmpty()) {
      // The source buildings are read from the current city, but the pieces are spawned into the
      // home city.
      world = CityManager.getInstance().homeCity;
      int size = sources.size();
      units.clear();
      // Raised only while the spawn loop runs and lowered right after it.
      SpawnManager.suppressSpawn = true;
      int count = 0;

      // cycle through the source buildings until enough pieces are spawned
      for (int idx = 0; count < maxCount; idx = (idx + 1) % size) {
        // The index wraps with modulo, so with 3 sources and maxCount 5 the parents used are 0, 1,
        // 2, 0, 1; the loop stops on the count, not at the end of the source list.
        Unit parent = sources.get(idx);
        MovingPiece element = SpawnManager.getInstance().spawnFromGroup(world, primaryType, parent);
        element.setHalted(true);
        units.add(element);
        ++count;
      }

      SpawnManager.suppressSpawn = false;

      for (int i = 0; i < units.size(); ++i) {
        addElement((GameEntity) units.get(i));
      }

    }
  }

  @Override
  protected void prepareElements() {
    super.prepareElements();
    fillCandidates();
  }
}
