/*
 * Moves an entity along a curve from its current position to a target, taking a time scaled by the
 * curve's length. It also draws the entity with a mirrored shadow and short-lived effects.
 * startTween or start record the curve and set totalSteps from its sampled length and tempo.
 * advance then turns elapsed into a curve parameter, and calls onStep on the current MoveAction
 * state once elapsed passes totalSteps. buildShadow must run before setRotationZ, loadFromTags or
 * refreshVisual. TimedEffects in activeItems are aged by tickItems, drawn by updateItems, and
 * returned to a static pool on expiry.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.MinigameController;
import com.solsatra.android.GAND.board.ItemGroup;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.minigame.TimedEffect;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.ui.state.MoveAction;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.camera.Skeleton;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

public class ParticleEmitter extends GameEntity {
    public NodeRenderer shadow;

    public ArrayList<TimedEffect> activeItems;
    public static final int RENDER_LAYER = GameConfig.workerCount;
    public float heading;

    /**
     * Starts at 1, so an advance before any rate is applied adds the full delta. advance resets it
     * to 1 after each use.
     */
    private float progressRate = 1.0f;
    /**
     * Curve points: start is the position when startTween ran, range is the middle control point,
     * and target is the end.
     */
    private int startX;
    private int startY;
    protected int targetX;
    protected int targetY;
    private int rangeX;
    private int rangeY;
    public boolean looping;

    /**
     * Shared by all instances. The first constructor that finds it empty fills it with 100
     * effects, and recycle adds to it.
     */
    public static ArrayList<TimedEffect> pool = new ArrayList<TimedEffect>();
    /**
     * Sampled curve length times 1000 / tempo; advance finishes once elapsed exceeds it.
     */
    private float totalSteps;
    float tempo;
    public float durationScale;
    /**
     * Progress in the same units as totalSteps, reset to 0 by startTween.
     */
    private int elapsed;

    public float lastX;
    public float lastY;
    public float targetHeading;

    /**
     * Set when setDurationScale applies a factor below 1. Cleared by the next advance that runs at
     * the full rate of 1.
     */
    public boolean slowed;

    /**
     * Tempo comes from computeMask(2), so durationScale is set before any tween. The entity
     * belongs to whichever city is current at construction.
     */
    public ParticleEmitter(final int entityId) {
        this.looping = false;
        this.activeItems = new ArrayList<TimedEffect>();
        if (ParticleEmitter.pool.size() == 0) {
            fillPool();
        }
        this.entityId = entityId;
        radius = 300;
        mask = 3;
        setTempo(computeMask(2));
        overlayStyle = new ItemGroup(this);
        scene = CityManager.getInstance().currentCity;
    }

    @Override
    public void select(final int index) {
        updateVisibility();
        super.select(index);
    }

    /**
     * The progress argument for each effect is 2000 minus remainingDuration, so it grows as
     * tickItems counts remainingDuration down. The scale's second axis is also multiplied by
     * lifetime. Shapes are queued on layer 106 for one frame only, so this must run every frame
     * they should show.
     */
    protected final void updateItems() {
        for (int i = this.activeItems.size(), j = 0; j < i; ++j) {
            final TimedEffect effect = this.activeItems.get(j);
            effect.shape.setScale(2.5f, GLLib.interpolate(0.0f, 5.0f, 2000.0f, 2000L - effect.remainingDuration) * effect.lifetime);
            effect.shape.alpha = (int)GLLib.interpolate(150.0f, 0.0f, 2000.0f, 2000L - effect.remainingDuration);
            RenderLayers.addDrawable(effect.shape, 106);
        }
    }

    @Override
    public final void setPosition(final float x, final float y, final float z) {
        super.setPosition(x, y, z);
        if (this.shadow != null) {
            this.shadow.translate(x, y, z);
        }
    }

    @Override
    public void loadFromTags(final RecordStore recordStore) {
        this.setRotationZ(recordStore.get(11060).getFloat(0.0f));
        super.loadFromTags(recordStore);
    }

    /**
     * delta is scaled by progressRate and truncated to int: elapsed 100, delta 16 and rate 0.5
     * give 108. The rate then returns to 1, so a slowdown must be reapplied before each advance.
     * Past totalSteps, the entity snaps to the target and the current state, which must be a
     * MoveAction, gets onStep. Otherwise t = elapsed/totalSteps drives a quadratic Bezier through
     * start, range and target.
     */
    public void advance(final int delta) {
        this.elapsed = (int)(this.elapsed + delta * this.progressRate);
        if (this.progressRate == 1.0f) {
            this.slowed = false;
        }
        this.progressRate = 1.0f;
        // Records the position from before this step in lastX/lastY.
        this.snapshotPosition();
        if (this.elapsed > this.totalSteps) {
            this.setPositionXY(this.targetX, this.targetY);
            ((MoveAction)this.getCurrentState()).onStep();
        }
        else {
            MathUtil.setQuadraticBezier(this.startX, this.startY, this.rangeX, this.rangeY, this.targetX, this.targetY, this.elapsed / this.totalSteps);
            this.setPositionXY(MathUtil.getBezierX(), MathUtil.getBezierY());
        }
    }

    /**
     * Stores computeAngle's result in heading. Unlike setRotationZ, it rotates neither layer.
     */
    public final void computeHeading(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        this.heading = MinigameController.computeAngle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * The start point is the current position truncated to int. The sampled length is summed as an
     * int, truncating after each segment. totalSteps = length * 1000 / tempo, so a 600-unit curve
     * at tempo 400 gives 1500.
     */
    public final void startTween(final int rangeX, final int rangeY, final int targetX, final int targetY, final boolean looping) {
        this.startX = (int)this.getX();
        this.startY = (int)this.getY();
        this.rangeX = rangeX;
        this.rangeY = rangeY;
        this.targetX = targetX;
        this.targetY = targetY;
        float x = this.startX;
        float y = this.startY;
        // approximate the curve length over 64 segments
        final int step = MathUtil.unitScale >> 6;
        int totalDistance = 0;
        // i * step runs from 0 to 63/64 of unitScale. The first sample is at the curve start, so it
        // adds nothing to the sum.
        for (int i = 0; i < 64; ++i) {
            MathUtil.setCubicBezierFixed(this.startX, this.startY, this.rangeX, this.rangeY, this.targetX, this.targetY, i * step);
            totalDistance = (int)(totalDistance + GeomUtil.distance2D(x, y, MathUtil.getBezierX(), MathUtil.getBezierY()));
            x = MathUtil.getBezierX();
            y = MathUtil.getBezierY();
        }
        this.totalSteps = totalDistance * 1000 / this.tempo;
        this.elapsed = 0;
        this.looping = looping;
    }

    /**
     * An effect is removed on the tick after its remainingDuration reaches 0 or below, not on the
     * tick that gets it there. After a removal, size and j both drop by one, so the element that
     * slid into slot j is still visited.
     */
    public final void tickItems(final int delta) {
        int size = this.activeItems.size();
        for (int j = 0; j < size; ++j) {
            final TimedEffect timedEffect = this.activeItems.get(j);
            if (timedEffect.remainingDuration <= 0L) {
                this.activeItems.remove(j);
                --size;
                --j;
                recycle(timedEffect);
            }
            else {
                timedEffect.remainingDuration -= delta;
            }
        }
    }

    /**
     * durationScale is 80000 / tempo, so tempo 400 gives 200.
     */
    public final void setTempo(final int tempo) {
        this.tempo = tempo;
        this.durationScale = 80000.0f / this.tempo;
    }

    @Override
    public RecordStore saveToTags() {
        final RecordStore saveToTags = super.saveToTags();
        saveToTags.put(11060, new Variant(this.heading));
        return saveToTags;
    }

    /**
     * Same as startTween with looping false.
     */
    public final void start(final int rangeX, final int rangeY, final int targetX, final int targetY) {
        this.startTween(rangeX, rangeY, targetX, targetY, false);
    }

    public void refreshVisual() {
        // shadow and mainLayer must exist, so buildShadow has to run first. The same applies to
        // setRotationZ and loadFromTags.
        this.mainLayer.alpha = this.alpha;
        // The shadow's alpha is 180 below the body's, so a body at 255 gets a shadow at 75.
        this.shadow.alpha = this.alpha - 180;
        // A fully opaque body goes to layer 3. Any other alpha puts it on 112, next to the shadow.
        RenderLayers.addDrawable(this.mainLayer, (this.alpha == 255) ? 3 : 112);
        RenderLayers.addDrawable(this.shadow, 112);
        // The condition reduces to: tutorial off, or high quality lighting off. Only with both on
        // are the effects skipped.
        if (GameConfig.tutorialEnabled && !DeviceProfile.highQualityLightingEnabled || !GameConfig.tutorialEnabled) {
            this.updateItems();
        }
        this.overlayStyle.renderItems();
    }

    private static void recycle(final TimedEffect timedEffect) {
        ParticleEmitter.pool.add(timedEffect);
    }

    /**
     * Loads the model indexed by OdsTables.getLowShort(3, 1, entityId) into mainLayer. The shadow
     * is a copy of that skeleton flipped on z (scale -1). The copy's first bone gets a new black
     * material with specular alpha 75 that reuses the original diffuse map. Both layers are placed
     * at the current position.
     */
    public final void buildShadow() {
        final NodeRenderer nodeRenderer = new NodeRenderer();
        nodeRenderer.setNodeByIndex(OdsTables.getLowShort(3, 1, this.entityId));
        final Skeleton node = nodeRenderer.node;
        final Material material = node.bones[0].material;
        final Material shadowMaterial = new Material();
        shadowMaterial.setSpecularColor(0, 0, 0, 75);
        shadowMaterial.setDiffuseMap(material.diffuseMap);
        this.shadow = new NodeRenderer();
        final Skeleton copy = node.copy();
        copy.setScale(1.0f, 1.0f, -1.0f);
        copy.bones[0].material = shadowMaterial;
        this.shadow.setNode(copy);
        this.mainLayer = nodeRenderer;
        this.mainLayer.translate(this.getX(), this.getY(), this.getZ());
        copy.setPosition(this.getX(), this.getY(), this.getZ());
        ModelCache.setPartState(nodeRenderer.node, 255, 255, 255);
    }

    /**
     * Applies the same heading to both body and shadow. Unlike computeHeading, it needs both
     * layers already built.
     */
    @Override
    public final void setRotationZ(final float angle) {
        this.heading = angle;
        this.mainLayer.rotate(this.heading);
        this.shadow.rotate(this.heading);
    }

    /**
     * Multiplies into progressRate, so several calls before one advance compound: 0.5 then 0.5
     * gives 0.25. A factor above 1 speeds up the next advance and does not set slowed.
     */
    public final void setDurationScale(float durationScale) {
        this.progressRate *= durationScale;
        if (durationScale < 1.0f) {
            this.slowed = true;
        }
    }

    public final float getHeading() {
        return this.heading;
    }

    public final void snapshotPosition() {
        this.lastX = this.getX();
        this.lastY = this.getY();
    }

    private static void fillPool() {
        for (int i = 0; i < 100; ++i) {
            recycle(new TimedEffect(0.0f, 0.0f, 0.0f, 1.0f));
        }
    }
}
