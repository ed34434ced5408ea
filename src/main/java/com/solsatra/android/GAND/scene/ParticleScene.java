/*
 * Runs a hold-to-fill interaction on a unit. A progress bar rises while the pointer is held and
 * falls otherwise, and its level sets the unit's shake strength and the radius within which
 * particles stay visible. The constructor puts the bar sprite into the unit's overlay and
 * attachment and gives it a red-to-yellow blend, and updateBarColor swaps the blends when the
 * level crosses 50 percent. Every 500 ms update spawns a particle that tweens from the unit toward
 * a point 800 units away, taking it from the shared front queue when one is free. onEnter builds
 * the unit's shake node and effect sprite, and onExit removes them, mutes the sound and drops the
 * particle list.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.render.Attachable;
import com.solsatra.android.GAND.render.ChildSprite;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.ProgressRing;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.RenderQueues;
import com.solsatra.android.GAND.render.TransformedSprite;
import com.solsatra.android.GAND.render.WallFollower;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.camera.Skeleton;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.sound.SoundEngine;

import java.util.ArrayList;

public final class ParticleScene
  extends IdleScene
  implements Attachable
{
  /**
   * Particles spawned here; each is also placed in the shared back queue, and this list is emptied
   * in onExit.
   */
  private ArrayList<WallFollower> particles = new ArrayList<>();
  private ProgressRing progressBar;
  /**
   * Milliseconds since the last spawn, reset to zero once it reaches 500 and a particle is
   * spawned.
   */
  private int spawnTimer;
  /**
   * Fade radius recomputed every update: 800 at an empty bar, 0 at a full one.
   */
  private int barRange;
  /**
   * Set by isPressed and cleared by update once the active pointer is no longer held down.
   */
  private boolean pressed;
  
  public ParticleScene(Unit unit, ChildSprite barSprite)
  {
    super(unit);
    game.overlayStyle.addItem(barSprite, false, false);
    game.attachment = barSprite;
    progressBar = barSprite.animation;
    ProgressRing bar = progressBar;
    bar.useColorBlend = true;
    bar.targetColor = new int[] { 255, 255, 255 };
    bar.startColor = new int[] { 255, 255, 255 };
    // Starts with the lower-half settings, the same ones updateBarColor restores when the level
    // falls below 50.
    progressBar.blendSteps = 50;
    progressBar.setStartColor(255, 0, 0);
    progressBar.setTargetColor(255, 255, 0);
  }
  
  // Switches the bar colours when the progress crosses the 50 percent mark
  private void updateBarColor(boolean increasing, float previousPercent)
  {
    float currentPercent = progressBar.getProgressPercent();
    if (increasing)
    {
      // Only a crossing changes the blend, so staying on one side keeps the current colours. For
      // example, 48 to 52 while rising switches to the green-bound blend, and 52 to 49 while
      // falling switches back.
      if ((previousPercent < 50.0F) && (currentPercent >= 50.0F))
      {
        progressBar.blendSteps = 100;
        progressBar.setStartColor(510, 255, 0);
        progressBar.setTargetColor(0, 255, 0);
      }
    }
    else if ((previousPercent >= 50.0F) && (currentPercent < 50.0F))
    {
      progressBar.blendSteps = 50;
      progressBar.setStartColor(255, 0, 0);
      progressBar.setTargetColor(255, 255, 0);
    }
  }
  
  @Override
  public final void update(int delta)
  {
    if (!game.getHost().paused)
    {
      int barPercentLeft = 100 - progressBar.progressPercent;
      // Integer math, so a fuller bar shakes less: 11 at 0 percent, 1 + 400/100 = 5 at 60 percent,
      // and 1 at 100 percent.
      game.shakeRange = (1 + 10 * barPercentLeft / 100);
      // For example, at 25 percent this is 800*75/100 = 600.
      barRange = (800 * (100 - progressBar.progressPercent) / 100);
      int size = particles.size();
      // Fade visible particles by their distance from the origin
      for (int i = 0; i < size; i++)
      {
        WallFollower sprite = particles.get(i);
        float radius = barRange;
        // A tint of 0 marks a faded particle, and this loop never raises it again, even if the
        // radius grows back.
        if (sprite.tint != 0)
        {
          float dist = GeomUtil.distance2D(sprite.position.x, sprite.position.y, sprite.origin.x, sprite.origin.y);
          if (dist > radius) {
            sprite.tint = 0;
          } else {
            // Linear fade: a particle 300 from its origin with radius 600 gets 255 - 127 = 128.
            sprite.tint = (255 - (int)(255.0F * dist / radius));
          }
        }
      }
      spawnTimer += delta;
      if (spawnTimer >= 500)
      {
        // A random whole number of degrees, turned into radians with the library's pi
        // approximation.
        float angle = MathUtil.randomIntInRange(0, 360) * MathUtil.piApprox / 180.0F;
        float difx = game.getX() + MathUtil.cos(angle) * 800.0F;
        float dify = game.getY() + MathUtil.sin(angle) * 800.0F;
        
        RenderQueues pool = RenderQueues.getInstance();
        WallFollower sprite;
        // Reuses the last pooled particle after reinitialising it, or else allocates one; either
        // way it joins the back queue.
        if (pool.frontQueue.isEmpty()) {
          sprite = new WallFollower();
        } else {
          sprite = pool.frontQueue.remove(pool.frontQueue.size() - 1);
          sprite.init();
        }
        pool.backQueue.add(sprite);
        
        float x = game.getX();
        float y = game.getY();
        float sz = game.getZ();
        float ez = game.getZ();
        
        // Origin and position both start at the unit. The tween runs from position toward the
        // offset, with the sprite passed as its last argument, and its result is kept in attached.
        sprite.setOrigin(x, y, sz);
        sprite.setPosition(x, y, sz);
        sprite.setOffset(difx, dify, ez);
        sprite.attached = GeomUtil.startTweenCallback(sprite.position, sprite.offset, 0, 2000.0F, 0.0F, sprite);
        
        particles.add(sprite);
        spawnTimer = 0;
      }
      if (pressed)
      {
        // Letting go ends the press: the highlight is removed and channel 69 is muted, and from
        // the next update the bar falls.
        if (!PointerInput.isPointerHeldDown(PointerInput.activePointer))
        {
          pressed = false;
          if (game.attachment != null) {
            game.attachment.setHighlighted(false);
          }
          SoundManager.muteChannel(69);
        }
        else
        {
          // Progress is read before the change so updateBarColor can see whether 50 was crossed.
          float pct = progressBar.getProgressPercent();
          progressBar.increaseProgress(delta);
          updateBarColor(true, pct);
        }
      }
      else
      {
        float pct = progressBar.getProgressPercent();
        progressBar.decreaseProgress(delta);
        updateBarColor(false, pct);
      }
      Unit unit = game;
      if (unit.effectActive)
      {
        // x and y swing between minus and plus shakeRange and z between 0 and shakeRange, added to
        // the unit position.
        int shakeX = GeomUtil.oscillateInt(300, -unit.shakeRange, unit.shakeRange);
        int shakeY = GeomUtil.oscillateInt(400, -unit.shakeRange, unit.shakeRange);
        int shakeZ = GeomUtil.oscillateInt(500, 0, unit.shakeRange);
        Vec3 pos = unit.position;
        unit.effectNode.translate(shakeX + pos.x, shakeY + pos.y, shakeZ + pos.z);
        unit.effectSprite.update(delta);
      }
      if (game.attachment != null)
      {
        game.attachment.select(delta);
        // The bar sits on a 200-unit circle, 150 above the top of the unit, at the view yaw plus
        // 180.
        float camAngle = CityManager.getInstance().cityView.yaw + 180.0F;
        ChildSprite barSprite = game.attachment;
        barSprite.placeOnCircle(game.getX(), game.getY(), game.getZ() + game.getBoundsHeight() + 150.0F, 200.0F, camAngle);
      }
    }
  }
  
  @Override
  public final void draw()
  {
    Unit unit = game;
    if (unit.effectActive)
    {
      // Effect drawables are queued only while effectActive is set, before the base scene draws.
      RenderLayers.addDrawable(unit.effectSprite, 116);
      RenderLayers.addDrawable(unit.effectNode, 3);
    }
    super.draw();
  }
  
  @Override
  public final boolean isPressed()
  {
    // Always returns true so the press counts as handled. The sound starts only when channel 69 is
    // silent, so repeated presses don't restart it, and it is positioned at half the screen width.
    pressed = true;
    if (game.attachment != null) {
      game.attachment.setHighlighted(true);
    }
    game.getHost().isPressed();
    if (!SoundEngine.isPlaying(69)) {
      SoundManager.playSound(69, GLLib.getScreenWidth() >> 1);
    }
    return true;
  }
  
  @Override
  public final boolean isReleased()
  {
    return true;
  }
  
  @Override
  public final boolean isHeld()
  {
    return true;
  }
  
  @Override
  public final void onEnter()
  {
    super.onEnter();
    
    Unit unit = game;
    Vec3 pos = unit.position;
    unit.effectNode = new NodeRenderer();
    
    // The model is found through OdsTables from the unit's decoded mode and entity id.
    Skeleton model = ModelCache.getModel(OdsTables.getLowShort(0, GLLib.decodeInt(unit.mode) + 33, unit.entityId));
    unit.effectNode.setNode(model);
    
    unit.effectNode.translate(pos);
    unit.effectNode.alpha = 200;
    unit.effectSprite = new TransformedSprite();
    unit.effectSprite.setSprite(SpriteLoader.getSprite(8));
    unit.effectSprite.play(58, -1);
    unit.effectSprite.setScale(2.0F);
    unit.effectSprite.setPivot(unit.getX(), unit.getY(), pos.z + 20.0F);
    // This shake range holds until the first unpaused update recomputes it from the bar.
    unit.shakeRange = 10;
    unit.effectActive = true;
  }
  
  @Override
  public final void onExit()
  {
    // Undoes what onEnter and the constructor set on the unit, so no effect is drawn after
    // leaving. Particles already placed in the pool's back queue are not removed.
    SoundManager.muteChannel(69);
    
    Unit unit = game;
    unit.effectNode = null;
    unit.effectSprite = null;
    unit.effectActive = false;
    
    game.attachment = null;
    particles.clear();
    super.onExit();
  }
}
