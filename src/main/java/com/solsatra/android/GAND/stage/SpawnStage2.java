/*
 * Runs a stage where halted pieces are spread over buildings and later released. spawnElements
 * places up to maxCount item pieces on distinct eligible home-city buildings as extra elements.
 * applyStepElements replaces each home-city job of the primary type with a halted piece, cycling
 * through the current city's active buildings. startPlay proceeds only when such jobs exist. On
 * any phase change, enterPhase detaches and unhalts the main pieces, gives them an ActionBehavior,
 * and removes the extras before the base class handles the phase; the hint counts removed extras
 * against maxCount.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.scene.ActionBehavior;
import com.solsatra.android.GAND.behavior.BaseBehavior;
import com.solsatra.android.GAND.behavior.CollisionStage;
import com.solsatra.android.GAND.behavior.HomingShotTask;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

public final class SpawnStage2 extends MatchController {
  /**
   * Static scratch list shared by all instances; spawnElements clears and refills it on each call,
   * so its contents only matter inside that call.
   */
  private static ArrayList<Unit> spawnPool = new ArrayList<>();
  public float speed = 1.0F;

  public SpawnStage2(int id) {
    super(id);
    this.introAnimation = 55;
  }

  @Override
  protected final void initLayout() {
    super.initLayout();
    // The scale Y value is truncated to an int before it is stored, so 2.7 becomes 2.0.
    this.speed = (int)this.getScaleY();
  }

  @Override
  public final void enterPhase(int phaseId, boolean immediate) {
    int i;
    for(i = 0; i < this.getElements().size(); ++i) {
      this.getElements().get(i).setHost((GameStage)null);
    }

    for(i = 0; i < this.getElements().size(); ++i) {
      MovingPiece piece = (MovingPiece)this.getElements().get(i);
      piece.setHalted(false);
      piece.rotationSpeed = 90.0F;
      // Whatever phase is entered, each main piece is unhalted, spins at 90 and gets a new
      // ActionBehavior.
      piece.changeState(new ActionBehavior(piece));
    }

    for(i = 0; i < this.getExtraElements().size(); ++i) {
      MovingPiece extra = (MovingPiece)this.getExtraElements().get(i);
      extra.setHost((GameStage)null);
      // Extras are detached from this stage before startRemoval is called on them.
      extra.startRemoval();
    }

    super.enterPhase(phaseId, immediate);
  }

  @Override
  public final void setFocusedElement(GameEntity entity) {
    // The focused piece spins at 153 after the base handling; the cast requires the entity to be a
    // MovingPiece.
    super.setFocusedElement(entity);
    ((MovingPiece)entity).rotationSpeed = 153.0F;
  }

  @Override
  public final BaseBehavior createDefaultState() {
    return new CollisionStage(this);
  }

  @Override
  public final BaseBehavior createNextState() {
    return new HomingShotTask(this);
  }

  @Override
  protected final void applyStepElements() {
    GameWorld world = CityManager.getInstance().homeCity;
    // Jobs come from the home city while buildings come from the current city; count is fixed
    // before removal and sets how many pieces are spawned below.
    ArrayList<GameEntity> jobs = world.getJobsById(this.primaryType);
    int count = jobs.size();

    int i;
    for(i = 0; i < count; ++i) {
      world.removeEntity(jobs.get(i));
    }

    ArrayList<Unit> buildings = CityManager.getInstance().currentCity.getActiveBuildings(OdsTables.getIntValue(37, 21, this.getSceneId()));
    // With no active buildings, the jobs are still removed, but nothing is spawned and sourceId is
    // left unchanged.
    if (!buildings.isEmpty()) {
      int buildingCount = buildings.size();
      this.units.clear();
      i = 0;

      // one piece per removed job, cycling through the active buildings
      for(int spawned = 0; spawned < count; ++spawned) {
        MovingPiece piece = SpawnManager.getInstance().spawnFromGroup(world, this.primaryType, buildings.get(i));
        piece.setHalted(true);
        this.units.add(piece);
        // Round-robin over buildings: 5 jobs and 2 buildings spawn at buildings 0, 1, 0, 1, 0.
        i = (i + 1) % buildingCount;
      }

      for(i = 0; i < this.units.size(); ++i) {
        this.addElement((GameEntity)this.units.get(i));
      }

      this.sourceId = this.primaryType;
    }
  }

  @Override
  protected final void spawnElements() {
    GameWorld world = CityManager.getInstance().homeCity;
    this.maxCount = (int)this.getScaleX();
    // Spawn suppression stays on for the whole placement and is switched off again at the end.
    SpawnManager.suppressSpawn = true;
    spawnPool.clear();
    spawnPool.addAll(world.getBuildingsOfType(0));

    // Removing from the back keeps the remaining indices valid; suspended buildings and those with
    // excludedStates[2] set are dropped.
    for(int i = spawnPool.size() - 1; i >= 0; --i) {
      Unit unit = spawnPool.get(i);
      if (unit.isSuspended() || unit.excludedStates[2]) {
        spawnPool.remove(i);
      }
    }

    // Stops at maxCount or when eligible buildings run out, so maxCount 5 with 3 eligible
    // buildings places 3 pieces; each picked building is removed, so none gets two.
    for(int i = 0; i < this.maxCount && !spawnPool.isEmpty(); ++i) {
      int index = MathUtil.randomIntInRange(0, spawnPool.size());
      MovingPiece piece = SpawnManager.getInstance().spawnFromGroup(world, this.itemType, spawnPool.get(index));
      spawnPool.remove(index);
      piece.setHost(this);
      piece.setHalted(true);
      this.addExtraElement(piece);
    }

    this.showHint();
    SpawnManager.suppressSpawn = false;
  }

  @Override
  public final boolean startPlay() {
    boolean started = false;
    // Without a home-city job of the primary type, startPlay returns false and the base class is
    // not called.
    if (!CityManager.getInstance().homeCity.getJobsById(this.primaryType).isEmpty()) {
      if (!super.startPlay()) {
        // When the base start fails, extras that were already placed are taken out of the current
        // city.
        for(int i = 0; i < this.getExtraElements().size(); ++i) {
          CityManager.getInstance().currentCity.removeEntity(this.getExtraElements().get(i));
        }
      } else {
        started = true;
      }
    }

    return started;
  }

  @Override
  public final void showHint() {
    // Counts extras collected: maxCount 5 with 2 extras left reports 3 of 5.
    this.onValueChanged(this.maxCount - this.extraElements.size(), this.maxCount);
    super.showHint();
  }

  @Override
  public final void removeExtraElement(GameEntity entity) {
    super.removeExtraElement(entity);
    this.showHint();
  }
}
