/*
 * Places a looping marker at one of the positions registered into three static groups. All
 * instances share the chosen group and an in-use list, so no two of them take the same position.
 * registerEffect fills the groups and pickRandomGroup selects one before setActive(true) picks a
 * free position, builds the shadow and two particle sprites, and computes a square screen-space
 * hit area through updateBounds. When the tween completes, onAnimationEnd frees the position and,
 * because looping is set, schedules a timer whose onExpired reactivates the marker and starts the
 * cycle again.
 */
package com.solsatra.android.GAND.actions;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.listener.RectPairHitTester;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.render.BoundsOutline;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.SpritePool;
import com.solsatra.android.GAND.render.TransformedSprite;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.anim.AnimationPlayer;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Triangle2D;
import com.solsatra.gllib.timer.Timer;
import com.solsatra.gllib.timer.TimerCallback;
import com.solsatra.gllib.timer.TimerManager;

import java.util.ArrayList;

public final class EffectSprite
extends BaseSkill
implements TimerCallback {
    /**
     * Index of the group used by every instance; set only by pickRandomGroup.
     */
    private static int groupIndex;
    /**
     * Created in the static block; entries 0, 1 and 2 match the three texture-id ranges in
     * registerEffect.
     */
    private static ArrayList<ArrayList<Point2>> groups;
    /**
     * Positions currently taken: added in setActive(true), removed in onAnimationEnd, emptied by
     * clearInUse.
     */
    private static ArrayList<Point2> inUse;
    /**
     * setPosition writes this as a zero-size box with min and max both at the position; setActive
     * hands the array to the body sprite.
     */
    private float[] bounds = new float[6];
    private Point2 chosenEffect;
    private Timer animation;
    private TransformedSprite shadow;
    /**
     * Holds two particle sprites while active; setPosition reads indices 0 and 1 whenever the list
     * is not empty.
     */
    private ArrayList<TransformedSprite> sprites = new ArrayList(2);

    public EffectSprite() {
        super(12);
        this.looping = true;
        this.renderMode = new BoundsOutline(null);
        this.animationTicks = 800;
    }

    public static void registerEffect(Point2 pos, int textureId) {
        // Ids outside all three ranges are ignored, so that position joins no group; for example,
        // id 200 falls in the second range and goes to group 1.
        if (textureId >= 189 && textureId <= 195) {
            EffectSprite.groups.get(0).add(pos);
        } else if (textureId >= 196 && textureId <= 201) {
            EffectSprite.groups.get(1).add(pos);
        } else if (textureId >= 202 && textureId <= 207) {
            EffectSprite.groups.get(2).add(pos);
        }
    }

    private void updateBounds() {
        Triangle2D back;
        Triangle2D front;
        // The first call allocates the corner array and both triangles and stores them through
        // indexBuffer and setTextures; later calls find indexBuffer set and use overlayPrimary and
        // overlaySecondary.
        int[] quad = this.indexBuffer;
        Triangle2D frontTri = this.overlayPrimary;
        Triangle2D backTri = this.overlaySecondary;
        if (quad == null) {
            quad = new int[8];
            frontTri = new Triangle2D(0, 0, 0, 0, 0, 0);
            backTri = new Triangle2D(0, 0, 0, 0, 0, 0);
            this.indexBuffer = quad;
            this.setTextures(frontTri, backTri);
        }
        front = frontTri;
        back = backTri;
        // screen-space square around the projected position, sized by the zoom
        float[] screenPlayer = CityManager.getInstance().cityView.toScreen(this.getX(), this.getY(), this.getZ());
        // Half side length from the view scale: at scale 1.0 it is (int)(1.2 × 100) / 2 = 60,
        // giving a 120-pixel square, and at 0.3 it is 25.
        int size = (int)((CityManager.getInstance().cityView.getScale() + 0.2f) * 100.0f) / 2;
        // Relative to the projected point, corner 0 is (-s,-s), corner 1 is (+s,-s), corner 2 is
        // (+s,+s) and corner 3 is (-s,+s), stored as x,y pairs.
        quad[0] = (int)screenPlayer[0] - size;
        quad[1] = (int)screenPlayer[1] - size;
        quad[2] = (int)screenPlayer[0] + size;
        quad[3] = (int)screenPlayer[1] - size;
        quad[4] = (int)screenPlayer[0] + size;
        quad[5] = (int)screenPlayer[1] + size;
        quad[6] = (int)screenPlayer[0] - size;
        quad[7] = (int)screenPlayer[1] + size;
        // The square is split along the diagonal from corner 0 to corner 2: front takes corner 1
        // and back takes corner 3, so together they cover it for setBoxes.
        front.reset(quad[0], quad[1], quad[2], quad[3], quad[4], quad[5]);
        back.reset(quad[0], quad[1], quad[6], quad[7], quad[4], quad[5]);
        this.bodySprite.setBoxes(front, back);
    }

    public static void clearInUse() {
        inUse.clear();
    }

    public static void pickRandomGroup() {
        groupIndex = MathUtil.randomIntInRange(0, 3);
    }

    public static Point2 pickRandomEffect() {
        // Returns the entry at size / 2 of the current group, for example index 2 of a five-entry
        // group.
        int highShort = EffectSprite.countInGroup();
        return groups.get(groupIndex).get(highShort / 2);
    }

    public static int countInGroup() {
        return groups.get(groupIndex).size();
    }

    @Override
    public final void select(int delta) {
        // While the tween runs, its alpha is copied into the shadow tint each frame.
        if (this.animating) {
            this.shadow.tint = (int)this.tweenAlpha[0];
        }
        // The square depends on the projection, so it is rebuilt only when the view has changed.
        if (CityManager.getInstance().cityView.viewDirty) {
            this.updateBounds();
        }
        if (DeviceProfile.depthOfFieldEnabled) {
            // The outline reads the same corner array that updateBounds fills.
            this.renderMode.corners = this.indexBuffer;
        }
    }

    @Override
    public final void onExpired(Timer source) {
        // Fired by the timer scheduled in onAnimationEnd; with a host present, it reactivates the
        // marker and asks the host to show its hint.
        if (this.getHost() != null) {
            this.setActive(true);
            this.getHost().showHint();
        }
        this.animation = null;
    }

    @Override
    public final void onComplete(Tween source) {
        // The cycle ends first, so the position is freed and the reappearance timer is scheduled
        // before the host is told.
        this.onAnimationEnd();
        this.animating = false;
        if (this.getHost() != null) {
            this.getHost().onComplete(source);
        }
    }

    @Override
    public final void activate(GameWorld world) {
        // Pooled sprites go back to SpritePool, and a pending reappearance timer is paused, reset
        // and dropped so it cannot reactivate the marker later.
        for (int i = this.sprites.size(), j = 0; j < i; ++j) {
            SpritePool.releaseSprite(this.sprites.get(j));
        }
        this.sprites.clear();
        SpritePool.releaseSprite(this.shadow);
        this.shadow = null;
        super.activate(world);
        if (this.animation != null) {
            this.animation.pause();
            this.animation.reset();
            this.animation = null;
        }
    }

    @Override
    public final void onTick(Timer source) {
    }

    @Override
    public final void updateEntity() {
        if (DeviceProfile.depthOfFieldEnabled && this.isActive()) {
            // Queued on draw layer 118 only while depth of field is on and the marker is active.
            RenderLayers.addDrawable(this.renderMode, 118);
        }
    }

    @Override
    public final void setPosition(float x, float y, float z) {
        super.setPosition(x, y, z);
        // If this runs from the superclass constructor, field initializers have not run yet, so
        // bounds and sprites can still be null here.
        if (this.bounds != null) {
            this.bounds[0] = x;
            this.bounds[1] = y;
            this.bounds[2] = z;
            this.bounds[3] = x;
            this.bounds[4] = y;
            this.bounds[5] = z;
        }
        if (this.shadow != null) {
            this.shadow.x = (int)x;
            this.shadow.y = (int)y;
            this.shadow.z = (int)z + 10;
        }
        if (this.sprites == null || this.sprites.isEmpty()) return;
        {
            // Expects the two sprites built by setActive: one at (-15, -15) and one at (+22, -7)
            // from the position, both 10 above it like the shadow.
            AnimationPlayer particle = this.sprites.get(0);
            particle.x = (int)x - 15;
            particle.y = (int)y - 15;
            particle.z = (int)z + 10;
            particle = this.sprites.get(1);
            particle.x = (int)x + 15 + 7;
            particle.y = (int)y - 7;
            particle.z = (int)z + 10;
            return;
        }
    }

    @Override
    public final boolean isHeld() {
        // Once the base class reports the hold, the body sprite is deactivated, the particles are
        // released and the shadow is replaced by animation 87 pinned at the current position.
        if (super.isHeld()) {
            this.bodySprite.active = false;
            for (int i = this.sprites.size(), j = 0; j < i; ++j) {
                SpritePool.releaseSprite(this.sprites.get(j));
            }
            this.sprites.clear();
            SpritePool.releaseSprite(this.shadow);
            this.shadow = SpritePool.obtainSprite();
            this.shadow.setSprite(SpriteLoader.getSprite(6));
            this.shadow.setAnimation(87, -1);
            this.shadow.setPivot(this.getX(), this.getY(), this.getZ());
            this.removeGlow();
            return true;
        }
        return false;
    }

    @Override
    public final void onAnimationEnd() {
        super.onAnimationEnd();
        // Returning the position to the shared pool lets another instance take it.
        this.setActiveFlag(false);
        inUse.remove(this.chosenEffect);
        this.bodySprite.active = false;
        if (this.looping) {
            // rollDuration sets the delay of the timer whose expiry calls onExpired.
            this.rollDuration();
            this.animation = TimerManager.createTimer((int)this.duration, -1, false, this);
        }
    }

    @Override
    public final void setBodySprite(RectPairHitTester collisions) {
        super.setBodySprite(collisions);
        // The new body sprite gets the current screen square at once.
        this.updateBounds();
    }

    @Override
    public final void setActive(boolean flag) {
        super.setActive(flag);
        if (flag) {
            this.spawnGlowDefault(0.0f, 0.0f, 0.0f);
            if (GameConfig.zoomMaxFactor != 1.0f) {
                this.glow.setScale(GameConfig.zoomMaxFactor);
            }
            // Sprites left from an earlier activation are released before new ones are taken from
            // the pool.
            for (int i = this.sprites.size(), j = 0; j < i; ++j) {
                SpritePool.releaseSprite(this.sprites.get(j));
            }
            this.sprites.clear();
            SpritePool.releaseSprite(this.shadow);
            this.shadow = SpritePool.obtainSprite();
            this.shadow.setSprite(SpriteLoader.getSprite(6));
            this.shadow.setAnimation(79, -1);
            for (int i = 0; i < 2; ++i) {
                TransformedSprite sprite = SpritePool.obtainSprite();
                sprite.setSprite(SpriteLoader.getSprite(6));
                sprite.setAnimation(79, -1);
                this.sprites.add(sprite);
            }
            this.bodySprite.active = true;
            int len = groups.get(EffectSprite.groupIndex).size();
            // random start, then the next position of the group not already in use
            Point2 p = null;
            // When the in-use count equals the group size, no search is made and p stays null.
            if (len != inUse.size()) {
                // Example: len 4, random start 3, with positions 3 and 0 taken; 3 is taken, index
                // becomes 4 and wraps to 0, which is taken, and then 1 is free and chosen.
                int index = MathUtil.randomIntInRange(0, len);
                p = groups.get(groupIndex).get(index);
                while (inUse.contains(p)) {
                    if (index == len) {
                        index = 0;
                    }
                    p = groups.get(groupIndex).get(index);
                    if (!inUse.contains(p)) break;
                    ++index;
                }
            }
            this.chosenEffect = p;
            this.setPosition(this.chosenEffect.x, this.chosenEffect.y, 0.0f);
            if (this.bodySprite != null) {
                this.updateBounds();
                // The body sprite receives the box that setPosition just filled.
                this.bodySprite.bounds = this.bounds;
            }
            inUse.add(p);
        }
    }
    static {
        // Three empty groups exist before registerEffect can add to them.
        groups = new ArrayList();
        inUse = new ArrayList();
        for (int i = 0; i < 3; ++i) {
            EffectSprite.groups.add(new ArrayList<Point2>());
        }
    }
}
