/*
 * Drives an entity that enters the area from one edge with a random inward velocity, and keeps it
 * active only while it is near the screen. init attaches it at the origin, loads its model, sets
 * its height to 1200 and calls randomizeStart. randomizeStart sets the velocity with
 * randomizePosition, then chooseDirection picks a start edge and flips the velocity's signs.
 * setupView hands control to the scene Wanderer state. updateVisibility toggles the active flag
 * from a projected box test, and spawnSparks places eight effect actors around the entity.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.ActorManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.effect.ActorCallback;
import com.solsatra.android.GAND.behavior.ActorListener;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.listener.QuadHitTester;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.SpriteData;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;
import com.solsatra.gllib.particle.ParticleEmitter;

public class Wanderer extends GameEntity {
    public Vec2 velocity;
    /**
     * Extents of the start area: minRange bounds x starts, and maxRange, 1500 beyond its table
     * value, bounds y starts.
     */
    private static int minRange = SpriteData.info[3][5];
    private static int maxRange = SpriteData.info[3][6] + 1500;

    public Wanderer(final int entityId) {
        this.velocity = new Vec2();
        this.entityId = entityId;
    }

    /**
     * The comparisons are strict, so a point on the screen border counts as off screen.
     */
    private static boolean isOnScreen(final float x, final float y) {
        return x > 0.0f && x < GLLib.getScreenWidth() && y > 0.0f && y < GLLib.getScreenHeight();
    }

    @Override
    public void select(final int index) {
        this.updateVisibility();
        super.select(index);
    }

    /**
     * The offset pairs are the four edge midpoints and four corners of a square of half-size
     * offset centred on the entity; offset 50 puts the first at (x-50, y). Every effect id comes
     * from the same table call. The actors are added to this entity's particleController.
     */
    public final void spawnSparks(final int offset) {
        final ActorManager animator = this.particleController;
        final int[] offsetsX = { -offset, -offset, 0, offset, offset, offset, 0, -offset };
        final int[] offsetsY = { 0, -offset, -offset, -offset, 0, offset, offset, offset };
        for (int i = 0; i < 8; ++i) {
            final int effectId = OdsTables.getIntValue(46, 0, 8);
            final ParticleEmitter actor = ActorManager.createActor(effectId, new ActorCallback(effectId), new Vector3(this.getX() + offsetsX[i], this.getY() + offsetsY[i], this.getZ()));
            actor.observer = new ActorListener(effectId);
            animator.addActor(actor);
        }
    }

    /**
     * Attaches at the origin, then randomizeStart moves the entity. That is why mainLayer is
     * translated only afterwards, to match the chosen start. With the overlay enabled, the model
     * is scaled six times on each axis.
     */
    public void init(final GameWorld world) {
        super.attach(world, 0.0f, 0.0f, 0.0f);
        final NodeRenderer mainLayer = new NodeRenderer();
        mainLayer.setNodeByIndex(OdsTables.getLowShort(1, 0, this.entityId));
        mainLayer.nodeIndex = -1;
        this.mainLayer = mainLayer;
        this.resetLastIndex();
        this.setZ(1200.0f);
        this.randomizeStart();
        this.mainLayer.translate(this.getX(), this.getY(), this.getZ());
        this.setOverlay(new QuadHitTester(this.getCurrentState(), mainLayer.node, 0));
        this.setupView();
        if (RenderLayers.isOverlayEnabled()) {
            mainLayer.node.setScale(6.0f, 6.0f, 6.0f);
        }
    }

    /**
     * Queues mainLayer on layer 114 for the current frame only.
     */
    public void playEffect() {
        RenderLayers.addDrawable(this.mainLayer, 114);
    }

    /**
     * Tests the four corners of a 140-pixel square around the projected point. The entity stays
     * active if any corner is strictly on screen. Example: a projection at (-50, 100) has the
     * corner (20, 170), which is on screen when the screen is taller than 170.
     */
    @Override
    public final void updateVisibility() {
        final float[] project = CityManager.getInstance().cityView.project(this.getX(), this.getY(), this.getZ());
        if (!isOnScreen(project[0] + 70.0f, project[1] + 70.0f) && !isOnScreen(project[0] - 70.0f, project[1] - 70.0f) && !isOnScreen(project[0] + 70.0f, project[1] - 70.0f) && !isOnScreen(project[0] - 70.0f, project[1] + 70.0f)) {
            this.setActive(false);
        }
        else {
            this.setActive(true);
        }
    }

    public void setupView() {
        this.changeState(new com.solsatra.android.GAND.scene.Wanderer(this));
    }

    public final void randomizeStart() {
        this.randomizePosition();
        this.chooseDirection();
    }

    /**
     * Expects the non-negative velocity that randomizePosition sets. Each case starts on one edge
     * and makes the matching component point inward. Case 0 at y 0 keeps +y, case 1 at y maxRange
     * negates y, case 2 at x minRange negates x, and case 3 at x 0 keeps +x. flip negates the
     * other component, and the rotation follows the resulting velocity.
     */
    public void chooseDirection() {
        final boolean flip = MathUtil.randomIntInRange(0, 2) == 0;
        final int[] sideIndices = GameConfig.sideIndices;
        switch (MathUtil.randomIntInRange(0, 4)) {
            case 0: {
                if (flip) {
                    final Vec2 velocity = this.velocity;
                    velocity.x *= -1.0f;
                }
                this.setPositionXY(MathUtil.randomIntInRange(0, minRange), 0.0f);
                break;
            }
            case 1: {
                if (flip) {
                    final Vec2 velocity = this.velocity;
                    velocity.x *= -1.0f;
                }
                final Vec2 velocity = this.velocity;
                velocity.y *= -1.0f;
                this.setPositionXY(MathUtil.randomIntInRange(0, minRange), (float)maxRange);
                break;
            }
            case 2: {
                if (flip) {
                    final Vec2 velocity = this.velocity;
                    velocity.y *= -1.0f;
                }
                final Vec2 velocity = this.velocity;
                velocity.x *= -1.0f;
                this.setPositionXY((float)minRange, MathUtil.randomIntInRange(0, maxRange));
                break;
            }
            case 3: {
                if (flip) {
                    final Vec2 velocity = this.velocity;
                    velocity.y *= -1.0f;
                }
                this.setPositionXY(0.0f, MathUtil.randomIntInRange(0, maxRange));
                break;
            }
        }
        this.setRotationZ(GeomUtil.angleOf(this.velocity.x, this.velocity.y) * 180.0f / MathUtil.piApprox);
    }

    /**
     * Sets the velocity, not the position. x comes from randomIntInRange(0, 600), and y = 600 - x
     * plus a draw from randomIntInRange(0, 100). Example: x 200 and a draw of 30 give y 430.
     */
    public final void randomizePosition() {
        this.velocity.x = (float)MathUtil.randomIntInRange(0, 600);
        this.velocity.y = 600.0f - this.velocity.x + MathUtil.randomIntInRange(0, 100);
    }

    @Override
    public final void resetLastIndex() {
        this.lastIndex = OdsTables.getIntValue(1, 1, this.entityId);
    }
}
