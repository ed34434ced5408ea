/*
 * Drives a perspective camera that orbits a pan point on the city, turning touch input into pan,
 * fling, pinch scale, twist yaw and tilt, and running tweens plus a timed transition into and out
 * of an overlay view. Each frame, update resolves an expired hold, advances any transition and
 * copies tween values into the setters. It then reads the pointers, unless a pan or scale tween is
 * running. The setters mark viewDirty, and updateEye rebuilds the eye from distance, yaw and
 * zoomAngle around the target. Tweens write into one-element arrays or a Vec3 that update reads,
 * and onComplete clears the tween, sends quest events and notifies the single Lifecycle listener.
 */
package com.solsatra.android.GAND.shader;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.LayerManager;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.TimerActor;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.TweenListener;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.scene.BaseScene;
import com.solsatra.android.GAND.scene.GameViewState;
import com.solsatra.android.GAND.screen.GuiElement;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.Updatable;
import com.solsatra.android.GAND.state.GameScreen;
import com.solsatra.android.GAND.state.StateManager;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.PerspectiveCamera;

public final class CameraController extends PerspectiveCamera implements TweenListener
{
  /**
   * When true, update skips all pointer handling, so no pan, pinch, fling or velocity change
   * happens; the hold checks at the top of update, the transitions and the tweens still run.
   */
  private static boolean locked;
  /**
   * Scale limits read once in the static initializer. The pinch and zoomBy clamp to them, and an
   * expired hold only acts when the scale equals one of them exactly, which works because the
   * clamp stores the bound itself.
   */
  public static float zoomMin;
  public static float zoomMax;
  /**
   * Set when a held pinch at zoomMin starts the transition, and cleared when a hold at zoomMax
   * starts a drag instead.
   */
  public static boolean tapPending = false;
  public static boolean panning = false;
  private static boolean dragging = false;
  private static boolean dragEnabled = true;
  private static boolean zoomEnabled = true;
  public static boolean tracking = false;
  private static Vec3 eyePosition;
  public static int[] sampleBuffer;
  public static int frameCounter;
  /**
   * Milliseconds between startHold and the hold action, taken from GameConfig when the class
   * loads.
   */
  private static final int holdDelay;
  public static int returnDuration;
  /**
   * Set while both pointers are down in multi-pointer mode and cleared once neither is, so the
   * aux-pointer path can keep shrinking the scale after one finger lifts.
   */
  private static boolean holdArmed;
  /**
   * Reused by obstacleHeightAt on every call instead of new vectors; being static, they are shared
   * by all instances.
   */
  private static Vec2 scratchA;
  private static Vec2 scratchB;
  /**
   * Per-frame velocities from the pinch. update applies yaw and tilt divided by 50 and scale as
   * is, then decays all three once the gesture ends.
   */
  private float yawVelocity;
  private float zoomAngleVelocity;
  private float zoomVelocity;
  public Lifecycle listener;
  /**
   * Built on the first obstacleHeightAt call: one row per model holding centre x, shifted centre
   * y, radius and peak height.
   */
  private float[][] obstacleBounds;
  /**
   * Written by getHeightAt; while true, snapHeight jumps straight to the height instead of
   * limiting the step.
   */
  private boolean insideObstacle;
  /**
   * Deadlines in wall-clock milliseconds from System.currentTimeMillis.
   */
  private long holdUntil;
  private long doubleTapUntil;
  /**
   * Milliseconds left in the running transition; update counts it down by dt and stops at 0.
   */
  public long animTimer;
  private float animStartZoom;
  public float returnStartX;
  public float returnStartY;
  public float returnEndX;
  public float returnEndY;
  public float returnHeight;
  /**
   * The screen that was active before startTransition switched to GameViewState; the end of
   * transitionOut puts it back.
   */
  private BaseScene savedState;
  public Tween panTween;
  private Vec3 panEnd;
  private Vec3 panStart;
  public Tween scaleTween;
  public Tween yawTween;
  public Tween zoomTween;
  public Tween distanceTween;
  /**
   * Bound zoomAngle during the pinch, and minZoom also sets the low end of the yaw range in
   * setYaw.
   */
  private float minZoom = 29.0F;
  public float maxZoom = 57.0F;
  public float panX = 0.0F;
  public float panY = 0.0F;
  public float yaw = 90.0F;
  public float zoomAngle = 40.0F;
  public float distance = 2200.0F;

  public float panEndX = 0.0F;
  public float panEndY = 0.0F;
  private GameEntity target = null;

  private float flingX = 0.0F;
  private float flingY = 0.0F;
  /**
   * One-element arrays handed to GeomUtil.startTweenArrays as current value and target; while the
   * matching tween field is non-null, update copies element 0 through the setter each frame.
   */
  private float[] scaleValues = new float[1];
  private float[] zoomValues = new float[1];
  private float[] distanceValues = new float[1];
  private float[] yawValues = new float[1];
  public float[] yawTargets = new float[1];
  public float[] zoomTargets = new float[1];
  public float[] distanceTargets = new float[1];
  public float[] scaleTargets = new float[1];
  private boolean gestureStarted = false;
  /**
   * Set whenever pan, scale, eye position, yaw, zoom or distance actually changes; nothing in this
   * class clears it.
   */
  public boolean viewDirty = false;
  private boolean holdPending = false;
  private boolean doubleTapArmed = false;
  public boolean transitionIn = false;
  public boolean transitionOut = false;
  public boolean transitionEnabled = true;
  /**
   * Holds the eye offset before and after transformVertices rotates it in updateEye.
   */
  private float[] eyeOffset = new float[3];
  /**
   * An x, y, width, height rectangle that panTo and, without the overlay, clampPan keep the pan
   * point inside; starts as the full screen.
   */
  public int[] viewport;

  public CameraController()
  {
    super(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, DeviceProfile.fieldOfView, 800.0F, 80000.0F);
    // Field initializers (distance 2200, yaw 90, zoomAngle 40) have already run here, so updateEye
    // places the eye from those values.
    updateEye();
    this.viewDirty = true;
    this.viewport = new int[] { 0, 0, GLLib.getScreenWidth(), GLLib.getScreenHeight() };

    setScale(DeviceProfile.defaultScale);
  }

  public static void setLocked(boolean lock)
  {
    locked = lock;
  }

  /**
   * Arms the hold; update acts once getHoldRemaining drops to 0 or below, and only if the required
   * pointers are still held then.
   */
  private void startHold()
  {
    this.holdUntil = (System.currentTimeMillis() + holdDelay);
    this.holdPending = true;
  }

  /**
   * The eye offset starts as (distance, 0, 0). It is rotated by yaw and zoomAngle, then added to the
   * target. The two rotations pushed here are exactly the two popped below.
   */
  private void updateEye()
  {
    this.eyeOffset[0] = this.distance;
    this.eyeOffset[1] = 0.0F;
    this.eyeOffset[2] = 0.0F;
    BatchRenderer.addRotateZ(this.yaw);
    BatchRenderer.addRotateY(this.zoomAngle);
    BatchRenderer.transformVertices(this.eyeOffset, 0, 3, 1);
    BatchRenderer.popTransforms(2);
    setPosX(this.targetX + this.eyeOffset[0]);
    setPosY(this.targetY + this.eyeOffset[1]);
    setPosZ(this.targetZ + this.eyeOffset[2]);
  }

  public static boolean getLocked() {
    return locked;
  }
  public static Vec3 getEyePosition() {
    return eyePosition;
  }
  private void resetVelocity() {
    this.yawVelocity = (this.zoomAngleVelocity = this.zoomVelocity = 0.0F);
  }

  /**
   * Starts the zoom-out into the overlay view. A good accident is resolved first, even when the
   * checks below then block the transition. It only runs when transitions are enabled, no overlay
   * is shown, no transition is running, tutorial mode is off and quests 30 and 39 have not
   * started.
   */
  private void startTransition()
  {
    if (AccidentManager.getInstance().isGoodAccidentActive()) {
      AccidentManager.getInstance().resolveCurrent();
    }
    if ((this.transitionEnabled) && (!RenderLayers.isOverlayEnabled()) && (!this.transitionIn) && (!this.transitionOut) && (!QuestManager.getTutorialMode()) && (!QuestManager.getInstance().getQuestById(30).started))
    {
      if (!QuestManager.getInstance().getQuestById(39).started)
      {
        // setYaw clamps 90 into its range, which contains 90 for any zoomAngle from minZoom to 70.
        setScale(zoomMin);
        setYaw(90.0F);
        CityManager cityManager = CityManager.getInstance();
        GameWorld city = cityManager.currentCity;
        // Kept so transitionOut can restore this screen when it ends.
        this.savedState = city.currentScreen;
        city.setScreen(new GameViewState());
        resetVelocity();
        this.transitionOut = false;
        this.transitionIn = true;
        // The tilt blends from wherever the user left it toward 89.5, and 500 matches the total
        // passed to every interpolate call in the transitionIn branch.
        this.animStartZoom = this.zoomAngle;
        this.animTimer = 500L;
        LayerManager.getInstance().pauseVisible();
      }
    }
  }
  public static boolean getDragging() {
    return dragging;
  }
  /**
   * Bounds used by clampPan: the city's tileBounds while the overlay is on, otherwise the camera
   * viewport.
   */
  private int[] getViewport() {
    if (RenderLayers.isOverlayEnabled()) {
      return CityManager.getInstance().currentCity.tileBounds;
    }
    return this.viewport;
  }
  /**
   * Turns negative once the deadline passes, so callers test for 0 or below.
   */
  private float getHoldRemaining() {
    return (float)(this.holdUntil - System.currentTimeMillis());
  }

  private void panBy(float dx, float dy) {
    setPan(this.panX + dx, this.panY + dy);
  }

  public final void update(int dt)
  {
    // Hold expiry with both pointers still down: at exactly zoomMin it starts the transition, and
    // at exactly zoomMax inside GameViewState it calls startDragAt(false). holdPending is cleared
    // first, so this fires once per hold.
    if ((this.holdPending) && (getHoldRemaining() <= 0.0F)) {
      this.holdPending = false;

      if ((PointerInput.isPointerHeldDown(0)) && (PointerInput.isPointerHeldDown(1))) {
        if (getScale() == zoomMin) {
          tapPending = true;
          startTransition();
        }
        else {
          BaseScene screen = CityManager.getInstance().currentCity.currentScreen;
          if ((getScale() == zoomMax) && ((screen instanceof GameViewState))) {
            tapPending = false;
            ((GameViewState)screen).startDragAt(false);
          }
        }
      }
    }

    // Multi-pointer variant: while holdArmed and the aux pointer plus one finger remain, an
    // expired hold at zoomMin starts the transition and disarms both flags.
    if ((PointerInput.multiPointerEnabled) && (holdArmed) && (PointerInput.isAuxPointerActive()) && (
      (PointerInput.isPointerHeldDown(0)) || (PointerInput.isPointerHeldDown(1)))) {
      if (getHoldRemaining() <= 0.0F) {
        if (getScale() == zoomMin) {
          startTransition();
          holdArmed = (this.holdPending = false);
        }
      }
    }
    // Snapshot for the check at the end of the input branch; only pan or scale changes trigger
    // clampPan.
    float oldPanX = this.panX;
    float oldPanY = this.panY;
    float oldScale = getScale();
    float f1;
    float f2;
    float f3;
    float f4;
    float f5;
    // Each value blends over 500 ms using elapsed = 500 − animTimer. For example, with 250 left
    // the distance is halfway from 2200 to 12000, about 7100 for a linear blend.
    if (this.transitionIn)
    {
      f1 = GLLib.interpolate(2200.0F, 12000.0F, 500.0F, 500L - this.animTimer);
      f2 = GLLib.interpolate(this.animStartZoom, 89.5F, 500.0F, 500L - this.animTimer);
      f3 = GLLib.interpolate(1.0F, 6.0F, 500.0F, 500L - this.animTimer);
      TimerActor.getSlotCount();
      f4 = GLLib.interpolate(1.0F, 3.0F, 500.0F, 500L - this.animTimer);
      f5 = GLLib.interpolate(2.0F, 8.0F, 500.0F, 500L - this.animTimer);

      setDistance(f1);
      setZoom(f2);
      CityManager.getInstance().currentCity.scaleBuildings(f3);
      CityManager.getInstance().currentCity.scaleOrnaments(f4);
      CityManager.getInstance().currentCity.updateSliders(f5);

      // The zero test comes before the decrement, so after the timer reaches 0 one more frame
      // applies the end values (elapsed 500) and then clears the flag.
      if (this.animTimer == 0L) {
        this.transitionIn = false;
      }
      this.animTimer = Math.max(this.animTimer - dt, 0L);
    } else if (this.transitionOut) {
      if (RenderLayers.isOverlayEnabled()) {
        // Tilt 89.5→40 and distance 12000→2200 return to the field defaults, while the pan slides
        // from returnStart to returnEnd.
        f1 = GLLib.interpolate(89.5F, 40.0F, returnDuration, returnDuration - this.animTimer);
        f2 = GLLib.interpolate(12000.0F, 2200.0F, returnDuration, returnDuration - this.animTimer);
        f3 = GLLib.interpolate(this.returnStartX, this.returnEndX, returnDuration, returnDuration - this.animTimer);
        f4 = GLLib.interpolate(this.returnStartY, this.returnEndY, returnDuration, returnDuration - this.animTimer);

        f5 = GLLib.interpolate(6.0F, 1.0F, returnDuration, returnDuration - this.animTimer);
        TimerActor.getSlotCount();
        float ornamentScale = GLLib.interpolate(3.0F, 1.0F, returnDuration, returnDuration - this.animTimer);
        float sliderScale = GLLib.interpolate(8.0F, 2.0F, returnDuration, returnDuration - this.animTimer);

        setPan(f3, f4);
        setZoom(f1);
        setDistance(f2);

        CityManager.getInstance().currentCity.scaleBuildings(f5);
        CityManager.getInstance().currentCity.scaleOrnaments(ornamentScale);

        CityManager.getInstance().currentCity.updateSliders(sliderScale);
        // On the last frame the overlay and music go off, the saved screen returns and any screen
        // controller updates once. transitionOut stays set until the next frame, where the overlay
        // being off takes the else branch and clears it.
        if (this.animTimer == 0L) {
          RenderLayers.setOverlayEnabled(false);
          SoundManager.setMusicEnabled(false);
          CityManager.getInstance().currentCity.setScreen(this.savedState);
          Updatable controller = ScreenManager.getInstance().controller;
          if (controller != null) {
            controller.update();
          }
        }
        this.animTimer = Math.max(this.animTimer - dt, 0L);
      }
      else {
        this.transitionOut = false;
      }
    }
    // The tweens write into the arrays, and this copies element 0 through the setters, so the
    // clamp in setYaw still applies to tweened yaw.
    if (this.yawTween != null) {
      setYaw(this.yawValues[0]);
    }
    if (this.zoomTween != null) {
      setZoom(this.zoomValues[0]);
    }
    if (this.distanceTween != null) {
      setDistance(this.distanceValues[0]);
    }
    if (this.scaleTween != null) {
      setScale(this.scaleValues[0]);
    }
    // While a pan or scale tween runs, all touch input is ignored. panStart is the vector handed to
    // the tween as its start, and it is read here each frame.
    if (this.panTween != null) {
      setPan(this.panStart.x, this.panStart.y);
      this.viewDirty = true;
    } else if (this.scaleTween != null) {
      this.viewDirty = true;
    } else {
      // Recomputed on every input frame; true only when a drag or fling moved the pan.
      panning = false;

      if (!locked) {
        if (GuiElement.getCurrent() == null) {
          dragging = false;

          // one-finger pan only while the second pointer is idle and no double tap is pending
          if ((((!PointerInput.isPointerHeldDown(1)) && (!PointerInput.isPointerReleased(1))) || (PointerInput.isAuxPointerActive()))
            && ((!this.doubleTapArmed) || (!(this.doubleTapUntil - System.currentTimeMillis() > 0.0F)) || (!PointerInput.multiPointerEnabled)))
          {
            // Both screen points are unprojected and the pan moves by previous minus current, so
            // the touched world point stays under the finger.
            if (dragEnabled && PointerInput.isPointerDragged(PointerInput.activePointer)) {
              panning = true;

              float[] prevWorld = unproject(PointerInput.getPrevPointerX(PointerInput.activePointer), PointerInput.getPrevPointerY(PointerInput.activePointer));
              float prevX = prevWorld[0];
              float prevY = prevWorld[1];
              float[] world = unproject(PointerInput.getPointerX(PointerInput.activePointer), PointerInput.getPointerY(PointerInput.activePointer));

              float x = world[0];
              float y = world[1];
              float dx = prevX - x;
              float dy = prevY - y;
              panBy(dx, dy);

              // Fling speed is half the drag delta, truncated to int before an integer divide: dx
              // 7.8 gives 7 / 2 = 3.
              this.flingX = (int)dx / 2;
              this.flingY = (int)dy / 2;

              dragging = true;
            } else if ((Math.abs(this.flingX) > 0.2F) && (Math.abs(this.flingY) > 0.2F)) {
              panning = true;
              panBy(this.flingX, this.flingY);

              this.flingX -= this.flingX / 7.0F;
              this.flingY -= this.flingY / 7.0F;
            }
          }

          // In multi-pointer mode, two fingers down arm the aux-hold path and open a 500 ms window
          // that blocks one-finger panning in the condition above.
          if ((PointerInput.isPointerHeldDown(0)) && (PointerInput.isPointerHeldDown(1)))
          {
            if (PointerInput.multiPointerEnabled) {
              holdArmed = true;
              this.doubleTapUntil = (System.currentTimeMillis() + 500L);
              this.doubleTapArmed = true;
            }

            // The first two-finger frame only resets velocities, so previous-pointer positions
            // from before the second finger landed never become a jump.
            if (!this.gestureStarted) {
              this.gestureStarted = true;

              resetVelocity();
            } else {
              Vec2 pointer0 = new Vec2(PointerInput.getPointerX(0), PointerInput.getPointerY(0));
              Vec2 pointer1 = new Vec2(PointerInput.getPointerX(1), PointerInput.getPointerY(1));
              Vec2 prevPointer0 = new Vec2(PointerInput.getPrevPointerX(0), PointerInput.getPrevPointerY(0));
              Vec2 prevPointer1 = new Vec2(PointerInput.getPrevPointerX(1), PointerInput.getPrevPointerY(1));
              // Tilt follows the vertical move of the finger midpoint. A midpoint y gain of 4 with
              // accelSensitivity 1 gives 12, and zoomAngle then changes by 12 / 50 = 0.24.
              this.zoomAngleVelocity = (3.0F * ((pointer0.y + pointer1.y) / 2.0F - (prevPointer0.y + prevPointer1.y) / 2.0F) * GameConfig.accelSensitivity);

              // Scale speed is the change in finger spacing times gyroSensitivity.
              this.zoomVelocity = ((Vec2.distance(pointer0, pointer1) - Vec2.distance(prevPointer0, prevPointer1)) * GameConfig.gyroSensitivity);

              pointer0.subtract(pointer1);
              prevPointer0.subtract(prevPointer1);

              // atan2 of the cross and dot products of the old and new finger-to-finger vectors
              // gives the signed twist angle between frames.
              float dot = pointer0.x * prevPointer0.x + pointer0.y * prevPointer0.y;
              this.yawVelocity = ((float)Math.atan2(pointer0.x * prevPointer0.y - pointer0.y * prevPointer0.x, dot));
              // Cross-damping: zoom is cut by the twist and the twist by the zoom, each set to 0
              // if it changes sign, so the stronger motion wins. On a non-480 screen, zoom 0.05
              // and twist 0.01 give zoom 0.045; then twist 0.01 − 0.045 flips sign and becomes 0.
              int zoomSign = this.zoomVelocity > 0.0F ? 1 : -1;
              // On 480-wide screens the twist weighs eight times more against zoom (×4 instead of
              // ÷2).
              if (GLLib.getScreenWidth() == 480) {
                this.zoomVelocity -= zoomSign * Math.abs(this.yawVelocity * 4.0F);
              } else this.zoomVelocity -= zoomSign * Math.abs(this.yawVelocity / 2.0F);
              if (zoomSign != (this.zoomVelocity > 0.0F ? 1 : -1)) this.zoomVelocity = 0.0F;
              int yawSign = this.yawVelocity > 0.0F ? 1 : -1;
              this.yawVelocity -= yawSign * Math.abs(this.zoomVelocity);
              if (yawSign != (this.yawVelocity > 0.0F ? 1 : -1)) this.yawVelocity = 0.0F;
              // The signed angle is scaled for the yaw update. For example, 0.01 rad gives
              // -12.5, and yaw then moves by 12.5 / 50 = 0.25 this frame.
              this.yawVelocity *= -1250.0F;
            }
          } else {
            // With the aux pointer and one finger left after a two-finger gesture, scale shrinks
            // by gyroSensitivity each frame, and reaching zoomMin starts a hold once.
            if ((PointerInput.multiPointerEnabled) && (holdArmed) && (PointerInput.isAuxPointerActive()) && (
              (PointerInput.isPointerHeldDown(0)) || (PointerInput.isPointerHeldDown(1))))
            {
              setScale(getScale() - GameConfig.gyroSensitivity);
              if ((!this.holdPending) && (getScale() <= zoomMin)) {
                startHold();
              }
            } else {
              // Any other case ends the gesture, which lets the velocity decay below run.
              this.holdPending = false;
              this.gestureStarted = false;
            }
            if ((PointerInput.multiPointerEnabled) && (!PointerInput.isPointerHeldDown(0)) && (!PointerInput.isPointerHeldDown(1)))
            {
              holdArmed = false;
            }
          }
          if (!QuestManager.getTutorialMode() && zoomEnabled) {
            float newScale = getScale() + this.zoomVelocity;
            // The unclamped scale is tested, so an overshoot starts a hold before the clamp. Below
            // zoomMin with no overlay, the hold leads toward the transition; above zoomMax with
            // the overlay on, it leads toward startDragAt.
            if (!this.holdPending)
            {
              if ((this.transitionEnabled) && (!RenderLayers.isOverlayEnabled()) && (newScale < zoomMin))
              {
                startHold();
              }
              else if ((!this.transitionOut) && (RenderLayers.isOverlayEnabled()) && (newScale > zoomMax))
              {
                startHold();
              }
            }
            float minScale = zoomMin;
            float maxScale = zoomMax;
            // Scale is clamped to zoomMin..zoomMax, and zoomAngle below to minZoom..maxZoom (29..57 by
            // default).
            newScale = (newScale < maxScale) ? newScale : maxScale;
            setScale((newScale > minScale) ? newScale : minScale);

            // With the overlay on, tilt and yaw stay frozen and only the scale changes.
            if (!RenderLayers.isOverlayEnabled())
            {
              setZoom(GeomUtil.clampFloat(this.zoomAngle + this.zoomAngleVelocity / 50.0F, this.minZoom, this.maxZoom));
              setYaw(this.yaw - this.yawVelocity / 50.0F);
            }
          }
          // Decay runs only after the gesture ends. Zoom and yaw shrink by 0.7 per frame, the
          // zoom angle halves, and each snaps to 0 below its threshold (0.001, 1 and 1).
          if (!this.gestureStarted) {
            if (Math.abs(this.zoomVelocity) > 0.001F) this.zoomVelocity = ((float)(this.zoomVelocity * 0.7D)); else
              this.zoomVelocity = 0.0F;
            if (Math.abs(this.yawVelocity) > 1.0F) this.yawVelocity = ((float)(this.yawVelocity * 0.7D)); else
              this.yawVelocity = 0.0F;
            if (Math.abs(this.zoomAngleVelocity) > 1.0F) this.zoomAngleVelocity /= 2.0F; else {
              this.zoomAngleVelocity = 0.0F;
            }
          }
        }
      }
      // A change here calls clampPan, which may push the pan back inside the bounds.
      if ((oldPanX != this.panX) || (oldPanY != this.panY) || (oldScale != getScale()))
      {
        this.viewDirty = true;
        clampPan();
      }
    }
  }

  /**
   * A height of 0 passes x and y straight to panTo. Otherwise the eye is taken at unit scale, as
   * in updateEyePosition. f7 is the fraction along the eye-to-target ray where z equals height,
   * and the pan shifts by x minus that hit point, so the point lands at x, y. With the eye at z
   * 1000, the target at z 0 and height 500, f7 is 0.5, the ray's midpoint.
   */
  public final void animateTo(float x, float y, float height, int duration, int speed, int easing)
  {
    if (height == 0.0F) {
      panTo(x, y, duration, speed, easing);
    } else {
      float f1 = getPosX();
      float f2 = getTargetX();
      f1 = (f1 - f2) / getScale() + f2;
      float f3 = getPosY();
      float f4 = getTargetY();
      f3 = (f3 - f4) / getScale() + f4;
      float f5 = getPosZ();
      float f6 = getTargetZ();
      f5 = (f5 - f6) / getScale() + f6;
      float f7 = (height - f5) / (f6 - f5);
      f1 = f2 + (x - (f1 + (f2 - f1) * f7));
      f3 = y - (f3 + f7 * (f4 - f3)) + f4;
      panTo(f1, f3, duration, speed, easing);
    }
  }

  /**
   * A duration of 0 or less sets the yaw at once, so no tween runs and no onPause follows.
   * Otherwise the tween starts from the given value, and yaw moves only when update next copies
   * it.
   */
  public final void tweenYaw(float from, float to, int duration, int easing) {
    stopYawTween();
    if (duration > 0) {
      this.yawValues[0] = from;
      this.yawTargets[0] = to;

      this.yawTween = GeomUtil.startTweenArrays(this.yawValues, this.yawTargets, 0, duration, 0.0F, this);
    }
    else {
      setYaw(to);
    }
  }
  /**
   * A duration ≥ 0 is used as given, and 0 jumps at once and sends event 111 immediately. A
   * negative duration with a speed > 0 derives the duration as distance × 1000 / speed, e.g. 500
   * units at 250 gives 2000. Otherwise nothing happens. The end point is clamped to the
   * viewport.
   */
  public final void panTo(float x, float y, int duration, int speed, int easing) {
    stopPan();
    if ((duration >= 0) || (speed > 0)) {
      x = GeomUtil.clampFloat(x, this.viewport[0], this.viewport[0] + this.viewport[2]);
      y = GeomUtil.clampFloat(y, this.viewport[1], this.viewport[1] + this.viewport[3]);
      this.panEndX = x;
      this.panEndY = y;

      // panStart is the vector the tween changes and update reads, so it is replaced on every
      // call.
      this.panStart = new Vec3(this.panX, this.panY, 0.0F);
      this.panEnd = new Vec3(this.panEndX, this.panEndY, 0.0F);

      if (duration >= 0) {
        if (duration == 0) {
          setPan(x, y);
          // This path sends event 111 but not the listener's onStop, which only onComplete calls.
          QuestManager.getInstance().dispatchEvent(111, 0, 0, 0, 0);
        } else {
          this.panTween = GeomUtil.startTweenLooping(this.panStart, this.panEnd, easing, duration, true, this);
        }
      } else {
        duration = (int)(Vec3.distance(this.panStart, this.panEnd) * 1000.0F / speed);
        this.panTween = GeomUtil.startTweenLooping(this.panStart, this.panEnd, easing, duration, true, this);
      }
    }
  }
  /**
   * Only one listener is kept: adding replaces the previous one, and removeListener clears it only
   * when the same object is passed.
   */
  public final void addListener(Lifecycle lifecycle) {
    this.listener = lifecycle;
  }
  public final void removeListener(Lifecycle lifecycle) {
    if (this.listener == lifecycle)
      this.listener = null;
  }

  /**
   * Each tween maps to one listener callback: scale → onStart, pan → onStop, distance → onResume,
   * yaw → onPause. Zoom has no callback.
   */
  @Override
  public final void onComplete(Tween tween)
  {
    if (tween == this.scaleTween) {
      stopScaleTween();
      QuestManager.getInstance().dispatchEvent(112, 0, 0, 0, 0);
      if (this.listener != null)
        this.listener.onStart();
    }
    else if (tween == this.panTween) {
      // The pan is set to panEnd before the tween is dropped, so the camera rests exactly on the
      // end point whatever panStart last held.
      setPan(this.panEnd.x, this.panEnd.y);

      stopPan();
      QuestManager.getInstance().dispatchEvent(111, 0, 0, 0, 0);
      if (this.listener != null)
        this.listener.onStop();
    }
    else if (tween == this.distanceTween) {
      stopDistanceTween();
      if (this.listener != null)
        this.listener.onResume();
    }
    else if (tween == this.yawTween) {
      stopYawTween();
      if (this.listener != null)
        this.listener.onPause();
    }
    else if (tween == this.zoomTween)
      stopZoomTween();
  }

  /**
   * Always restarts from distance 2800 toward 2200 over 5000 with easing 2; on completion the
   * listener gets onResume.
   */
  public final void tweenDistance(float from, float to, int duration, int easing)
  {
    stopDistanceTween();
    setDistance(2800.0F);
    this.distanceValues[0] = 2800.0F;
    this.distanceTargets[0] = 2200.0F;
    this.distanceTween = GeomUtil.startTweenArrays(this.distanceValues, this.distanceTargets, 2, 5000.0F, 0.0F, this);
  }

  /**
   * A from or to of 0 means the current scale, and the scale jumps to from at once. With a
   * duration of 0 or less it jumps to to and sends event 112 without onStart; tweenScale(0, 2, 0,
   * 0, e) from scale 1 goes straight to 2.
   */
  public final void tweenScale(float from, float to, int duration, int delay, int easing)
  {
    stopScaleTween();
    if (from == 0.0F) {
      from = getScale();
    }
    if (to == 0.0F) {
      to = getScale();
    }
    setScale(from);
    if (duration > 0) {
      this.scaleTargets[0] = to;
      this.scaleValues[0] = from;
      this.scaleTween = GeomUtil.startTweenArrays(this.scaleValues, this.scaleTargets, easing, duration, delay, this);
    }
    else {
      setScale(to);
      QuestManager.getInstance().dispatchEvent(112, 0, 0, 0, 0);
    }
  }

  /**
   * Only in a GameScreen with no overlay, the target height moves toward the ground under the pan
   * point by at most 2 × step per call. With z 100, ground 130 and step 10, the new height is 120.
   * Over an obstacle, the full height is taken at once.
   */
  public final void snapHeight(int step) {
    float z = getTargetZ();
    if ((!RenderLayers.isOverlayEnabled()) && ((StateManager.getInstance().currentState instanceof GameScreen))) {
      float maxMove = step << 1;
      float height = getHeightAt(getTargetX(), getTargetY());
      if (!this.insideObstacle) {
        if (z < height)
          height = (height < z + maxMove) ? height : z + maxMove;
        else if (z > height) {
          height = (height > z - maxMove) ? height : z - maxMove;
        }
        else height = z;
      }
      if (height != getTargetZ())
        setTarget(this.panX, this.panY, height);
    }
  }
  /**
   * Zoom is set to from immediately, and a duration of 0 or less ends at to. Completion only
   * clears zoomTween, with no listener call.
   */
  public final void tweenZoom(float from, float to, int duration, int easing) {
    stopZoomTween();
    setZoom(from);
    if (duration > 0) {
      this.zoomValues[0] = from;
      this.zoomTargets[0] = to;

      this.zoomTween = GeomUtil.startTweenArrays(this.zoomValues, this.zoomTargets, easing, duration, 0.0F, this);
    }
    else {
      setZoom(to);
    }
  }
  /**
   * Tweens the scale to the given one. A negative duration is derived from the speed in scale
   * units per second, e.g. from 1.0 to 1.5 at 0.25 takes 2000.
   */
  public final void zoomTo(float targetScale, float speed, int duration, int delay, int easing) {
    if ((duration < 0) && (speed > 0.0F)) {
      duration = (int)(Math.abs(targetScale - getScale()) * 1000.0F / speed);
    }
    tweenScale(getScale(), targetScale, duration, delay, easing);
  }
  public static void setFollowEnabled(boolean enabled) {
    tracking = enabled;
  }
  public static void setDragEnabled(boolean enabled) {
    dragEnabled = enabled;
  }
  public static void setZoomEnabled(boolean enabled) {
    zoomEnabled = enabled;
  }
  public static boolean isDragEnabled() {
    return dragEnabled;
  }
  public final void tweenScale(float from, float to, int duration, int easing) {
    tweenScale(from, to, duration, 0, easing); } 
  @Override
  public final void setTarget(float x, float y, float z) { super.setTarget(x, y, z);
    this.viewDirty = true; }

  /**
   * Writes into the existing array, so holders of it see the change; the current pan is not
   * re-clamped here.
   */
  public final void setViewport(int x, int y, int width, int height) {
    this.viewport[0] = x;
    this.viewport[1] = y;
    this.viewport[2] = width;
    this.viewport[3] = height;
  }

  /**
   * The eye offset is divided by scale, so an eye 1000 above the target at scale 2 gives 500. The
   * result goes into the shared static eyePosition that getEyePosition returns.
   */
  public final void updateEyePosition() {
    float x = (this.posX - this.targetX) / this.scale + this.targetX;
    float y = (this.posY - this.targetY) / this.scale + this.targetY;
    float z = (this.posZ - this.targetZ) / this.scale + this.targetZ;
    eyePosition.set(x, y, z);
  }

  /** Stops every camera motion: pan, zoom and scale tweens and the fling. */
  public final void cancelMotion() {
    stopPan();
    stopZoomTween();
    stopScaleTween();
    resetFling();
  }

  public final void updateView() { update(); }

  /**
   * This and the view queries below forward unchanged to unproject, project or
   * containsScreenPoint.
   */
  public final float[] screenToWorld(float x, float y) { return unproject(x, y); }

  public final float[] worldToScreen(float x, float y, float z) { return project(x, y, z); }

  public final float[] toScreen(float x, float y, float z) { return project(x, y, z); }

  public final float[] projectToScreen(float x, float y, float z) { return project(x, y, z); }

  public final float[] projectPoint(float x, float y, float z) { return project(x, y, z); }

  public final boolean isVisible(float x, float y, float depth) { return containsScreenPoint(x, y, depth); }

  public final boolean containsPoint(float x, float y, float depth) { return containsScreenPoint(x, y, depth); }

  public final boolean isPointVisible(float x, float y, float depth) { return containsScreenPoint(x, y, depth); }

  public final boolean isInView(float x, float y, float depth) { return containsScreenPoint(x, y, depth); }

  public final boolean isOnScreen(float x, float y, float depth) { return containsScreenPoint(x, y, depth); }

  /**
   * Setting running to false halts the tween object, and nulling the field stops update from
   * reading panStart; the other stop methods follow the same pattern.
   */
  public final void stopPan() {
    if (this.panTween != null) {
      this.panTween.running = false;
      this.panTween = null;
    }
  }

  public final void clampPan() {
    if (RenderLayers.isOverlayEnabled()) {
      // With the overlay on, the screen corners are unprojected and the pan shifts by however far
      // the visible area passes the bounds. If the bounds start at x 0 and the left edge shows x
      // −30, panX grows by 30.
      float[] topLeft = unproject(0.0F, 0.0F);
      float f8 = topLeft[0];
      float f9 = topLeft[1];
      float f10 = unproject(GLLib.getScreenWidth(), 0.0F)[0];
      float f11 = unproject(0.0F, GLLib.getScreenHeight())[1];

      float f1 = getViewport()[0] - f8;
      float f2 = getViewport()[1] - f9;
      float f3 = getViewport()[0] + getViewport()[2] - f10;
      float f4 = getViewport()[1] + getViewport()[3] - f11;
      if (f1 > 0.0F) this.panX += f1;
      if (f2 > 0.0F) this.panY += f2;
      if (f3 < 0.0F) this.panX += f3;
      if (f4 < 0.0F) this.panY += f4;
      setTarget(this.panX, this.panY, this.targetZ);
    } else {
      // Without the overlay, the pan point itself is clamped into the rectangle; the fling is
      // cancelled only when clamping moved it, so a fling stops at the edge.
      int[] bounds = getViewport();
      float f5 = this.panX;
      float f6 = this.panY;
      float f7 = bounds[0];float f8 = bounds[0] + bounds[2];
      float f9 = this.panX;this.panX = ((f9 < f8) ? f9 : f8);
      this.panX = ((this.panX > f7) ? this.panX : f7);
      f7 = bounds[1];f8 = bounds[1] + bounds[3];

      float f2 = this.panY;this.panY = ((f2 < f8) ? f2 : f8);
      this.panY = ((this.panY > f7) ? this.panY : f7);
      if ((f5 != this.panX) || (f6 != this.panY)) {
        this.flingX = 0.0F;
        this.flingY = 0.0F;
        setTarget(this.panX, this.panY, this.targetZ);
      }
    }
  }

  public final void stopYawTween() {
    if (this.yawTween != null) {
      this.yawTween.running = false;
      this.yawTween = null;
    }
  }
  public final void stopDistanceTween() {
    if (this.distanceTween != null) {
      this.distanceTween.running = false;
      this.distanceTween = null;
    }
  }
  public final void stopZoomTween() {
    if (this.zoomTween != null) {
      this.zoomTween.running = false;
      this.zoomTween = null;
    }
  }
  public final void stopScaleTween() {
    if (this.scaleTween != null) {
      this.scaleTween.running = false;
      this.scaleTween = null;
    }
  }
  public final void resetFling() {
    this.flingX = 0.0F;
    this.flingY = 0.0F;
  }

  /**
   * Treats each of the two models as a cone: a centre, a radius out to the corner (bounds[0],
   * bounds[1]) and a peak of 1.5 × bounds[5]. Inside a cone, height falls linearly from the peak
   * to 0 at the rim; radius 100, peak 60 and distance 25 give 45. The highest cone wins, and −1
   * means outside all of them.
   */
  public final float obstacleHeightAt(float x, float y)
  {
    if (this.obstacleBounds == null) {
      int[] modelIds = { 8, 9 };
      this.obstacleBounds = new float[modelIds.length][];

      float[] bounds = new float[6];
      for (int j = 0; j < modelIds.length; j++) {
        ModelCache.getModel(modelIds[j]).getBoneBounds(bounds, 0);
        float centerX = (bounds[0] + bounds[3]) / 2.0F;
        float centerY = (bounds[1] + bounds[4]) / 2.0F;
        scratchA.set(centerX, centerY);
        scratchB.set(bounds[0], bounds[1]);
        float radius = Vec2.distance(scratchA, scratchB);
        float height = bounds[5] * 1.5F;
        this.obstacleBounds[j] = new float[] { centerX, centerY - 1000.0F, radius, height };
      }
    }
    scratchA.set(x, y);
    float highest = -1.0F;
    for (int i = 0; i < this.obstacleBounds.length; i++) {
      scratchB.set(this.obstacleBounds[i][0], this.obstacleBounds[i][1]);
      float dist = Vec2.distance(scratchA, scratchB);
      float radius = this.obstacleBounds[i][2];
      float height = this.obstacleBounds[i][3];
      if (dist <= radius) {
        float heightAtPoint = (radius - dist) * height / radius;
        highest = highest > heightAtPoint ? highest : heightAtPoint;
      }
    }
    return highest;
  }
  /**
   * Starts from the height of the tile under x, y, or the current target z where there is no tile.
   * It raises that to any obstacle height and never returns below 0, and records insideObstacle
   * for snapHeight along the way.
   */
  public final float getHeightAt(float x, float y) {
    GameWorld city = CityManager.getInstance().currentCity;
    // After snapToTile, the tile indices are read from the static GameWorld.tileX and tileY.
    GameWorld.snapToTile(x, y);
    BoardTile tile = city.tileMap.getTile(GameWorld.tileX, GameWorld.tileY);
    float height;
    if (tile == null)
      height = getTargetZ();
    else {
      height = tile.coords[5];
    }
    float obstacleHeight = obstacleHeightAt(x, y);
    this.insideObstacle = (obstacleHeight >= 0.0F);
    if ((this.insideObstacle) && (obstacleHeight > height)) height = obstacleHeight;
    return height < 0.0F ? 0.0F : height;
  }
  /**
   * The allowed yaw range narrows as zoomAngle grows. It is 69 to 111 at zoomAngle = minZoom and 88 to
   * 92 at zoomAngle = 70 (a span of 41).
   */
  public final void setYaw(float newYaw) {
    float span = 70.0F - this.minZoom;
    float offset = this.zoomAngle - this.minZoom;
    float maxYaw = GLLib.interpolate(111.0F, 92.0F, span, offset);
    float minYaw = GLLib.interpolate(69.0F, 88.0F, span, offset);
    newYaw = GeomUtil.clampFloat(newYaw, minYaw, maxYaw);
    if (this.yaw != newYaw) {
      this.yaw = newYaw;
      this.viewDirty = true;
      updateEye();
    }
  }

  /**
   * No clamp here; only the pinch limits zoomAngle, so transitions can reach 89.5. Yaw is not
   * re-clamped to the new range until the next setYaw.
   */
  public final void setZoom(float newZoom) { if (this.zoomAngle != newZoom) {
      this.zoomAngle = newZoom;
      this.viewDirty = true;
      updateEye();
    }
  }

  public final void setDistance(float newDistance) { if (this.distance != newDistance) {
      this.distance = newDistance;
      this.viewDirty = true;
      updateEye();
    }
  }

  public final void setPan(float x, float y) {
    if ((this.panX - x != 0.0F) || (this.panY - y != 0.0F)) {
      this.panX = x;
      this.panY = y;
      setTarget(this.panX, this.panY, this.targetZ);
    }
  }
  /**
   * Clamps to zoomMin..zoomMax but, unlike the pinch, never starts a hold at a limit.
   */
  public final void zoomBy(float delta) {
    float newScale = getScale() + delta;
    newScale = newScale > zoomMax ? zoomMax : newScale;
    setScale(newScale < zoomMin ? zoomMin : newScale);
  } 
  @Override
  public final void setScale(float newScale) { if (newScale != this.scale) {
      super.setScale(newScale);
      this.viewDirty = true;
    } } 
  @Override
  public final void setPosX(float x) { if (x != this.posX) {
      super.setPosX(x);
      this.viewDirty = true;
    } } 
  @Override
  public final void setPosY(float y) { if (y != this.posY) {
      super.setPosY(y);
      this.viewDirty = true;
    } } 
  @Override
  public final void setPosZ(float z) { if (z != this.posZ) {
      super.setPosZ(z);
      this.viewDirty = true;
    }
  }

  /**
   * The limits and holdDelay are read from GameConfig once when the class loads, so later
   * GameConfig changes are not seen; returnDuration is public and may be changed afterwards.
   */
  static
  {
    zoomMin = GameConfig.hudAlpha;
    zoomMax = GameConfig.maxZoom;
    tapPending = false;
    panning = false;
    dragging = false;
    eyePosition = new Vec3();
    sampleBuffer = new int[45];
    frameCounter = 0;

    returnDuration = 200;
    holdDelay = GameConfig.shadowMapSize;
    holdArmed = false;
    scratchA = new Vec2();
    scratchB = new Vec2();
  }
}
