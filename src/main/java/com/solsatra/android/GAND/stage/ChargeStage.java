/*
 * Runs a hold-to-charge stage: it picks a free gem tile group, floats a particle skill above its
 * center and shows a progress ring that switches between a green mode and a red mode. In green
 * mode holding the pointer fills progress and releasing drains it. In red mode the rule is
 * reversed. Reaching target wins the stage and resets it. prepareElements chooses the tiles,
 * builds the scene through applyStepElements and then the ring. startPlay marks the tiles as
 * targets, and reset undoes that marking and drops every reference.
 */
package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.android.GAND.actions.ParticleSkill;
import com.solsatra.android.GAND.behavior.BaseBehavior;
import com.solsatra.android.GAND.behavior.ChaseBehavior;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.ChildSprite;
import com.solsatra.android.GAND.render.ProgressRing;
import com.solsatra.android.GAND.scene.DragActionState;
import com.solsatra.android.GAND.scene.TimedActionState;
import com.solsatra.android.GAND.screen.EmitterConfig;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;
import com.solsatra.gllib.sound.SoundEngine;

import java.util.ArrayList;

public final class ChargeStage extends GameStage {
  private ParticleSkill scene;
  private BoardTile[] tiles;
  private ProgressRing indicator;
  private Vec3 origin;
  /**
   * True for the green mode, in which holding fills progress; false for the red mode, in which
   * letting go fills it. Only toggleIndicator changes it.
   */
  private boolean flipped;
  /**
   * Set by isPressed; update clears it once the pointer is no longer held.
   */
  private boolean active;
  /**
   * Elapsed time in dt units; draining clamps it at 0, and the step that reaches target ends the
   * stage.
   */
  private int progress;
  private int target;
  private Vec3 startScale;
  private Vec3 endScale;
  private Vec3 startColor;
  private Vec3 colorDelta;
  private int moveLimit;
  private int moveSpeed;

  public ChargeStage(int id) {
    super(id);
    super.scrollable = true;
    super.hideOnExit = true;
  }

  private void showHint(String text) {
    EmitterConfig config = new EmitterConfig(text, origin.x, origin.y, true, FontManager.getPrimaryFontSprite());
    ScreenManager.getInstance().addEffectNow(config);
  }

  private void toggleIndicator() {
    // Mutes the sound of the mode being left: isPressed plays 98 in green mode, and update plays
    // 99 in red mode.
    if (flipped) {
      SoundManager.muteChannel(98);
    } else {
      SoundManager.muteChannel(99);
    }

    flipped = !flipped;
    indicator.startTween(300);
    // A random ring span between 600 and 2200; green mode starts the ring empty, and red mode
    // starts it one short of full.
    int color = MathUtil.randomIntInRange(600, 2200);
    if (flipped) {
      indicator.progressValue = 0;
      indicator.progressMax = color;
      indicator.setTrackColor(0, 255, 0);
      showHint(TextManager.getText(22582));
    } else {
      indicator.progressValue = color - 1;
      indicator.progressMax = color;
      indicator.setTrackColor(255, 0, 0);
      showHint(TextManager.getText(22583));
    }
  }

  @Override
  public final void update(int dt) {
    super.update(dt);
    if (isPlaying() && !paused) {
      if (active) {
        // The call is true while the pointer is still down, so the branch below runs on release.
        boolean released = PointerInput.isPointerHeldDown(PointerInput.activePointer);
        if (!released) {
          // Assigns false, because the branch is entered only when the pointer is not held.
          active = released;
          ChildSprite sprite;
          if (!scene.overlayStyle.items.isEmpty()) {
            sprite = (ChildSprite) scene.overlayStyle.items.get(0);
            sprite.setHighlighted(false);
          }

          // On release, green mode stops its hold sound, and red mode starts sound 99 if it is not
          // already playing.
          if (flipped) {
            SoundManager.muteChannel(98);
          } else if (!SoundEngine.isPlaying(99)) {
            SoundManager.playSound(99, GLLib.getScreenWidth() >> 1);
          }
        }
      }

      GameWorld world = CityManager.getInstance().currentCity;
      // In green mode, 10 held frames of dt 16 raise progress by 160 and fill the ring; not
      // holding drains both. In red mode the states are swapped, and the ring drains while
      // progress rises.
      if (flipped) {
        if (active) {
          indicator.increaseProgress(dt);
          progress += dt;
          if (progress >= target) {
            enterPhase(EVENT_WON, true);
            // reset nulls the scene and the color vectors, and the block below reads them only
            // while isPlaying holds.
            reset(world);
          }
        } else {
          indicator.decreaseProgress(dt);
          if (progress > 0) {
            progress -= dt;
            if (progress < 0) {
              progress = 0;
            }
          }
        }
      } else if (active) {
        if (progress > 0) {
          progress -= dt;
          if (progress < 0) {
            progress = 0;
          }
        }
      } else {
        progress += dt;
        if (progress >= target) {
          enterPhase(EVENT_WON, true);
          reset(world);
        } else {
          indicator.decreaseProgress(dt);
        }
      }

      if (isPlaying()) {
        applyBarProgress();
        // Each channel moves linearly from startColor toward 1.0. With startColor.x 0.5,
        // colorDelta.x 0.5, progress 1500 and target 3000, r is 0.75.
        float r = startColor.x + progress * colorDelta.x / target;
        float g = startColor.y + progress * colorDelta.y / target;
        float b = startColor.z + progress * colorDelta.z / target;
        scene.setScale(r, g, b);
      }
    }
  }

  @Override
  public final void onBehaviorChanged(BaseBehavior behavior) {
    super.onBehaviorChanged(behavior);
    // A behavior change in phase 0 does nothing here; any later one re-registers the scene and
    // flips the ring mode.
    if (phase != 0) {
      registerElement(scene);
      toggleIndicator();
    }

  }

  @Override
  public final void reset(GameWorld world) {
    // Undoes the target marking that startPlay applied to the tiles, before those references are
    // dropped.
    BaseSkill.applyTargets(world, tiles, false);
    BaseSkill.flushPending();
    SoundManager.muteChannel(98);
    SoundManager.muteChannel(99);
    scene = null;
    tiles = null;
    indicator = null;
    origin = null;
    startScale = null;
    endScale = null;
    startColor = null;
    colorDelta = null;
    super.reset(world);
  }

  @Override
  protected final void initLayout() {
    super.initLayout();
    flipped = false;
    active = false;
    progress = 0;
    // Truncated to int and used as a divisor in update and applyBarProgress, so it must be nonzero.
    target = (int) getScaleX();
    barProgress = 0.0F;
    startScale = new Vec3(0.3F, 0.3F, 1.2F);
    endScale = new Vec3(0.8F, 0.8F, 0.4F);
    startColor = new Vec3(0.5F, 0.5F, 0.7F);
    // Both values are copied into the drag state in applyStepElements, moveSpeed as the phase-one
    // duration and moveLimit as the phase-two duration.
    moveLimit = 300;
    moveSpeed = 700;
    // The per-channel distance from startColor to 1.0, here 0.5, 0.5 and 0.3.
    float deltaR = 1.0F - startColor.x;
    float deltaG = 1.0F - startColor.y;
    float deltaB = 1.0F - startColor.z;
    colorDelta = new Vec3(deltaR, deltaG, deltaB);
  }

  @Override
  public final void leaveScene() {
    // Disables the scene's first attachment and hides its first overlay sprite before leaving.
    setHighlighted(false);
    super.leaveScene();
  }

  @Override
  public final void enterPhase(int event, boolean cleanup) {
    // With a live scene, clears its overlays, restores scale 1 and starts the timed state's second
    // phase from the current position up to z 2000.
    if (scene != null) {
      if (scene.overlayStyle.items.size() > 0) {
        scene.overlayStyle.clear();
      }

      if (scene.overlay != null) {
        scene.overlay.handler = scene.getCurrentState();
      }

      scene.setScale(1.0F, 1.0F, 1.0F);
      Vec3 init = ((GameEntity) scene).position;
      // Copied so that the start point is not the entity's own position vector.
      init = new Vec3(init.x, init.y, init.z);
      TimedActionState timed = (TimedActionState) scene.getCurrentState();
      timed.setPoints(init, new Vec3(init.x, init.y, 2000.0F));
      timed.beginPhaseTwo();
    }

    super.enterPhase(event, cleanup);
  }

  @Override
  public final boolean hasElements() {
    return scene != null;
  }

  @Override
  public final void enterGameplay() {
    super.enterGameplay();
    setHighlighted(true);
  }

  @Override
  public final Vector3 getFocusPoint() {
    Vector3 target = new Vector3();
    // Midpoint of tiles 0 and 3 in coords 2 and 3, by integer division, at tile 0's coord 5; this
    // is the same center that applyStepElements uses.
    target.set((tiles[0].coords[2] + tiles[3].coords[2]) / 2, (tiles[0].coords[3] + tiles[3].coords[3]) / 2, tiles[0].coords[5]);
    return target;
  }

  @Override
  public final boolean isPressed() {
    // Outside interactive mode, the press first resolves the current accident.
    if (!interactive) {
      AccidentManager.getInstance().resolveCurrent();
    }

    active = true;
    ChildSprite sprite;
    if (!scene.overlayStyle.items.isEmpty()) {
      sprite = (ChildSprite) scene.overlayStyle.items.get(0);
      sprite.setHighlighted(true);
    }

    // Green mode starts hold sound 98 unless it is playing; red mode silences 99, which update
    // restarts on release.
    if (flipped) {
      if (!SoundEngine.isPlaying(98)) {
        SoundManager.playSound(98, GLLib.getScreenWidth() >> 1);
      }
    } else {
      SoundManager.muteChannel(99);
    }

    return true;
  }

  @Override
  public final BaseBehavior createNextState() {
    return new ChaseBehavior(this, scene, tiles, indicator);
  }

  @Override
  protected final void applyStepElements() {
    GameWorld world = CityManager.getInstance().currentCity;
    scene = new ParticleSkill();
    world.addEntity(scene);
    scene.init(world);
    // The scene starts at z 2000 over the tile-group center, and the hint text origin sits 100
    // units lower in y.
    int cx = (tiles[0].coords[2] + tiles[3].coords[2]) / 2;
    int cy = (tiles[0].coords[3] + tiles[3].coords[3]) / 2;
    Vec3 startPt = new Vec3((float) cx, (float) cy, 2000.0F);
    scene.setPositionFrom(startPt);
    float lift = (float) -100;
    origin = new Vec3(startPt.x, startPt.y + lift, startPt.z);
    scene.setScale(startScale.x, startScale.y, startScale.z);
    // The drag state starts at startScale, targets endScale and copies startColor as its return
    // point.
    DragActionState state = new DragActionState(scene, startScale);
    state.targetPoint = endScale;
    Vec3 backColor = startColor;
    state.returnPoint.copy(backColor);
    state.phaseOneDuration = moveSpeed;
    state.phaseTwoDuration = moveLimit;
    scene.changeState(state);
  }

  @Override
  public final boolean startPlay() {
    // Host and target marking are applied only when the superclass accepts the start.
    if (!super.startPlay()) return false;
    scene.setHost(this);
    BaseSkill.queueTargets(tiles);
    BaseSkill.applyTargets(CityManager.getInstance().currentCity, tiles, true);
    return true;
  }

  @Override
  protected final void prepareElements() {
    boolean found;
    TileMap map = CityManager.getInstance().currentCity.tileMap;
    ArrayList<BoardTile> gems = map.renderer.activeGems;
    // found stays false when there are no active gems or none is free; no scene or ring is built
    // then, so hasElements reports false.
    if (gems.isEmpty()) {
      found = false;
    } else {
      int total = gems.size();
      int startIdx = MathUtil.randomIntInRange(0, total);
      int idx = startIdx;
      boolean searching = true;
      BoardTile candidate = null;

      // scan from a random start for a free tile, wrapping around once
      while (searching) {
        candidate = gems.get(idx);
        // A tile is usable only without flag 2, when it is neither blocked nor captured, and when
        // the map does not treat it as special.
        if (!candidate.hasFlag(2) && !candidate.isBlockedOrCaptured() && !map.isSpecialTile(candidate)) {
          searching = false;
          continue;
        }

        ++idx;
        if (idx == total) {
          idx = 0;
        }

        // Coming back to startIdx means every gem was checked without a match.
        if (idx == startIdx) {
          searching = false;
          candidate = null;
        }
      }

      if (candidate == null) {
        found = false;
      } else {
        // Four slots are filled from index 0 by the group returned for the chosen tile; slots 0
        // and 3 give the center.
        tiles = new BoardTile[4];
        BoardTile[] parts = map.getTileGroup(candidate);
        System.arraycopy(parts, 0, tiles, 0, parts.length);
        found = true;
      }
    }

    if (found) {
      applyStepElements();
      // The ring wraps the scene, so it is created after applyStepElements.
      int frame = SpriteLoader.getSprite(getMarkerSprite()).getAnimFrameIndex(getMarkerFrame());
      indicator = new ProgressRing(frame, scene);
    }
  }

  @Override
  public final void onLeave() {
    // Leaving switches a red ring to green; removing an element switches a green ring back to red.
    if (!flipped) {
      toggleIndicator();
    }
  }

  @Override
  protected final void applyBarProgress() {
    // Fraction of target reached; progress 750 of target 3000 gives 0.25.
    barProgress = (float) progress / target;
    super.applyBarProgress();
  }

  @Override
  public final void onElementAdded(GameEntity entity) {
    // A new element makes the chase retarget only in phase 0 while a ChaseBehavior is current.
    if (phase == 0) {
      if (currentState instanceof ChaseBehavior) {
        ((ChaseBehavior) currentState).retarget();
      }
    }

  }

  public final void setHighlighted(boolean on) {
    // Enables or disables the first attachment and shows or hides the first overlay sprite,
    // placing it 150 units above the scene.
    if (!scene.attachments.isEmpty()) {
      scene.attachments.get(0).enabled = on;
    }

    if (!scene.overlayStyle.items.isEmpty()) {
      ChildSprite sprite = (ChildSprite) scene.overlayStyle.items.get(0);
      sprite.visible = on;
      sprite.placeAtDefaultAngle(scene.getX(), scene.getY(), scene.getZ() + 150.0F, 300.0F);
    }
  }

  @Override
  public final void onElementRemoved(GameEntity entity) {
    if (flipped) {
      toggleIndicator();
    }
  }
}
