/*
 * Runs a unit's timed waiting phase, with a dialog showing remaining time, a progress bar and an
 * offer to skip by paying resource 4. startTime encodes the phase: -1 before onEnter, the clock
 * time while running and 0 once the round is over. Each update refreshes the dialog, swings the
 * arc marker, then either checks expiry (calling endRound) or, once finishRequested is set after
 * the round ends, runs the finish fade. The fade's tween calls onComplete and a timer later calls
 * onExpired to restore scales. init must run before onEnter, since it creates the sprite and arc
 * that onEnter and onUpdate use.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.board.AnimatedModel;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.BoardActor;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.listener.Refreshable;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.notice.NoticeManager;
import com.solsatra.android.GAND.notice.TierEntry;
import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.AchievementTracker;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.GameClock;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.OrderManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimedDiscount;
import com.solsatra.android.GAND.accident.TrafficManager;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.FrameSprite;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.screen.DialogScreen;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.IapMenuLayer;
import com.solsatra.android.GAND.screen.MapScreen;
import com.solsatra.android.GAND.screen.HintOverlay;
import com.solsatra.android.GAND.screen.UpgradeMenu2;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.core.AnalyticsTracker;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.TweenListener;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;
import com.solsatra.gllib.timer.Timer;
import com.solsatra.gllib.timer.TimerCallback;
import com.solsatra.gllib.timer.TimerManager;

public class TimedScene extends BaseActionState implements Refreshable, TweenListener, TimerCallback {
    /**
     * Ensures the post-fade timer is created only once.
     */
    private boolean transitionStarted;
    /**
     * Set by onStart after the round has ended or by a successful refresh; the fade only starts
     * when this is set and startTime is 0.
     */
    private boolean finishRequested;
    /**
     * Renders node 33; its bone computeMask(36)+1 places the cursor, and its Z scale is shrunk to
     * 0 during the fade.
     */
    private NodeRenderer sprite;
    /**
     * Swinging marker created in init and aimed in onEnter; endRound nulls it, which stops both
     * the swing and its drawing.
     */
    private AnimatedModel arcAnimator;
    private boolean fadingOut;
    /**
     * Milliseconds since the fade began; drives the 500 ms scale and alpha interpolation.
     */
    private long fadeElapsed;
    private boolean fadeComplete;
    /**
     * Falls from 255 during the fade; together with a zero scale it sets fadeComplete.
     */
    private int alpha;
    /**
     * One-element array changed in place by the chained tweens started in update and read by draw
     * as the grey tint.
     */
    private float[] fadeAlphaValues;
    /**
     * Skip price computed each dialog refresh from the remaining time; after an offer is filled it
     * holds the discounted price that refresh charges.
     */
    private int rewardAmount;
    /**
     * Undiscounted price last offered, reported in stats by refresh and then reset to 0.
     */
    private int lastReward;
    /**
     * Round length in milliseconds from computeTimeLimit.
     */
    private float timeLimit;
    public long startTime;
    protected Unit game;
    private FrameSprite cursor;
    /**
     * Set by endRound; draws the cursor on layer 116 and hides the arc.
     */
    private boolean cursorActive;
    /**
     * Chooses the onExit path and whether onComplete sets level 1 and onExpired resets the body
     * skeleton; setOwner forces it on for a BattleScene.
     */
    private boolean paidMode;

    public TimedScene() {
        this.startTime = -1L;
        this.alpha = 255;
        this.fadeAlphaValues = new float[]{255.0f};
        this.timeLimit = 0.0f;
        this.cursor = new FrameSprite(7, 183);
    }

    public TimedScene(final Unit game, final boolean paidMode) {
        super(game);
        this.startTime = -1L;
        this.alpha = 255;
        this.fadeAlphaValues = new float[]{255.0f};
        this.timeLimit = 0.0f;
        this.cursor = new FrameSprite(7, 183);
        // Event 216 is sent here and again in each onEnter.
        QuestManager.getInstance().triggerEvent(216, game.entityId, -1);
        this.paidMode = paidMode;
        this.game = game;
        // init reads the unit, so it runs after game is assigned.
        this.init();
    }

    /**
     * Ends the timed phase. startTime becomes 0, which switches update() to
     * the finish path, and the cursor is placed on the sprite bone and shown.
     */
    private void endRound() {
        // Bonus check uses the round length derived from computeMask(9).
        TimedDiscount.grantBonusIfReady(GeomUtil.secondsToMillis(this.game.computeMask(9)));
        QuestManager.getInstance().dispatchEvent(116, this.game.entityId, 0, 0, 0);
        this.startTime = 0L;
        this.arcAnimator = null;
        final DialogScreen instance = DialogScreen.getInstance();
        // The dialog is resumed only if it is attached to this unit and running.
        if (this.game.behaviour.contains(instance) && instance.running) {
            instance.resume();
        }
        // Same bone onUpdate tracks, so the cursor stays on it after this first placement.
        final Vector3 boneOffset = this.sprite.node.getBoneOffset(this.game.computeMask(36) + 1);
        this.cursor.setPose(boneOffset.values[0], boneOffset.values[1], boneOffset.values[2]);
        this.cursor.angle = 90.0f;
        final FrameSprite cursor = this.cursor;
        final float scale = 2.0f * GameConfig.textureScaleY;
        cursor.setScale(scale, scale);
        this.cursorActive = true;
        if (QuestManager.getTutorialMode()) {
            final GameWorld currentCity = CityManager.getInstance().currentCity;
            final Unit game = this.game;
            if (game != null) {
                // In tutorial mode the camera moves to the unit, raised by its bounds height plus
                // 150.
                GameWorld.moveCamera(game.getCenterX(), game.getY(), game.getBoundsHeight() + 150.0f);
            }
        }
    }

    private void refreshDialog() {
        final DialogScreen instance = DialogScreen.getInstance();
        // Dialog fields update only while the dialog is attached to this unit and running.
        if (this.game.behaviour.contains(instance) && instance.running) {
            instance.onFrame(this.game.getCenterX(), this.game.getY(), this.game.getBoundsHeight());
            final int remainingTime = remainingTime(this.timeLimit);
            // With a 30000 ms limit and 12000 ms left the bar fills to 0.6.
            instance.getProgressBar(4).setFillRatio((this.timeLimit - remainingTime) / this.timeLimit);
            this.rewardAmount = Resources2.getDiscountedRate(remainingTime);
            // Below the table's minimum time left (row 87 for this entity) the price becomes 0, so
            // no offer is shown.
            if (remainingTime < GeomUtil.secondsToMillis(OdsTables.getIntValue(0, 87, this.game.entityId))) {
                this.rewardAmount = 0;
            }
            // No price hides label 6 and puts text 16512 on button 2.
            if (this.rewardAmount <= 0) {
                instance.getLabel(6).setActive(false);
                instance.getButton(2).setTextIndex(16512);
            } else {
                // The offer shows the full price, which lastReward keeps; rewardAmount then holds
                // the discounted price refresh will charge.
                TimedDiscount.fillPurchaseOffer(instance.getButton(2), instance.getLabel(6), instance.getLabel(7), this.rewardAmount);
                this.lastReward = this.rewardAmount;
                this.rewardAmount = TimedDiscount.discountPrice(this.rewardAmount);
            }
            instance.getLabel(3).setText(TextManager.formatDuration(remainingTime));
        }
        // Widgets update every frame even when the dialog is not shown.
        this.game.behaviour.updateAll();
    }

    @Override
    public void onStart() {
        // A tap after the round ended requests the finish fade instead of reopening the dialog.
        if (this.startTime == 0L) {
            this.finishRequested = true;
        } else {
            final DialogScreen instance = DialogScreen.getInstance();
            if (instance.running) {
                instance.resume();
            }
            // The dialog is reset, then placed over the unit before its widgets are configured.
            instance.onBack();
            instance.onFrame(this.game.getCenterX(), this.game.getY(), this.game.getBoundsHeight());
            final DialogScreen instance2 = DialogScreen.getInstance();
            instance2.getLabel(1).setIndexText(this.game.computeMask(27));
            instance2.getButton(5).setActive(false);
            instance2.getButton(2).setActive(true);
            instance2.getLabel(3).setActive(true);
            instance2.getProgressBar(4).setActive(true);
            final ScreenManager instance3;
            // Registered only if absent, so repeated taps add no duplicates; onMessage removes it
            // when no widgets remain.
            if (!(instance3 = ScreenManager.getInstance()).listeners.contains(this)) {
                instance3.listeners.add(this);
            }
            this.game.behaviour.add(DialogScreen.getInstance());
            // The dialog holds a back-reference to this scene.
            DialogScreen.getInstance().dialog = this;
            this.refreshDialog();
        }
    }

    @Override
    public final void onUpdate() {
        if (this.sprite != null) {
            // Sprite and cursor follow the unit and bone every frame.
            this.sprite.translate(((GameEntity) this.game).position);
            final Vector3 boneOffset = this.sprite.node.getBoneOffset(this.game.computeMask(36) + 1);
            if (this.cursor != null) {
                this.cursor.setPose(boneOffset.values[0], boneOffset.values[1], boneOffset.values[2]);
            }
        }
        if (this.arcAnimator != null) {
            // Bone 5 when both flags are set, 4 when exactly one is, 3 when neither is.
            final Vector3 boneOffset2 = this.game.mainLayer.node.getBoneOffset(this.game.flagB ? (this.game.flagA ? 5 : 4) : (this.game.flagA ? 4 : 3));
            // These fields carry positions here: scaleZ the centre X, rotation and scaleY the unit
            // Y, scaleX the unit X, posX to posZ the bone; onEnter turns them into angles.
            this.arcAnimator.scaleZ = this.game.getCenterX();
            this.arcAnimator.rotation = this.game.getY();
            this.arcAnimator.posX = boneOffset2.values[0];
            this.arcAnimator.posY = boneOffset2.values[1];
            this.arcAnimator.posZ = boneOffset2.values[2];
            this.arcAnimator.scaleX = this.game.getX();
            this.arcAnimator.scaleY = this.game.getY();
        }
    }

    @Override
    public int getPriority() {
        return 3;
    }

    public final float computeTimeLimit() {
        // Quests 3 or 11 force 5 s; otherwise entities 0 to 2 get 30 s while exactly one building
        // of their id exists; all other cases take computeMask(9).
        if (QuestManager.getInstance().getQuestById(3).started || QuestManager.getInstance().getQuestById(11).started) {
            return 5000.0f;
        }
        if (this.game.scene.findBuildingsById(0).size() == 1 && this.game.entityId == 0) {
            return 30000.0f;
        }
        if (this.game.scene.findBuildingsById(1).size() == 1 && this.game.entityId == 1) {
            return 30000.0f;
        }
        if (this.game.scene.findBuildingsById(2).size() == 1 && this.game.entityId == 2) {
            return 30000.0f;
        }
        return GeomUtil.secondsToMillis(this.game.computeMask(9));
    }

    // Milliseconds left of the given limit since the round started.
    public final int remainingTime(final float limit) {
        // Started at 1000 and now 13000 with a 30000 limit gives 18000; past the limit the result
        // is negative.
        return (int) (limit - (GameClock.getCurrentTime() - this.startTime));
    }

    @Override
    public void update(int delta) {
        final int expiredValue = 1;
        this.refreshDialog();
        // Swing the arc back and forth between its bounds.
        if (this.arcAnimator != null && this.game.computeMask(38) == 1 && this.arcAnimator.paused && this.arcAnimator.mirrored) {
            // An initial delay is used up before any movement.
            if (this.arcAnimator.delay > 0.0f) {
                final AnimatedModel arcAnimator = this.arcAnimator;
                arcAnimator.delay -= delta;
            }
            else {
                if (this.arcAnimator.repeatCount == -1 && this.arcAnimator.depth <= this.arcAnimator.fadeTime) {
                    // With at least 20 degrees of room left the direction is picked at random;
                    // otherwise the swing turns back upward.
                    if (this.arcAnimator.depth - this.arcAnimator.speed >= 20.0f) {
                        this.arcAnimator.repeatCount = ((GeomUtil.randomInt(-1, 0) == 0) ? 1 : -1);
                    }
                    else {
                        this.arcAnimator.repeatCount = 1;
                    }
                    if (this.arcAnimator.repeatCount == 1) {
                        // Each new target keeps 10 degrees from the current position toward the
                        // chosen bound.
                        this.arcAnimator.fadeTime = GeomUtil.randomInt((int)this.arcAnimator.elapsed + 10, (int)this.arcAnimator.phase);
                    }
                    else {
                        this.arcAnimator.fadeTime = GeomUtil.randomInt((int)this.arcAnimator.speed, (int)this.arcAnimator.depth - 10);
                    }
                    this.arcAnimator.resetTimer();
                    // A new rate of 20 to 50 degrees per second is chosen at each turn.
                    this.arcAnimator.startTime = GeomUtil.randomInt(20, 50);
                }
                if (this.arcAnimator.repeatCount == 1 && this.arcAnimator.depth >= this.arcAnimator.fadeTime) {
                    if (this.arcAnimator.phase - this.arcAnimator.depth >= 20.0f) {
                        this.arcAnimator.repeatCount = ((GeomUtil.randomInt(-1, 0) == 0) ? 1 : -1);
                    }
                    else {
                        this.arcAnimator.repeatCount = -1;
                    }
                    if (this.arcAnimator.repeatCount == -1) {
                        this.arcAnimator.fadeTime = GeomUtil.randomInt((int)this.arcAnimator.speed, (int)this.arcAnimator.elapsed - 10);
                    }
                    else {
                        this.arcAnimator.fadeTime = GeomUtil.randomInt((int)this.arcAnimator.depth + 10, (int)this.arcAnimator.phase);
                    }
                    this.arcAnimator.resetTimer();
                    this.arcAnimator.startTime = GeomUtil.randomInt(20, 50);
                }
                final AnimatedModel arcAnimator2 = this.arcAnimator;
                // At rate 30, a 16 ms frame and direction -1, depth drops by 0.48.
                arcAnimator2.depth += this.arcAnimator.repeatCount * this.arcAnimator.startTime * (delta / 1000.0f);
            }
        }
        // startTime 0 means the round is over, so this frame runs the finish path instead of the
        // expiry check.
        if (this.startTime == 0L) {
            if (this.finishRequested && !this.fadingOut) {
                this.fadingOut = true;
                this.game.setLayersFlag(true);
                // Two chained tweens drive the tint array; only the second notifies this scene, so
                // onComplete runs after both.
                GeomUtil.startTweenArrays(this.fadeAlphaValues, new float[] { 1000.0f }, 0, 300.0f, 0.0f, null).chain(GeomUtil.startTweenArraysFlag(this.fadeAlphaValues, new float[] { 255.0f }, 1, 500.0f, 0.0f, this, false));
                this.game.setLayerMode(4);
                // The sound is given half the screen width, the horizontal centre.
                SoundManager.playSound(12, GLLib.getScreenWidth() >> 1);
            }
            if (this.fadingOut) {
                this.fadeElapsed += delta;
                // Scale and alpha both run from full to 0 over the same 500 ms.
                final float scale = GLLib.interpolate(1.0f, 0.0f, 500.0f, this.fadeElapsed);
                this.alpha = (int)GLLib.interpolate(255.0f, 0.0f, 500.0f, this.fadeElapsed);
                this.sprite.node.setScale(1.0f, 1.0f, scale);
                // Once both reach 0 the sprite and arc stop being drawn.
                if (scale <= 0.0f && this.alpha <= 0) {
                    this.fadeComplete = true;
                }
            }
            if (this.fadeComplete && !this.transitionStarted) {
                this.transitionStarted = true;
                // Created once with this scene as callback; its onExpired restores the node
                // scales.
                TimerManager.createTimer(200, 200, false, this);
            }
        }
        else {
            int expired = 0;
            if (this.startTime != 0L) {
                // Quests 3 or 12 override the limit with a fixed 5000 ms.
                if (QuestManager.getInstance().getQuestById(3).started) {
                    expired = ((GameClock.getCurrentTime() - this.startTime >= 5000L) ? 1 : 0);
                }
                else if (QuestManager.getInstance().getQuestById(12).started) {
                    expired = ((GameClock.getCurrentTime() - this.startTime >= 5000L) ? expiredValue : 0);
                }
                else {
                    expired = ((GameClock.getCurrentTime() - this.startTime >= this.timeLimit) ? expiredValue : 0);
                }
            }
            if (expired != 0) {
                this.endRound();
            }
        }
        // The style tick runs on both paths.
        this.game.tickStyle(delta);
    }

    @Override
    public final void onMessage(final GroupNode group) {
        this.game.behaviour.remove(group);
        // The screen listener is dropped once the last widget is removed.
        if (this.game.behaviour.widgets.size() == 0) {
            ScreenManager.getInstance().removeListener(this);
        }
    }

    @Override
    public void onComplete(final Tween tween) {
        // Level 1 is set only outside paid mode; components initialise in both modes.
        if (!this.paidMode) {
            this.game.setLevel(1);
        }
        this.game.initComponents();
    }

    @Override
    public final void onExpired(final Timer timer) {
        this.game.mainLayer.node.setScale(1.0f, 1.0f, 1.0f);
        if (!this.paidMode) {
            // Only the unpaid path also resets the body skeleton's scale.
            this.game.bodyNode.skeleton.setScale(1.0f, 1.0f, 1.0f);
        }
    }

    @Override
    public final void onTick(final Timer timer) {
    }

    public final void init() {
        (this.sprite = new NodeRenderer()).setNodeByIndex(33);
        this.sprite.nodeIndex = this.game.computeMask(36);
        this.arcAnimator = new AnimatedModel(this.game.computeMask(37), this.game.computeMask(38));
        this.timeLimit = this.computeTimeLimit();
    }

    @Override
    public void draw() {
        this.game.applyRenderState();
        if (this.fadingOut) {
            // During the fade the unit is tinted grey by the tweened value.
            final int tint = (int)this.fadeAlphaValues[0];
            this.game.setTint(tint, tint, tint);
        }
        if (!this.fadeComplete) {
            int layer;
            // A translucent unit draws its sprite on layer 108 with the arc; an opaque one uses
            // layer 3.
            if (this.game.alpha < 255) {
                layer = 108;
            }
            else {
                layer = 3;
            }
            if (this.sprite != null) {
                this.sprite.alpha = this.game.alpha;
            }
            // The arc is drawn only before the cursor appears and once onEnter has set it up.
            if (!this.cursorActive && this.arcAnimator != null && this.arcAnimator.paused) {
                this.arcAnimator.alpha = this.game.alpha;
                RenderLayers.addDrawable(this.arcAnimator, 108);
            }
            RenderLayers.addDrawable(this.sprite, layer);
        }
        if (this.cursorActive) {
            RenderLayers.addDrawable(this.cursor, 116);
        }
        this.game.overlayStyle.renderItems();
    }

    @Override
    public final boolean isPressed() {
        return true;
    }

    @Override
    public final boolean isReleased() {
        return !(this.game instanceof BattleScene) || ((BattleScene) this.game).isReleased();
    }

    @Override
    public final boolean isHeld() {
        boolean handled = true;
        // A paused unit refuses holds; otherwise a tap opens the dialog or requests the finish.
        if (this.game.isPaused()) {
            return false;
        }
        if (!CityManager.getInstance().currentCity.paused && InputManager.isTapped()) {
            this.onStart();
        }
        return handled;
    }

    @Override
    public final void onGestureBegin(final RecordStore recordStore) {
        // Saves startTime as timer key 29164 and the mode under 29165; onGestureEnd reads both
        // back.
        GameClock.setTimer(recordStore, 29164, this.startTime);
        recordStore.put(29165, new Variant(this.paidMode));
    }

    @Override
    public final void onEnter() {
        // Only -1 is replaced by the current time, so re-entering or restoring keeps the original
        // start.
        this.startTime = ((this.startTime == -1L) ? GameClock.getCurrentTime() : this.startTime);
        QuestManager.getInstance().triggerEvent(216, this.game.entityId, -1);
        if (this.paidMode) {
            ((BattleScene) this.game).setEnabled(false);
        }
        else {
            ((BoardActor) this.game).lastIndex = 0;
        }
        // Runs first so the arc fields hold current positions for the angles below.
        this.onUpdate();
        if (this.arcAnimator.mirrored) {
            final float abs = Math.abs(this.arcAnimator.posY - this.arcAnimator.scaleY);
            final float abs2 = Math.abs(this.arcAnimator.scaleZ - this.arcAnimator.posX);
            // Angle from the bone to the unit centre; with dx 3 and dy 4 it is asin(0.8), about
            // 53.13 degrees.
            float angle = (float)Math.toDegrees(Math.asin(abs / MathUtil.sqrt(abs2 * abs2 + abs * abs)));
            float base = 0.0f;
            // Bone left of centre uses base 180 and right uses 360; the sign follows the vertical
            // side, so left and not above gives 233.13, bounds 188.13 and 278.13.
            if (this.arcAnimator.posX < this.arcAnimator.scaleZ) {
                base = 180.0f;
                if (this.arcAnimator.posY > this.arcAnimator.rotation) {
                    angle = -angle;
                }
            }
            else {
                base = 360.0f;
                if (this.arcAnimator.posY < this.arcAnimator.rotation) {
                    angle = -angle;
                }
            }
            final AnimatedModel arcAnimator = this.arcAnimator;
            final float elapsed = angle + base;
            arcAnimator.elapsed = elapsed;
            final AnimatedModel arcAnimator2 = this.arcAnimator;
            final float speed = elapsed;
            arcAnimator2.speed = speed - 45.0f;
            final AnimatedModel arcAnimator3 = this.arcAnimator;
            final float phase = this.arcAnimator.elapsed;
            final float spread = 45.0f;
            arcAnimator3.phase = phase + spread;
            arcAnimator3.startTime = GeomUtil.randomInt(20, 50);
            // The first target lies between the lower bound and 10 below the start.
            this.arcAnimator.fadeTime = GeomUtil.randomInt((int)this.arcAnimator.speed, (int)this.arcAnimator.elapsed - 10);
        }
        else {
            // Without mirroring, the angle is 180 or 360 plus or minus 45, chosen by the bone's
            // side and distance; with X 100, centre 200 and bone 130 below, 30 < 50 gives 135.
            final float span = this.arcAnimator.scaleZ - this.arcAnimator.scaleX;
            float angle = 360.0f;
            float distance;
            float tilt;
            if (this.arcAnimator.posX < this.arcAnimator.scaleZ) {
                distance = Math.abs(this.arcAnimator.posX - this.arcAnimator.scaleX);
                if (this.arcAnimator.posY < this.arcAnimator.rotation) {
                    tilt = -45.0f;
                }
                else {
                    tilt = 45.0f;
                }
            }
            else {
                distance = Math.abs(this.arcAnimator.posX - this.arcAnimator.scaleZ);
                if (this.arcAnimator.posY > this.arcAnimator.rotation) {
                    tilt = -45.0f;
                }
                else {
                    tilt = 45.0f;
                }
            }
            if (distance < span / 2.0f) {
                angle = 180.0f;
            }
            final AnimatedModel arcAnimator4 = this.arcAnimator;
            final float elapsed2 = angle + tilt;
            arcAnimator4.elapsed = elapsed2;
        }
        // depth starts at the aimed angle, model 34 is turned to it, and paused enables the swing
        // and drawing.
        this.arcAnimator.depth = this.arcAnimator.elapsed;
        this.arcAnimator.model = ModelCache.getModel(34);
        this.arcAnimator.model.setRotation(0.0f, 0.0f, this.arcAnimator.elapsed);
        this.arcAnimator.paused = true;
        QuestManager.getInstance().dispatchEvent(124, this.game.entityId, 0, 0, 0);
        // Recomputed because quest state may have changed since init.
        this.timeLimit = this.computeTimeLimit();
    }

    @Override
    public final void onGestureEnd(final RecordStore recordStore) {
        this.startTime = GameClock.getTimerRemaining(recordStore, 29164);
        this.paidMode = recordStore.get(29165).getBoolean(false);
        // A restored 0 means the round had ended, so endRound restores the finished state and
        // cursor.
        if (this.startTime == 0L) {
            this.endRound();
        }
    }

    @Override
    public void onExit() {
        this.game.setLayersFlag(false);
        this.game.resetState();
        // Paid mode sends the completion events, spawns, enables accidents and updates
        // achievements; unpaid mode only calls onLeave.
        if (this.paidMode) {
            QuestManager.getInstance().dispatchEvent(128, this.game.entityId, 0, 0, 0);
            if (this.game.computeMask(26) == 0) {
                QuestManager.getInstance().dispatchEvent(142, 0, 0, 0, 0);
                final NoticeManager eventBus = NoticeManager.getInstance();
                final TierEntry eventData = new TierEntry();
                eventData.elementId = this.game.entityId;
                eventData.hits = this.game.computeIncome(false, -1, true);
                eventBus.dispatchTo(1, eventData);
            }
            final GameWorld homeCity = CityManager.getInstance().homeCity;
            SpawnManager.getInstance().spawnForGroup(homeCity, this.game, false);
            TrafficManager.getInstance().spawnForBuilding(this.game);
            ((BattleScene) this.game).setEnabled(true);
            AccidentManager.getInstance().enableAccidentsFor(this.game);
            final AchievementTracker instance = AchievementTracker.getInstance();
            instance.setGroupCounts(this.game.entityId, this.game.computeMask(19));
            final int computeMask = this.game.computeMask(26);
            final int entityId = this.game.entityId;
            instance.setCount(31, 1);
            // Counter 31 is always set; type 1 also sets 29, other types go to updateCountsByType.
            if (computeMask == 1) {
                instance.setCount(29, 1);
            }
            else {
                instance.updateCountsByType(computeMask, entityId);
            }
            // Only for type 0, mask 19 values 0, 1 and 2 set counters 0, 2 and 1.
            switch (this.game.computeMask(19)) {
                case 0: {
                    if (this.game.computeMask(26) == 0) {
                        instance.setCount(0, 1);
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.game.computeMask(26) == 0) {
                        instance.setCount(2, 1);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.game.computeMask(26) == 0) {
                        instance.setCount(1, 1);
                        break;
                    }
                    break;
                }
            }
            // Outside the tutorial the order tick runs; in it the hint plays unless the map screen
            // is running.
            if (!QuestManager.getTutorialMode()) {
                OrderManager.tickBuilding(this.game.computeMask(26), this.game);
            }
            else if (!MapScreen.getInstance().running) {
                HintOverlay.getInstance().play(false);
            }
        }
        else {
            this.game.onLeave();
        }
    }

    @Override
    public final void refresh() {
        // Affordable when the price is not negative and within the resource 4 balance; price 40
        // with balance 100 leaves 60 and ends the round.
        if (this.rewardAmount >= 0 && this.rewardAmount <= Resources2.getResourceAmount(4)) {
            this.finishRequested = true;
            // Taken before startTime becomes 0, since remainingTime depends on it.
            final int secondsLeft = this.remainingTime(this.timeLimit) / 1000;
            this.startTime = 0L;
            Resources2.applyResourceGain(4, -this.rewardAmount);
            UpgradeMenu2.getInstance().onItemChanged(4);
            DialogScreen.getInstance().resume();
            // A zero price finishes the round without stats or analytics.
            if (this.rewardAmount > 0) {
                StatsReporter.trackGroupEvent(245262, this.game, secondsLeft, 0, this.lastReward, -1, 0, -1, 230522, this.rewardAmount, 0, 0);
                TextManager.getText(this.game.computeMask(27));
                AnalyticsTracker.onSessionStart();
            }
            AchievementTracker.getInstance().setCount(30, 1);
        }
        else {
            // A shortfall opens the shop with the missing amount; price 40 with balance 25 asks
            // for 15.
            final int missing = this.rewardAmount - Resources2.getResourceAmount(4);
            IapMenuLayer.getInstance().openShop(missing);
            StatsReporter.trackSectionEvent(230522, 111829);
        }
        // Cleared on both paths, so the next offer sets it again.
        this.lastReward = 0;
    }

    @Override
    public void setOwner(final GameEntity gameEntity) {
        this.game = (Unit)gameEntity;
        if (this.game instanceof BattleScene) {
            // A BattleScene owner always runs in paid mode.
            this.paidMode = true;
        }
        super.setOwner(gameEntity);
        // init runs after the owner is set, since it reads the unit.
        this.init();
    }
}
