/*
 * Animates a reward pickup that flies across the screen into its HUD counter icon, trailing a
 * textured ribbon and, in most modes, sparks. Each static spawn method builds an instance and
 * calls init to set the type, start point, anchor, timer and emitter. It then adds the instance to
 * the current world's pending events and calls chooseSprite, which picks the HUD target and plays
 * the pickup sound. On each tick select advances a four-phase state machine: fly to the anchor,
 * play the reward animation, fly to the target, then shrink the trail. draw renders whatever the
 * current phase shows, and the static freeze flag pauses timing and drawing for every instance.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.callbacks.Selector;
import com.solsatra.android.GAND.screen.EmitterConfig;
import com.solsatra.android.GAND.screen.GuiElement;
import com.solsatra.android.GAND.screen.IapMenuLayer;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.UpgradeMenu2;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;
import com.solsatra.gllib.particle.AccelerationModifier;
import com.solsatra.gllib.particle.ParticleEmitter;
import com.solsatra.gllib.particle.ParticleSpawner;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.anim.AnimationPlayer;
import com.solsatra.gllib.anim.Sprite;
import com.solsatra.gllib.anim.Texture;

import java.util.ArrayList;

public final class Collectable implements Drawable, Selector {

    /**
     * Anchor points where phase 0 ends, chosen per type in init. Integer screen maths truncates
     * before the float conversion, so on 800x480 the centre anchor is (266, 192), the side anchor
     * (320, 360) and the default (532, 288).
     */
    private static final float centerTargetX = GLLib.getScreenWidth() / 3;
    private static final float centerTargetY = (GLLib.getScreenHeight() / 5) << 1;
    private static final float sideTargetX = (GLLib.getScreenWidth() / 5) << 1;
    private static final float sideTargetY = (GLLib.getScreenHeight() / 4) * 3;
    private static final float defaultTargetX = (GLLib.getScreenWidth() / 3) << 1;
    private static final float defaultTargetY = (GLLib.getScreenHeight() / 5) * 3;
    /**
     * One acceleration modifier shared by every spark emitter, pushing particles along +y at 120.
     */
    private static final AccelerationModifier gravity;
    /**
     * Used here as the horizontal (buildQueueLimit) and vertical (unitCapacity) control-point
     * offsets for the flight curves.
     */
    private static final int buildQueueLimit = GameConfig.buildQueueLimit;
    private static final int unitCapacity = GameConfig.unitCapacity;

    /**
     * Shared by all instances; while set, elapsed stops growing and draw returns at once.
     */
    private static boolean freezeUpdates;

    /**
     * 0 flies to the anchor, 1 plays the reward animation, 2 flies to the HUD target and 3 shrinks
     * the trail; select only moves forward through these.
     */
    private int phase;
    /**
     * Set in phase 3 once the trail is empty; the next select removes this instance from the
     * world's pending events.
     */
    private boolean finished;
    /**
     * elapsed only grows while this is true; resetTimer sets it and nothing here clears it.
     */
    private boolean moving;
    /**
     * Set in phase 2 when the curve reaches the target's y; the switch to phase 3 happens on the
     * following select.
     */
    private boolean arrived;
    /**
     * When true, chooseSprite credits the resource at spawn time, not on arrival.
     */
    private boolean notifyOnPickup;

    /**
     * Length of the current flight in the same units as delta; phases 0 and 2 both use 350.
     */
    private long durationMs;
    /**
     * Time since the last resetTimer; it is not reset between phases 0 and 1.
     */
    private float elapsed;
    private float anchorX;
    private float anchorY;
    /**
     * These scales belong to each collectable. Known types use 0.05 and 1.0, and unknown types keep
     * the defaults of 0.1 and 1.75.
     */
    private float startScale = 0.1F;
    private float endScale = 1.75F;

    /**
     * Tint applied to the reward animation in phase 1; white unless the type's DropTable category
     * is 7.
     */
    private int flashR;
    private int flashG;
    private int flashB;
    public int type;
    private int amount;
    /**
     * Sheet holding the item icon, taken from DropTable for the type; frameId picks the frame
     * within it.
     */
    private int spriteSheetId;
    public int frameId;
    /**
     * Sheet for the reward animation, the trail texture and the sparks; always 8 after init.
     */
    int sheetId;
    private int rewardSpriteId;

    private ArrayList<android.support.v4.app.ac> overlays;
    Vec3 position;
    private Vec3 startPosition;
    /**
     * Screen position of the HUD icon, set by chooseSprite.
     */
    public Vec3 targetPosition;
    public GuiElement sprite;
    private AnimationPlayer rewardAnim;
    /**
     * Null when the tutorial runs with distortion enabled, because init only builds the emitter
     * otherwise; every use repeats that condition.
     */
    private ParticleEmitter emitter;
    /**
     * City that was current at init; the instance removes itself from this city's pending events
     * when finished.
     */
    private GameWorld world;

    /**
     * Up to 15 recent screen positions, oldest first; leftEdge and rightEdge are the trail offset
     * by 10 on each side and are rebuilt whenever it changes.
     */
    private ArrayList<Vector3> trail;
    private ArrayList<Vector3> leftEdge;
    private ArrayList<Vector3> rightEdge;

    static {
        GLLib.getScreenWidth();
        GLLib.getScreenHeight();
        gravity = new AccelerationModifier(0.0F, 120.0F, 0.0F);
    }

    /**
     * Sets defaults and a placeholder position at tile (0, 0) of the current city's map, which
     * must exist; init then overwrites the position.
     */
    public Collectable() {
        this.type = 0;
        this.amount = 0;
        this.overlays = new ArrayList<>();
        this.arrived = false;
        this.position = new Vec3();
        this.flashR = 255;
        this.flashG = 255;
        this.flashB = 255;
        this.phase = 0;
        this.startPosition = new Vec3();
        this.targetPosition = new Vec3();
        this.anchorX = defaultTargetX;
        this.anchorY = defaultTargetY;
        this.moving = false;
        this.trail = new ArrayList<>();
        this.leftEdge = new ArrayList<>();
        this.rightEdge = new ArrayList<>();

        TileMap map = CityManager.getInstance().currentCity.tileMap;
        this.position = new Vec3(map.getTile(0, 0).coords[2], map.getTile(0, 0).coords[3]);
    }

    /**
     * Picks the HUD icon that the flight targets, using the IAP layer's icon for type 4 while that
     * layer is running and a generic element for any type not listed. When self is false the start
     * point is a world position and is projected to screen space. This must run after init,
     * because the credit, the projection and the sound depend on the type, amount and position
     * that init sets.
     */
    private void chooseSprite(boolean self) {
        switch (type) {
            case 0:
                sprite = UpgradeMenu2.getInstance().getIconElement(8);
                break;
            case 1:
            case 2:
                sprite = UpgradeMenu2.getInstance().getIconElement(12);
                break;
            case 3:
                sprite = UpgradeMenu2.getInstance().getIconElement(5);
                break;
            case 4:
                if (IapMenuLayer.getInstance().running) {
                    sprite = IapMenuLayer.getInstance().getIconElement(14);
                } else {
                    sprite = UpgradeMenu2.getInstance().getIconElement(6);
                }
                break;
            default:
                sprite = UpgradeMenu2.getInstance().getElement(11);
                break;
        }
        if (!self) {
            // project the world position onto the screen
            float[] world = CityManager.getInstance().cityView.worldToScreen(position.x, position.y, position.z);
            this.position.x = world[0];
            this.position.y = world[1];
            this.startPosition.x = world[0];
            this.startPosition.y = world[1];
        }
        // The target is read once here, so the flight ends where the icon was at spawn time.
        this.targetPosition.set(sprite.getX(), sprite.getY(), 0.0F);
        if (notifyOnPickup) {
            // Credited at once, so the counter updates before the icon lands.
            Resources2.applyResourceGain(type, amount);
        }
        // Types 2, 5 and negative types play no sound.
        if (type == 3) {
            SoundManager.playSound(18, GLLib.getScreenWidth() >> 1);
        } else if (type == 1) {
            SoundManager.playSound(36, GLLib.getScreenWidth() >> 1);
        } else if (type == 0) {
            SoundManager.playSound(46, GLLib.getScreenWidth() >> 1);
        } else if (type == 4) {
            SoundManager.playSound(89, GLLib.getScreenWidth() >> 1);
        } else if (type >= 6) {
            SoundManager.playSound(17, GLLib.getScreenWidth() >> 1);
        }
    }

    public static void setFrozen(boolean freeze) {
        freezeUpdates = freeze;
    }

    /**
     * Returns null and spawns nothing when amount is not positive; x and y are already screen
     * coordinates, so chooseSprite skips the projection.
     */
    public static Collectable spawn(int type, int amount, int x, int y, boolean notify) {
        if (amount > 0) {
            Collectable c = new Collectable();
            c.init(type, amount, x, y, 0, notify);
            CityManager.getInstance().currentCity.addPendingEvent(c);
            c.chooseSprite(true);
            return c;
        }
        return null;
    }

    /**
     * Converts the tile's grid coordinates to pixels through GameWorld's cursor statics; a null
     * tile starts the flight from (0, 0).
     */
    public static Collectable spawnOnTile(int type, int amount, BoardTile tile) {
        int x = 0;
        int y = 0;
        if (tile != null) {
            GameWorld.setCursorTileAt(tile.coords[0], tile.coords[1]);
            x = GameWorld.pixelX;
            y = GameWorld.pixelY;
        }
        return spawnLanding(type, amount, x, y, 0);
    }

    /**
     * Always credits the amount and projects (x, y, delay) from world to screen; delay is passed
     * to init as the start z.
     */
    public static Collectable spawnLanding(int type, int amount, int x, int y, int delay) {
        if (amount > 0) {
            Collectable c = new Collectable();
            c.init(type, amount, x, y, delay, true);
            CityManager.getInstance().currentCity.addPendingEvent(c);
            c.chooseSprite(false);
            return c;
        }
        return null;
    }

    private void resetTimer() {
        moving = true;
        elapsed = 0.0F;
    }

    /**
     * Spawns with amount 0 and no credit, skipping the positive-amount check that the other
     * spawners make.
     */
    public static Collectable spawnFixed(int type, int x, int y) {
        Collectable c = new Collectable();
        c.init(type, 0, x, y, 0, false);
        CityManager.getInstance().currentCity.addPendingEvent(c);
        c.chooseSprite(true);
        return c;
    }

    public static Collectable spawnAtSpot(int type, int amount, int x, int y) {
        return spawn(type, amount, x, y, true);
    }

    private void setAnchor(float x, float y) {
        anchorX = x;
        anchorY = y;
    }

    /**
     * Appends the current position and drops the oldest point once 15 are held, so the ribbon
     * length stays bounded.
     */
    private void recordTrail() {
        if (trail.size() >= 15) {
            trail.remove(0);
        }
        Vector3 point = new Vector3(position.x, position.y, 0.0F);
        trail.add(point);
        rebuildEdges();
    }

    private void rebuildEdges() {
        leftEdge.clear();
        rightEdge.clear();
        GeomUtil.offsetPolygon(trail, leftEdge, 10.0F, false);
        GeomUtil.offsetPolygon(trail, rightEdge, -10.0F, false);
    }

    @Override
    public final void select(int delta) {
        // Time only advances while moving and not frozen, so a frozen collectable holds its phase.
        if (!freezeUpdates && moving) {
            elapsed += (float) delta;
        }
        // Removal happens at the start of the tick after phase 3 finishes; the rest of this call
        // still runs.
        if (finished) {
            world.pendingEvents.remove(this);
        }
        switch (phase) {
        case 0: {
            // elapsed is not reset here, and phase 1 ignores it.
            if (elapsed >= (float) durationMs) {
                phase = 1;
                break;
            }
            // The control point is pushed away from the anchor by buildQueueLimit and flipped when
            // it would leave the screen. For example, with start x 50, limit 100 and anchor 532,
            // the point cannot go to -50, so it goes to 150.
            int offX;
            if (startPosition.x < anchorX) {
                if (startPosition.x - buildQueueLimit > 0.0F) {
                    offX = -buildQueueLimit;
                } else {
                    offX = buildQueueLimit;
                }
            } else if (startPosition.x + buildQueueLimit > GLLib.getScreenWidth()) {
                offX = -buildQueueLimit;
            } else {
                offX = buildQueueLimit;
            }
            // Same rule vertically with unitCapacity against the screen height.
            int offY;
            if (startPosition.y < anchorY) {
                if (startPosition.y - unitCapacity > 0.0F) {
                    offY = -unitCapacity;
                } else {
                    offY = unitCapacity;
                }
            } else if (startPosition.y + unitCapacity > GLLib.getScreenHeight()) {
                offY = -unitCapacity;
            } else {
                offY = unitCapacity;
            }
            // The parameter runs from 0 to 1 over durationMs, so the flight ends exactly at the
            // anchor.
            MathUtil.setQuadraticBezier(startPosition.x, startPosition.y,
                    (float) offX + startPosition.x, (float) offY + startPosition.y,
                    anchorX, anchorY, elapsed / (float) durationMs);
            position.x = MathUtil.getBezierX();
            position.y = MathUtil.getBezierY();
            recordTrail();
            break;
        }
        case 1: {
            // The icon stays at the anchor while the reward animation plays, and one trail point
            // is dropped per tick so the ribbon catches up.
            rewardAnim.update(delta);
            if (rewardAnim.isFinished()) {
                phase = 2;
                durationMs = 350L;
                // Phase 2 starts its own 350 timer from zero.
                resetTimer();
            } else if (!trail.isEmpty()) {
                trail.remove(0);
                rebuildEdges();
            }
            break;
        }
        case 2: {
            if (arrived) {
                phase = 3;
                // Same check as the emitter creation in init, so a null emitter is never touched.
                if ((GameConfig.tutorialEnabled && !DeviceProfile.distortionEnabled)
                        || !GameConfig.tutorialEnabled) {
                    emitter.remainingTime = 0;
                }
                UpgradeMenu2 menu = UpgradeMenu2.getInstance();
                int px = (int) targetPosition.x;
                int py = (int) targetPosition.y;
                // A one-shot burst at the target goes into the upgrade menu's effect list, then
                // the menu is told that this item arrived.
                AnimationPlayer burst = new AnimationPlayer();
                burst.setData(SpriteLoader.getSprite(8));
                burst.play(UpgradeMenu2.slotCount, 1);
                burst.setPosition(px, py);
                menu.effects.add(burst);
                UpgradeMenu2.getInstance().onItemEvent(this);
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    overlays.get(i);
                }
                break;
            }
            // Curve from the anchor to the target, with its control point a third of the way
            // across and unitCapacity below the anchor. The parameter t(1 - e^(-10t)) eases in: t
            // 0.1 gives 0.063 and t 0.5 gives about 0.497.
            MathUtil.setQuadraticBezier(anchorX, anchorY,
                    (targetPosition.x - anchorX) / 3.0F + anchorX, anchorY + (float) unitCapacity,
                    targetPosition.x, targetPosition.y,
                    (elapsed / (float) durationMs)
                            * (1.0F - (float) Math.exp((double) (-10.0F * (elapsed / (float) durationMs)))));
            float bx = MathUtil.getBezierX();
            float by = MathUtil.getBezierY();
            // Arrival is judged by y alone and t is not clamped, so the flight ends when the
            // curve's y reaches the target's y, and the position then snaps to the target.
            if (by <= targetPosition.y) {
                position.x = targetPosition.x;
                position.y = targetPosition.y;
                arrived = true;
            } else {
                position.x = bx;
                position.y = by;
            }
            recordTrail();
            break;
        }
        case 3: {
            // Drops one trail point per tick until the trail is empty, then marks the instance
            // finished.
            if (!trail.isEmpty()) {
                trail.remove(0);
                rebuildEdges();
            } else {
                finished = true;
            }
            break;
        }
        default:
            break;
        }
        // The emitter is updated in every phase, including after arrival, under the same null
        // guard.
        if ((GameConfig.tutorialEnabled && !DeviceProfile.distortionEnabled)
                || !GameConfig.tutorialEnabled) {
            emitter.update(delta);
        }
    }

    /**
     * Sets the type data, start point, anchor and timer, and posts a floating amount label at the
     * start point. Unless the tutorial runs with distortion, it also builds the spark emitter. It
     * must run before chooseSprite and select, which rely on the world, rewardAnim and the timer
     * set here.
     */
    public final void init(int type, int amount, int startX, int startY, int startZ, boolean notify) {
        if (GameConfig.debugGrid) {
            GLLib.debugPrint("Create collectable: type = " + type + " amount = " + amount);
            GLLib.debugFlush();
        }
        this.notifyOnPickup = notify;
        CityManager cityManager = CityManager.getInstance();
        this.world = cityManager.currentCity;
        this.type = type;
        this.amount = amount;
        spriteSheetId = DropTable.getSlotCount(type);
        rewardSpriteId = 5;
        sheetId = 8;
        boolean knownType = true;
        switch (type) {
        case 0:
            frameId = 274;
            break;
        case 1:
            frameId = 275;
            break;
        case 3:
            frameId = 278;
            break;
        case 4:
            frameId = 277;
            break;
        case 5:
            frameId = 276;
            break;
        // Unknown types take their frame from DropTable and keep the default scales of 0.1 and
        // 1.75.
        default:
            frameId = DropTable.getBaseAmount(type);
            knownType = false;
            break;
        }
        // Known types grow from 0.05 to 1.0; other types grow from 0.175 (0.1 times 1.75) to 1.75.
        if (knownType) {
            startScale = 0.05F;
            endScale = 1.0F;
        }
        if (DropTable.getCategory(type) == 7) {
            flashR = 0x6D;
            flashG = 0x65;
            flashB = 0xBB;
        }
        position.x = startX;
        position.y = startY;
        position.z = startZ;
        startPosition.x = startX;
        startPosition.y = startY;
        startPosition.z = startZ;
        rewardAnim = new AnimationPlayer();
        rewardAnim.setData(SpriteLoader.getSprite(sheetId));
        rewardAnim.play(rewardSpriteId, 1);
        // The route code from table 44 picks the anchor: 0 gives the side point, 8 the centre
        // point, and anything else the default.
        int routeType = OdsTables.getLowShort(44, 10, type);
        switch (routeType) {
        case 0:
            setAnchor(sideTargetX, sideTargetY);
            break;
        case 8:
            setAnchor(centerTargetX, centerTargetY);
            break;
        default:
            setAnchor(defaultTargetX, defaultTargetY);
            break;
        }
        // With tutorial and distortion on, the instance starts directly in phase 2, so the curve
        // begins at the anchor rather than the spawn point.
        if (GameConfig.tutorialEnabled && DeviceProfile.distortionEnabled) {
            durationMs = 350L;
            phase = 2;
        } else {
            durationMs = 350L;
        }
        resetTimer();
        String amountStr = GLLib.formatNumber(amount, TextManager.getLanguage());
        // Non-negative amounts get a plus sign; spawnFixed passes 0, so its label gets one too.
        if (amount >= 0) {
            amountStr = "+" + amountStr;
        }
        Vec3 spawn = startPosition;
        FontManager.getPrimaryFontSprite();
        EmitterConfig label = new EmitterConfig(amountStr, spawn.x, spawn.y, spawn.z, true);
        ScreenManager.getInstance().addEffect(label);
        if ((GameConfig.tutorialEnabled && !DeviceProfile.distortionEnabled)
                || !GameConfig.tutorialEnabled) {
            // Both the spawner and the renderer hold this collectable, so sparks spawn around and
            // draw from its current position.
            ParticleSpawner spawner = new ParticleInitializer(this);
            Vector3 zero = new Vector3(0.0F, 0.0F, 0.0F);
            emitter = new ParticleEmitter(10000, 70.0F, spawner, zero);
            emitter.addModifier(gravity);
            emitter.observer = new SparkRenderer(this);
        }
    }

    @Override
    public final void draw() {
        if (freezeUpdates) {
            return;
        }
        Sprite sheet = SpriteLoader.getSprite(sheetId);
        Texture tex = sheet.getTexture(0, 0);
        // The trail texture is the module looked up at (199, 0) in the reward sheet.
        int moduleId = sheet.getModuleIdAt(199, 0);
        int u = sheet.getModuleMinX(moduleId);
        int v = sheet.getModuleMinY(moduleId);
        int width = sheet.getModuleWidth(moduleId);
        int height = sheet.getModuleHeight(moduleId);
        // Draws one quad per trail segment between consecutive left and right edge points. The
        // module height is split into trail.size() integer bands, with the newest segments nearest
        // v: a height of 60 with 15 points gives bands of 4, and segment 0 samples v+60 to v+56.
        // Fewer than two points draws nothing.
        for (int i = 0; i < trail.size() - 1; i++) {
            int ya1 = (height / trail.size()) * (trail.size() - i) + v;
            int ya2 = v + (height / trail.size()) * (trail.size() - (i + 1));
            int xa2 = v + (height / trail.size()) * (trail.size() - (i + 1));
            int yc1 = (height / trail.size()) * (trail.size() - i) + v;
            BatchRenderer.drawTexturedQuad(tex, u, ya1, u, ya2, width + u, xa2, width + u,
                    yc1, leftEdge.get(i).values[0],
                    leftEdge.get(i).values[1],
                    leftEdge.get(i + 1).values[0],
                    leftEdge.get(i + 1).values[1],
                    rightEdge.get(i + 1).values[0],
                    rightEdge.get(i + 1).values[1],
                    rightEdge.get(i).values[0],
                    rightEdge.get(i).values[1]);
        }
        float scale;
        Sprite icon;
        switch (phase) {
        case 0:
            // Grows linearly over 350 from startScale*endScale to endScale, for example from 0.05
            // to 1.0 for known types.
            scale = (elapsed * ((1.0F - startScale) / 350.0F) + startScale) * endScale;
            SpriteLoader.getSprite(spriteSheetId).drawFrameScaled(frameId, position.x, position.y, scale, scale, 0.0F);
            break;
        case 1:
            rewardAnim.setPosition((int) position.x, (int) position.y);
            // Blend mode 5 and the flash tint apply only to the animation; both are restored
            // before the icon is drawn.
            BatchRenderer.setBlendMode(5);
            BatchRenderer.setTint(flashR, flashG, flashB, 255);
            rewardAnim.draw2();
            BatchRenderer.setTint(255, 255, 255, 255);
            BatchRenderer.setBlendMode(0);
            icon = SpriteLoader.getSprite(spriteSheetId);
            icon.drawFrameScaled(frameId, position.x, position.y, endScale, endScale, 0.0F);
            break;
        case 2:
            // Shrinks linearly from endScale toward startScale*endScale over 350, so a known type
            // at elapsed 175 draws at 0.525. In tutorial-distortion mode startScale is added on
            // top, so the icon ends near 2*startScale.
            float shrink = 1.0F - (1.0F - startScale) / 350.0F * elapsed;
            float accel;
            if (GameConfig.tutorialEnabled && DeviceProfile.distortionEnabled) {
                accel = 1.0F - (1.0F - startScale) / 350.0F * elapsed + startScale;
            } else {
                accel = shrink;
            }
            float finalScale = accel * endScale;
            SpriteLoader.getSprite(spriteSheetId).drawFrameScaled(frameId, position.x, position.y, finalScale, finalScale, 0.0F);
            break;
        default:
            break;
        }
    }
}
