/*
 * Marks up to maxCount buildings of the stage's group type as collection targets, giving each a
 * fading marker sprite and a delayed scene state. prepareElements picks the targets through
 * isSelectable, and startPlay attaches the markers and effects. canAcceptElement collects one unit
 * at a time: it flashes, detaches and unregisters the unit, plays a rising reward sound and wins
 * when no targets remain. reset applies the same per-unit cleanup to the remaining targets.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.ScaledSprite;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.render.SpritePool;
import com.solsatra.android.GAND.scene.DelayedScene;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

public class CollectStage extends GameStage {
  /**
   * Rises by one per reward from 57 up to 63 and is restored to 57 in initLayout.
   */
  private int soundId = 57;

  public CollectStage(int id) {
    super(id);
  }

  @Override
  public void reset(GameWorld world) {
    // Same cleanup as detach, but the units stay in the extras list and their host is not cleared.
    int size = getExtraElements().size();
    for (int i = 0; i < size; ++i) {
      Unit c = (Unit) getExtraElements().get(i);
      c.sprite = null;
      c.overlayStyle.clear();
      c.finishSwitch(true, true);
      if (c.isBusy()) {
        c.tickLogic();
        if (interactive) {
          c.overlayStyle.setVisible(false);
        }
      }
    }

    super.reset(world);
  }

  protected void attachTo(Sprite sprite, Unit carrier) {
    carrier.overlayStyle.clear();
    sprite.startFade(1200, 0.0F, 20.0F);
    carrier.sprite = sprite;
    carrier.overlayStyle.setVisible(true);
  }

  @Override
  protected final boolean isSelectable(Unit unit) {
    // A unit qualifies when its mask-26 value equals groupType, it is unlocked and active, its
    // BattleScene has no controller, and it has not already been picked, so picks never repeat.
    return unit.computeMask(26) == groupType && !unit.isLocked() && unit.isActive() && !((BattleScene) unit).hasController() && !getExtraElements().contains(unit);
  }

  protected void applyEffect(Unit feedback) {
    DelayedScene scene = new DelayedScene(feedback);
    feedback.switchState(scene, true);
  }

  @Override
  protected void initLayout() {
    super.initLayout();
    soundId = 57;
    maxCount = (int) getScaleX();
  }

  @Override
  public boolean canAcceptElement(GameEntity entity) {
    if (!interactive) {
      AccidentManager.getInstance().resolveCurrent();
    }

    Unit unit = (Unit) entity;
    unit.setCooldown(200);
    // The flash takes the marker sprite's position, truncated to ints, and it must be read before
    // detach clears the sprite.
    Vec3 start = ((Unit) entity).sprite.getPosition();
    Vec3 pos = new Vec3();
    pos.copy(start);
    ScaledSprite flash = SpritePool.obtainG();
    flash.setSprite(SpriteLoader.getSprite(7));
    flash.play(22, 1);
    int addX = (int) pos.x;
    int addY = (int) pos.y;
    int addZ = (int) pos.z;
    flash.x = addX;
    flash.y = addY;
    flash.z = addZ;
    flash.setScale(3.0F);
    detach(entity);
    unregisterElement(entity);
    playRewardSound();
    showHint();
    // The win happens on the call that removes the last target.
    if (getExtraElements().isEmpty()) {
      enterPhase(EVENT_WON, true);
      reset(entity.scene);
    }

    return true;
  }

  @Override
  public final boolean hasElements() {
    return !getExtraElements().isEmpty();
  }

  @Override
  public final boolean isEnded() {
    return getExtraElements().isEmpty();
  }

  @Override
  public final boolean isPressed() {
    return true;
  }

  @Override
  public final boolean isReleased() {
    return true;
  }

  @Override
  public final boolean isHeld() {
    return true;
  }

  @Override
  public boolean startPlay() {
    if (!super.startPlay()) return false;
    linkElements();

    int size = getExtraElements().size();
    for (int i = 0; i < size; ++i) {
      Unit unit = (Unit) getExtraElements().get(i);
      // Each target gets its marker and then its delayed state; registerExtras runs once all are
      // set up.
      attachTo(createMarker(), unit);
      applyEffect(unit);
    }

    registerExtras();
    showHint();
    return true;
  }

  @Override
  protected final void prepareElements() {
    ArrayList<GameEntity> entities = CityManager.getInstance().currentCity.buildings;

    for (int i = 0; i < maxCount; ++i) {
      Unit unit = pickSelectable(entities);
      // Stops early when no selectable building is left.
      if (unit == null) break;
      addExtraElement((GameEntity) unit);
    }

    // Shrinks maxCount to the number actually found, so maxCount 5 with 3 matches becomes 3 and
    // the hint total stays correct.
    maxCount = getExtraElements().size();
  }

  protected void playRewardSound() {
    SoundManager.playSound(soundId, GLLib.getScreenWidth() >> 1);
    if (soundId < 63) {
      ++soundId;
    }

  }

  @Override
  public final void showHint() {
    // Shows collected over total, such as 2 of 3 after two units are accepted.
    setHintCount(maxCount - getExtraElements().size(), maxCount);
    super.showHint();
  }

  protected final void detach(GameEntity entity) {
    Unit unit = (Unit) entity;
    unit.setHost((GameStage) null);
    unit.sprite = null;
    unit.overlayStyle.clear();
    unit.finishSwitch(true, true);
    getExtraElements().remove(entity);
    // A busy unit gets one logic tick, and in interactive mode its overlay is also hidden.
    if (unit.isBusy()) {
      unit.tickLogic();
      if (interactive) {
        unit.overlayStyle.setVisible(false);
      }
    }

  }
}
