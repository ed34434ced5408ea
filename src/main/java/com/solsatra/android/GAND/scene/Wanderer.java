/*
 * Moves an entity across the camera viewport by its velocity, and gives it a fresh random start
 * once it leaves the viewport. While idle, a random roll now and then begins a drift of random
 * length and direction. During a drift, growing accelerations bend the velocity and the main layer
 * is turned to face the direction of travel. The state ignores input, draws the main layer on
 * layer 114, and registers itself as the overlay handler on entry.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.gllib.math.MathUtil;

public class Wanderer extends BaseActionState
{
  boolean started = false;
  protected int state = 0;
  private boolean movingRight;
  private int moveLimit;
  private float moveDistance;
  
  public Wanderer(GameEntity owner)
  {
    super(owner);
  }
  
  /**
   * The sign of velocity y picks the sign of the x push, then the new sign of x picks the y push.
   * For example, velocity (1, 2) with (0.5, -0.5) gives x 1.5, then y 1.5.
   */
  private void applyDrift(float forwardAccel, float lateralAccel)
  {
    if (getEntity().velocity.y > 0.0F) {
      getEntity().velocity.x += forwardAccel;
    } else {
      getEntity().velocity.x -= forwardAccel;
    }
    if (getEntity().velocity.x > 0.0F) {
      getEntity().velocity.y += lateralAccel;
    } else {
      getEntity().velocity.y -= lateralAccel;
    }
  }
  
  @Override
  public final void onUpdate() {}
  
  public com.solsatra.android.GAND.actor.Wanderer getEntity()
  {
    return (com.solsatra.android.GAND.actor.Wanderer)owner;
  }
  
  public void rotateToVelocity()
  {
    if (movingRight)
    {
      // The turn grows until half the limit, then shrinks toward zero. With limit 4, distance 1
      // gives 4 and distance 3 gives (4-3)*4 = 4; the left branch mirrors this with the opposite
      // sign.
      float limitedTurn = moveDistance * 2.0F > moveLimit ? (moveLimit - moveDistance) * 4.0F : moveDistance * 4.0F;
      getEntity().mainLayer.scale(limitedTurn, 0.0F, GeomUtil.angleOf(getEntity().velocity.x, getEntity().velocity.y) * 180.0F / MathUtil.piApprox);
    }
    else
    {
      float limitedTurn = moveDistance * 2.0F > moveLimit ? (moveDistance - moveLimit) * 4.0F : -4.0F * moveDistance;
      getEntity().mainLayer.scale(limitedTurn, 0.0F, GeomUtil.angleOf(getEntity().velocity.x, getEntity().velocity.y) * 180.0F / MathUtil.piApprox);
    }
  }
  
  public void keepInBounds()
  {
    com.solsatra.android.GAND.actor.Wanderer entity = getEntity();
    CameraController camera = GameWorld.getCamera();
    // From these comparisons the viewport holds min x, min y, max x and max y.
    if ((entity.getX() < camera.viewport[0]) || (entity.getY() < camera.viewport[1]) || (entity.getX() > camera.viewport[2]) || (entity.getY() > camera.viewport[3])) {
      entity.randomizeStart();
    }
  }
  
  @Override
  public void update(int dt)
  {
    if (!started)
    {
      // Rarely start a new drift with a random length and direction
      if (MathUtil.randomIntInRange(0, 1000) == 0)
      {
        started = true;
        // Distance grows by 0.67 per second, so a limit of 4 lasts about six seconds of updates.
        moveLimit = MathUtil.randomIntInRange(3, 6);
        movingRight = (MathUtil.randomIntInRange(0, 2) != 0);
        moveDistance = 0.0F;
      }
    }
    else if (moveDistance < moveLimit)
    {
      // The accumulated distance itself is the push, so the bend strengthens throughout the drift.
      moveDistance += 0.67F * dt / 1000.0F;
      if (movingRight) {
        applyDrift(moveDistance, -moveDistance);
      } else {
        applyDrift(-moveDistance, moveDistance);
      }
      rotateToVelocity();
    }
    else
    {
      // Ends the drift one update after the limit is reached; the entity keeps moving at its last
      // velocity.
      started = false;
    }
    moveByVelocity(dt);
  }
  
  @Override
  public final void onMessage(GroupNode msg) {}
  
  public void moveByVelocity(int dt)
  {
    com.solsatra.android.GAND.actor.Wanderer entity = getEntity();
    // Velocity is per second: dt in milliseconds is divided by 1000, and z is kept.
    entity.setPosition(entity.getX() + entity.velocity.x * dt / 1000.0F, entity.getY() + entity.velocity.y * dt / 1000.0F, entity.getZ());
    keepInBounds();
  }
  
  @Override
  public final void draw()
  {
    RenderLayers.addDrawable(getEntity().mainLayer, 114);
  }
  
  @Override
  public boolean isPressed()
  {
    return false;
  }
  
  @Override
  public final boolean isReleased()
  {
    return false;
  }
  
  @Override
  public final boolean isHeld()
  {
    return false;
  }
  
  @Override
  public void onEnter()
  {
    getEntity().overlay.handler = this;
  }
  
  @Override
  public final void onExit() {}
  
  public final void markFinished(int result)
  {
    state = 3;
  }
}
