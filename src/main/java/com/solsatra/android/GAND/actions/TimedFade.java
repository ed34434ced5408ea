/*
 * Moves a sprite entity along a curve for a fixed time and then fades it away. Callers fill in
 * start, control, end and duration and set moving. Each select adds delta to elapsed and sets z
 * from the curve at elapsed/duration, while x and y stay at the last stored position. When elapsed
 * reaches duration, the entity lands at end, spawns a particle effect and tweens the sprite tint
 * from 255 to 0 over 1000. When that fade completes, onComplete asks the host to remove it.
 */
package com.solsatra.android.GAND.actions;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.board.ActorManager;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.effect.ActorCallback;
import com.solsatra.android.GAND.behavior.ActorListener;
import com.solsatra.android.GAND.render.ScaledSprite;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.gllib.particle.ParticleEmitter;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;

/**
 * Entity that follows a curve for a fixed time, then spawns an effect and fades out.
 */
public final class TimedFade extends BaseSkill {
    public boolean alternateIcons;
    private Tween fadeTween;
    public boolean moving;
    public int elapsed;
    public Vec2 position = new Vec2();
    public Vec3 start = new Vec3();
    public Vec3 control = new Vec3();
    public Vec3 end = new Vec3();
    /**
     * Tweened in place towards fadeTo; select copies the current value into the sprite tint.
     */
    private float[] fadeFrom = { 255.0F };
    private float[] fadeTo = { 0.0F };
    public int duration = 1000;

    public TimedFade() {
        super(13);
        sprite = new ScaledSprite();
        sprite.setData(SpriteLoader.getSprite(6));
    }

    @Override
    public void select(int delta) {
        if (fadeTween != null) {
            // The tint follows the fade only while fadeTween is held, and onComplete clears it.
            sprite.tint = (int) fadeFrom[0];
        }
        if (moving) {
            elapsed += delta;
            // Reaching or passing duration ends the move exactly at end, so an overshooting delta
            // never carries past the curve.
            if (elapsed >= duration) {
                moving = false;
                setPosition(end.x, end.y, end.z);

                // spawn the landing effect
                ActorManager manager = particleController;
                int effectId = OdsTables.getIntValue(46, 0, 9);
                Vector3 origin = new Vector3(getX(), getY(), getZ());
                ParticleEmitter actor = ActorManager.createActor(effectId, new ActorCallback(effectId), origin);
                actor.observer = new ActorListener(effectId);
                manager.addActor(actor);

                fadeTween = GeomUtil.startTweenArrays(fadeFrom, fadeTo, 0, 1000.0F, 0.0F, this);
            } else {
                // height follows the curve, x and y stay at the stored position
                MathUtil.setCubicBezier(start.x, start.y, start.z, control.x, control.y, control.z,
                        end.x, end.y, end.z, (float) elapsed / duration);
                setPosition(position.x, position.y, MathUtil.getBezierZ());
            }
        }
    }

    /**
     * Pick the icon for one of the four directions.
     */
    public void setDirection(int direction) {
        // Directions outside 0 to 3 leave anim at -1, which is passed to updateIcon unchanged.
        int anim = -1;
        switch (direction) {
            case 0 -> anim = alternateIcons ? 64 : 94;
            case 1 -> anim = alternateIcons ? 66 : 96;
            case 2 -> anim = alternateIcons ? 68 : 98;
            case 3 -> anim = alternateIcons ? 70 : 99;
            default -> {
            }
        }
        updateIcon(anim);
    }

    @Override
    public void setPosition(float x, float y, float z) {
        // may be called before the field is initialised
        if (position != null) {
            position.set(x, y);
        }
        super.setPosition(x, y, z);
    }

    @Override
    public void onComplete(Tween tw) {
        // Only the fade tween removes the entity, and only when a host exists.
        if (fadeTween == tw) {
            fadeTween = null;
            GameStage host = getHost();
            if (host != null) {
                host.removeElement(this);
            }
        }
    }

    @Override
    public void updateEntity() {
        // The sprite is played every frame without checking visible.
        playSprite();
    }
}
