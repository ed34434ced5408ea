/*
 * Runs a timed minigame round on the city view. Per-level grids in columns decide when unlock
 * actors and two kinds of path followers appear. select advances the stage timer, moves the
 * followers and resolves collisions each frame, and start closes the round by adjusting the level
 * and filling a results screen. The Lifecycle callbacks count up startPhase, and the call that
 * finds it at 2 runs startLevel. end saves the camera state and enters the round, and start
 * restores that saved state, so end must run before start. On the first run a draggable tutorial
 * boat replaces the timed spawns until retreat ends the tutorial.
 */
package com.solsatra.android.GAND.minigame;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.LayerManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.LevelUnlockActor;
import com.solsatra.android.GAND.actor.PathFollower;
import com.solsatra.android.GAND.actor.SkipPriceActor;
import com.solsatra.android.GAND.board.Contract;
import com.solsatra.android.GAND.board.ContractManager;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.callbacks.Selector;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.TransformedSprite;
import com.solsatra.android.GAND.scene.BaseActionState;
import com.solsatra.android.GAND.scene.FightState;
import com.solsatra.android.GAND.scene.GameWorldScreen;
import com.solsatra.android.GAND.scene.TimedScene;
import com.solsatra.android.GAND.scene.VideoBubbleScreen;
import com.solsatra.android.GAND.ui.state.ControllerKeyState;
import com.solsatra.android.GAND.ui.state.DrawPathAction;
import com.solsatra.android.GAND.ui.state.MoveAction;
import com.solsatra.android.GAND.ui.state.SkipAction;
import com.solsatra.android.GAND.screen.BlinkingBar;
import com.solsatra.android.GAND.screen.BonusScene;
import com.solsatra.android.GAND.screen.BonusTile;
import com.solsatra.android.GAND.screen.ChoiceGroup;
import com.solsatra.android.GAND.screen.DialogPopup;
import com.solsatra.android.GAND.screen.EmptyWidget;
import com.solsatra.android.GAND.screen.FadeScreen;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.HintOverlay;
import com.solsatra.android.GAND.screen.MainMenu;
import com.solsatra.android.GAND.screen.OptionsMenu;
import com.solsatra.android.GAND.screen.AnimatedSprite;
import com.solsatra.android.GAND.screen.TextLabel;
import com.solsatra.android.GAND.screen.UpgradeMenu2;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.shader.Lifecycle;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.secure.SecureInt;

import java.util.ArrayList;

public final class LevelScreen extends BaseScene implements Lifecycle, Drawable, Selector {
    /**
     * One grid per level, indexed by levelCounter from 0 to 10. In each row, cell 0 is a time mark
     * in seconds, cell 1 the unlock-actor count, and cells 2 and 3 the counts of kind 1 and kind 0
     * bricks. The last row is never spawned from; startLevel reads its cells 1 to 3 as the number
     * of rows to mark and the round goal.
     */
    public static BoatControlGrid[] columns;
    /**
     * Three rows read from OdsTables table 3: column 0 is taken as is, and column 1 is converted
     * from seconds to milliseconds.
     */
    public static int[][] stageTable;
    /**
     * World point the tutorial boat is routed to; coming within 40 units of it ends the boat's
     * move, and the arrow sprite points at it.
     */
    public static Point2 goalPoint;
    /**
     * Middle waypoint of the tutorial boat's route, and the base of the arrow's angle and pivot.
     */
    public static Point2 homePoint;
    /**
     * A drag must come within hitRadius of this world point to launch the tutorial boat; setTarget
     * sets it together with hitRadius.
     */
    public static Point2 bonusPoint;
    public static int hitRadius;
    /**
     * Centre distance below which two bricks are treated as a possible collision in select.
     */
    private static final int collisionDist = GameConfig.pauseDelayMs;
    /**
     * Camera scale used outside the tutorial, in onStart, end and retreat.
     */
    private static final float targetZoom = GameConfig.difficultyScale;
    public static int sharedCounter = 0;
    /**
     * Current level. start keeps it between 1 and 10 once it leaves 0, which matches the 11 grids
     * in columns.
     */
    private static SecureInt levelCounter = new SecureInt();
    /**
     * Zeroed by startLevel at each round start.
     */
    public static int[] levelStats = new int[3];
    /**
     * While true, select runs the stage timer and spawns. end sets it false for the first-run
     * tutorial, and onStop sets it back after retreat.
     */
    public boolean waitingForInput;
    /**
     * True until retreat. It selects the tutorial path in end, in the lifecycle callbacks and in
     * queueRemoval, and is saved under key 22137.
     */
    public boolean firstRun;
    /**
     * Round score parts. start reads them to rate the round and then zeroes them.
     */
    public SecureInt pointsEarned;
    public SecureInt bonusEarned;
    /**
     * Goal of the round: the sum of cells 2 and 3 of the level grid's last row. It is the divisor
     * for the HUD bar and for the level rating.
     */
    private SecureInt totalGoal;
    /**
     * Next grid row to spawn; reaching lastColumn means every stage has spawned.
     */
    private int stageIndex;
    /**
     * Quadruples the timer and runs four update passes per frame; any brick collision turns it
     * off.
     */
    private boolean fastMode;
    /**
     * Round time in ms, scaled by fastMode.
     */
    private long elapsedTime;
    /**
     * Mark that elapsedTime must pass before the stage at stageIndex spawns.
     */
    private long nextThreshold;
    /**
     * Followers created by spawnBrick. They are collision-tested and must all be gone for the
     * round to end, and pendingRemove is applied only to this list.
     */
    public ArrayList<PathFollower> activeBricks;
    /**
     * Unlock actors. They are updated and drawn, but they are not collision-tested and the round
     * end does not wait for them.
     */
    public ArrayList<PathFollower> activeBullets;
    /**
     * Followers queued by queueRemoval. select takes them out of activeBricks after its update
     * loops, so no list changes while it is being walked.
     */
    public ArrayList<PathFollower> pendingRemove;
    /**
     * Camera scale, zoom angle, yaw and pan, saved by end and put back by start.
     */
    private float savedZoom;
    private float savedTiltA;
    private float savedTiltB;
    private float savedX;
    private float savedY;
    /**
     * Arrow rotation in degrees, computed once together with the sprite.
     */
    private float arrowAngle;
    /**
     * Bricks spawned this round, shown against totalGoal on the HUD.
     */
    private int spawnedCount;
    /**
     * Counts lifecycle callbacks. The call that finds it at 2 runs startLevel, which resets it to
     * 0.
     */
    private int startPhase;
    /**
     * Index of the level grid's last row: the summary row, which is never spawned.
     */
    private int lastColumn;
    /**
     * Built once in end and drawn on render layer 110.
     */
    private TransformedSprite arrowSprite;
    /**
     * Tutorial boat, present from end on a first run until retreat.
     */
    private BoatSprite targetState;
    /**
     * Set by retreat and consumed by the next onStop, which then turns the timed spawns back on.
     */
    private boolean aborted;

    /**
     * Builds the 11 level grids and the stage table. Because columns and stageTable are static,
     * each new instance replaces them for all code that reads them.
     */
    public LevelScreen() {
        this.waitingForInput = true;
        this.firstRun = true;
        this.pointsEarned = new SecureInt();
        this.bonusEarned = new SecureInt();
        this.totalGoal = new SecureInt();
        this.activeBricks = new ArrayList<>();
        this.activeBullets = new ArrayList<>();
        this.pendingRemove = new ArrayList<>();
        this.aborted = false;
        columns = new BoatControlGrid[11];

        for (int i = 0; i < 11; ++i) {
            columns[i] = new BoatControlGrid(this, i);
        }

        stageTable = new int[3][2];

        for (int i = 0; i < 3; ++i) {
            stageTable[i][0] = OdsTables.getIntValue(3, 2, i);
            stageTable[i][1] = GeomUtil.secondsToMillis(OdsTables.getIntValue(3, 3, i));
        }
    }

    public static void setTarget(Point2 point, int radius) {
        bonusPoint = point;
        hitRadius = radius;
    }

    public static void setGoalPoint(Point2 point) {
        goalPoint = point;
    }

    public static void setHomePoint(Point2 point) {
        homePoint = point;
    }

    /**
     * Creates a follower of the given kind, registers it with this screen and counts it toward the
     * HUD total; unlock actors are not counted here.
     */
    private void spawnBrick(int kind) {
        PathFollower brick = new PathFollower(kind, this);
        brick.setLevel(this);
        this.activeBricks.add(brick);
        ++this.spawnedCount;
    }

    public static void setLevel(int level) {
        levelCounter.setValue(level);
    }

    /**
     * Walking backwards, removes each follower's overlay widget from the home city, then empties
     * the list.
     */
    private static void releaseAll(ArrayList<PathFollower> list) {
        GameWorld city = CityManager.getInstance().homeCity;

        for (int i = list.size() - 1; i >= 0; --i) {
            city.removeWidgetEverywhere(list.get(i).overlay);
        }

        list.clear();
    }

    /**
     * Prepares a fresh round for the current level. It resets sound, menus, scores and counters,
     * reads the goal from the grid's summary row, randomly marks which stage rows spawn an unlock
     * actor, and arms the first stage time.
     */
    private void startLevel() {
        this.started = true;
        CityManager.getInstance().currentCity.setScreen(new GameWorldScreen());
        HintOverlay.getInstance().resume();
        SoundManager.fadeOutAll();
        SoundManager.setSuspended(false);
        SoundManager.applyChannelVolume(48);
        SoundManager.playSound(88, GLLib.getScreenWidth() >> 1);
        OptionsMenu.getInstance().onBack();
        UpgradeMenu2.getInstance().resume();
        MainMenu.getInstance().resume();
        this.startPhase = 0;
        this.setPointsEarned(0);
        this.setBonusEarned(0);
        this.spawnedCount = 0;
        this.stageIndex = 0;

        for (int i = 0; i < 3; ++i) {
            levelStats[i] = 0;
        }

        this.setFastMode(false);
        OptionsMenu.getInstance().getChildAsText(8).setText("0");
        // HUD controls stay disabled during the first run.
        MainMenu.getInstance().getChildAsButton(2).setActive(!this.firstRun);
        OptionsMenu options = OptionsMenu.getInstance();
        options.getChildAsButton(2).setActive(!this.firstRun);
        options.getChildAsButton(12).setActive(!this.firstRun);
        options.getChildAsSprite(10).setActive(!this.firstRun);
        options.getChildAsSprite(1).setActive(!this.firstRun);
        options.getChildAsButton(11).setActive(!this.firstRun);
        CityManager.getInstance().cityView.addListener(this);
        this.elapsedTime = 0L;
        // Rows 0 to lastColumn - 1 are stages; the last row holds the summary.
        this.lastColumn = columns[levelCounter.getValue()].grid.length - 1;
        BoatControlGrid grid = columns[levelCounter.getValue()];
        int[] lastRow = grid.grid[grid.grid.length - 1];
        // Example: a summary row whose cells 1 to 3 are 2, 12 and 8 gives totalGoal 20 and marks 2
        // stage rows.
        int base = lastRow[2];
        int total = lastRow[3] + base;
        this.totalGoal.setValue(total);

        int idx;
        // Clears the unlock flag of every stage row except row 0, whose cell 1 keeps its table
        // value.
        for (idx = 1; idx < this.lastColumn; ++idx) {
            columns[levelCounter.getValue()].setCell(idx, 1, 0);
        }

        int markedCount = columns[levelCounter.getValue()].getCell(this.lastColumn, 1);

        // Mark randomly chosen, distinct columns
        for (idx = 0; idx < markedCount; ++idx) {
            // Draws again until an unmarked row turns up, so each mark lands on a different row.
            // The count must not exceed the rows randomIntInRange can return, or the loop keeps
            // drawing.
            int column = MathUtil.randomIntInRange(1, this.lastColumn - 2);

            while (columns[levelCounter.getValue()].getCell(column, 1) == 1) {
                column = MathUtil.randomIntInRange(1, this.lastColumn - 2);
            }

            columns[levelCounter.getValue()].setCell(column, 1, 1);
        }

        // Time marks are absolute. Stage n spawns once elapsedTime passes row n's seconds, not
        // that many seconds after stage n - 1.
        this.nextThreshold = GeomUtil.secondsToMillis(columns[levelCounter.getValue()].getCell(this.stageIndex, 0));
    }

    /**
     * Drops back to level 0 and restarts the phase count; the first-run counting calls it when
     * startPhase reaches 2.
     */
    private void resetLevel() {
        CityManager.getInstance().cityView.addListener(this);
        levelCounter.setValue(0);
        this.startPhase = 0;
    }

    public static void playSound() {
        SoundManager.playSound(6, GLLib.getScreenWidth() >> 1);
    }

    public static int getLevel() {
        return levelCounter.getValue();
    }

    /**
     * Per-frame update: stage spawning, tutorial boat input, follower updates and collisions, the
     * round end check and the HUD refresh. All of it is skipped once finished or before the round
     * has started.
     */
    @Override
    public final void select(int delta) {
        if (!this.finished && this.isStarted()) {
            if (this.waitingForInput && this.isActive()) {
                // delta << 2 runs the clock four times as fast in fast mode; for example, 16 ms
                // counts as 64.
                this.elapsedTime += this.fastMode ? (long) (delta << 2) : (long) delta;

                // At most one stage spawns per call, so several passed marks are caught up over
                // the following frames.
                if (this.elapsedTime > this.nextThreshold && this.stageIndex < this.lastColumn) {
                    // Cell 1 holds the 0/1 flag that startLevel set (row 0 keeps its table value),
                    // so each marked row adds one unlock actor.
                    int unlockCount = columns[levelCounter.getValue()].getCell(this.stageIndex, 1);

                    for (int i = 0; i < unlockCount; ++i) {
                        LevelUnlockActor actor = new LevelUnlockActor(this);
                        this.activeBullets.add(actor);
                        actor.setLevel(this);
                    }

                    int kindOneCount = columns[levelCounter.getValue()].getCell(this.stageIndex, 2);

                    for (int i = 0; i < kindOneCount; ++i) {
                        this.spawnBrick(1);
                    }

                    int kindZeroCount = columns[levelCounter.getValue()].getCell(this.stageIndex, 3);

                    for (int i = 0; i < kindZeroCount; ++i) {
                        this.spawnBrick(0);
                    }

                    ++this.stageIndex;

                    // No threshold is read for lastColumn, since the summary row is never spawned.
                    if (this.stageIndex != this.lastColumn) {
                        this.nextThreshold = GeomUtil.secondsToMillis(columns[levelCounter.getValue()].getCell(this.stageIndex, 0));
                    }
                }
            }

            // Tutorial boat: a press on it starts a drag, dragging within hitRadius of bonusPoint
            // launches it, and releasing anywhere else cancels the drag.
            if (this.targetState != null) {
                BoatSprite target = this.targetState;
                target.boat.select(delta);
                // Pointer 1 counts only while the auxiliary pointer is active; && binds tighter
                // than ||.
                if (PointerInput.isPointerPressed(0) || PointerInput.isAuxPointerActive() && PointerInput.isPointerPressed(1)) {
                    int pressX = InputManager.getPrevPressX();
                    int pressY = InputManager.getPrevPressY();

                    if (!target.active && target.boat.isTouched(pressX, pressY)) {
                        SoundManager.playSound(11, GLLib.getScreenWidth() >> 1);
                        target.visible = true;
                    }
                }

                if (PointerInput.isPointerDragged(0) || PointerInput.isAuxPointerActive() && PointerInput.isPointerDragged(1)) {
                    int dragX = InputManager.getLastX();
                    int dragY = InputManager.getLastY();

                    if (target.visible) {
                        float[] worldPos = CityManager.getInstance().cityView.unproject(dragX, dragY);
                        // The screen point is unprojected to world coordinates so it can be
                        // compared with bonusPoint. For example, with hitRadius 50, a point 49
                        // units away is a hit.
                        boolean reached = GeomUtil.distanceBetween(bonusPoint.x, bonusPoint.y, worldPos[0], worldPos[1]) < hitRadius;

                        if (reached) {
                            SoundManager.playSound(10, GLLib.getScreenWidth() >> 1);
                            target.active = true;
                            target.visible = false;
                        }
                    }
                }

                // A release without a hit clears visible, so the next press must start over on the
                // boat.
                if (PointerInput.isPointerReleased(PointerInput.activePointer) && !target.active) {
                    target.visible = false;
                }

                // Routes the boat from where it is, through homePoint, to goalPoint with the fast
                // trail and tempo 300, then hands it to DrawPathAction and releases the target.
                if (target.active && target.sprite != null) {
                    target.boat.addWaypoint(target.boat.getX(), target.boat.getY());
                    target.boat.addWaypoint(homePoint.x, homePoint.y);
                    target.boat.addWaypoint(goalPoint.x, goalPoint.y);
                    target.boat.isFastTrail = true;
                    target.boat.setTempo(300);
                    target.boat.setVelocityTo(target.boat.getX(), target.boat.getY(), goalPoint.x, goalPoint.y);
                    target.boat.changeState(new DrawPathAction(target.boat));
                    target.release();
                }

                // A moving boat within 40 units of goalPoint switches to ControllerKeyState, so
                // this test stops firing while the boat's state is not MoveAction.
                if (GeomUtil.distanceBetween(target.boat.getX(), target.boat.getY(), goalPoint.x, goalPoint.y) < 40.0F &&
                        target.boat.getCurrentState() instanceof MoveAction) {
                    target.boat.changeState(new ControllerKeyState(target.boat));
                    SoundManager.playSound(6, GLLib.getScreenWidth() >> 1);
                }
            }

            // Fast mode runs four full update passes with the same delta, so movement, removals
            // and collisions all go four times as fast.
            for (int pass = 0; pass < (this.fastMode ? 4 : 1); ++pass) {
                // Sizes are read before each loop, so followers added during an update wait for
                // the next pass.
                int count = this.activeBricks.size();

                for (int i = 0; i < count; ++i) {
                    this.activeBricks.get(i).select(delta);
                }

                count = this.activeBullets.size();

                for (int i = 0; i < count; ++i) {
                    this.activeBullets.get(i).select(delta);
                }

                // Removals are applied only after both lists have been updated; releaseAll then
                // removes their overlays and empties the queue.
                count = this.pendingRemove.size();
                if (count > 0) {
                    for (int i = 0; i < count; ++i) {
                        PathFollower removed = this.pendingRemove.get(i);
                        this.activeBricks.remove(removed);
                    }

                    releaseAll(this.pendingRemove);
                }

                // Each unordered pair is tested once, and bricks in SkipAction are ignored.
                int brickCount = this.activeBricks.size();

                for (int i = 0; i < brickCount; ++i) {
                    for (int k = i + 1; k < brickCount; ++k) {
                        PathFollower first = this.activeBricks.get(i);
                        PathFollower second = this.activeBricks.get(k);
                        float distance = GeomUtil.distanceBetween(first.getX(), first.getY(), second.getX(), second.getY());
                        if (distance < collisionDist && !(first.getCurrentState() instanceof SkipAction) && !(second.getCurrentState() instanceof SkipAction)) {
                            // Near pairs are activated even without overlap; only a true edge
                            // crossing starts the cooldown.
                            first.activate(true);
                            second.activate(true);

                            if (this.fastMode) {
                                this.setFastMode(false);
                            }

                            // Each bounds array holds four corners of three floats each; the first
                            // two floats of each corner are used as x and y.
                            float[] boundsA = first.bounds;
                            float[] boundsB = second.bounds;
                            boolean overlapping = false;

                            // Test each edge of one bounding quad against each edge of the other
                            edges:
                            for (int edgeA = 0; edgeA < 12; edgeA += 3) {
                                for (int edgeB = 0; edgeB < 12; edgeB += 3) {
                                    if (GeomUtil.segmentsIntersect(boundsA[edgeA % 12], boundsA[(edgeA + 1) % 12], boundsA[(edgeA + 3) % 12], boundsA[(edgeA + 4) % 12], boundsB[edgeB % 12], boundsB[(edgeB + 1) % 12], boundsB[(edgeB + 3) % 12], boundsB[(edgeB + 4) % 12])) {
                                        overlapping = true;
                                        break edges;
                                    }
                                }
                            }

                            if (overlapping) {
                                first.startCooldown();
                                second.startCooldown();
                            }
                        }
                    }
                }
            }

            // The round ends once every stage has spawned and every brick has been removed; unlock
            // actors are not waited for. start then wraps up the round.
            if (this.stageIndex == this.lastColumn && this.activeBricks.size() == 0) {
                this.start();
            }

            if (this.arrowSprite != null) {
                this.arrowSprite.select(delta);
            }

            // HUD: a count text, and a bar showing the share still to spawn; for example, a goal
            // of 20 with 5 spawned fills 0.75. A goal of 0 gives a float NaN or infinity.
            int goal = this.totalGoal.getValue();
            GroupNode hud = OptionsMenu.getInstance();
            TextLabel counter = hud.getChildAsText(7);
            TextManager.formatAndSend(this.spawnedCount, goal, counter);
            hud.getChildAsBar(5).setFillRatio((float) (goal - this.spawnedCount) / (float) goal);
        }
    }

    /**
     * During the tutorial (first run with timed spawns off), any removal ends the tutorial through
     * retreat instead of being queued. Otherwise the follower leaves activeBricks at select's next
     * removal step.
     */
    public final void queueRemoval(PathFollower follower) {
        if (this.firstRun && !this.waitingForInput) {
            this.retreat();
        } else {
            this.pendingRemove.add(follower);
        }
    }

    /**
     * Reads back the three keys that writeState stores, so the key numbers must match on both
     * sides. The third stored flag comes from isActive() and is passed to
     * StatsReporter.setDebugMode.
     */
    @Override
    public final void readState(RecordStore store) {
        super.readState(store);
        int level = store.get(Integer.valueOf(22136)).getInt(0);
        levelCounter.setValue(level);
        this.firstRun = store.get(Integer.valueOf(22137)).getBoolean(false);
        StatsReporter.setDebugMode(store.get(Integer.valueOf(22138)).getBoolean(false));
    }

    /**
     * Buttons 11 and 12 are set opposite to each other, so only one of the two is active.
     */
    public final void setFastMode(boolean enabled) {
        this.fastMode = enabled;
        OptionsMenu options = OptionsMenu.getInstance();
        options.getChildAsButton(11).setActive(enabled);
        options.getChildAsButton(12).setActive(!enabled);
    }

    /**
     * Opens dialog 10246 with this screen after the base class marks the round finished.
     */
    @Override
    public final void markFinished() {
        super.markFinished();
        DialogPopup.getInstance().showWith(10246, this);
    }

    public void setPointsEarned(int points) {
        this.pointsEarned.setValue(points);
    }

    public void setBonusEarned(int bonus) {
        this.bonusEarned.setValue(bonus);
    }

    @Override
    public final RecordStore writeState() {
        RecordStore store = super.writeState();
        store.put(22136, new Variant(levelCounter.getValue()));
        store.put(22137, new Variant(this.firstRun));
        store.put(22138, new Variant(this.isActive()));
        return store;
    }

    /**
     * Queues drawing of each follower's current state. The arrow goes on render layer 110 while
     * the tutorial boat exists or the current screen has a camera.
     */
    @Override
    public final void draw() {
        int count = this.activeBricks.size();

        int i;
        for (i = 0; i < count; ++i) {
            this.activeBricks.get(i).getCurrentState().draw();
        }

        count = this.activeBullets.size();

        for (i = 0; i < count; ++i) {
            this.activeBullets.get(i).getCurrentState().draw();
        }

        GameWorld city = CityManager.getInstance().currentCity;
        if (this.targetState != null || city.currentScreen.getCamera() != null) {
            RenderLayers.addDrawable(this.arrowSprite, 110);
        }
    }

    /**
     * Lifecycle step that also sets the camera scale: 0.9 during the tutorial, and targetZoom
     * outside the first run. In the first run with timed spawns on, the count is bumped twice per
     * call. If the first bump reaches 2, resetLevel runs; for example, phase 1 goes to 2,
     * resetLevel sets 0, and the trailing branch leaves 1.
     */
    @Override
    public final void onStart() {
        if (this.firstRun) {
            if (!this.waitingForInput) {
                CityManager.getInstance().cityView.setScale(0.9F);
            } else {
                ++this.startPhase;
                if (this.startPhase == 2) {
                    this.resetLevel();
                }
            }
        } else {
            CityManager.getInstance().cityView.setScale(targetZoom);
        }

        // Shared by all four callbacks: each call that does not find 2 adds one. Starting from 0,
        // the third plain call runs startLevel, which sets the count back to 0.
        if (this.startPhase == 2) {
            this.startLevel();
        } else {
            ++this.startPhase;
        }
    }

    /**
     * Right after retreat, it only consumes aborted, turns timed spawns back on and re-registers
     * the listener, without counting a phase. Otherwise it pans the camera to spawn point 5 during
     * the tutorial or to spawn point 0 elsewhere, then counts like onStart.
     */
    @Override
    public final void onStop() {
        if (this.aborted) {
            this.waitingForInput = true;
            this.aborted = false;
            CityManager.getInstance().cityView.addListener(this);
        } else {
            Point2 startPoint = CityManager.getInstance().currentCity.getSpawnPoint(0);
            Point2 tutorialPoint = CityManager.getInstance().currentCity.getSpawnPoint(5);

            if (this.firstRun) {
                if (!this.waitingForInput) {
                    CityManager.getInstance().cityView.setPan(tutorialPoint.x, tutorialPoint.y);
                } else {
                    ++this.startPhase;
                    CityManager.getInstance().cityView.setPan(startPoint.x, startPoint.y);

                    if (this.startPhase == 2) {
                        this.resetLevel();
                    }
                }
            } else {
                CityManager.getInstance().cityView.setPan(startPoint.x, startPoint.y);
            }

            if (this.startPhase == 2) {
                this.startLevel();
            } else {
                ++this.startPhase;
            }
        }
    }

    /**
     * Counts a phase with the same first-run double step as onStart, without touching the camera.
     */
    @Override
    public final void onPause() {
        if (this.firstRun && this.waitingForInput) {
            ++this.startPhase;
            if (this.startPhase == 2) {
                this.resetLevel();
            }
        }

        if (this.startPhase == 2) {
            this.startLevel();
        } else {
            ++this.startPhase;
        }
    }

    /**
     * Only counts a phase.
     */
    @Override
    public final void onResume() {
        if (this.startPhase == 2) {
            this.startLevel();
        } else {
            ++this.startPhase;
        }
    }

    /**
     * Clears every follower list and the scores, marks a result as pending, then calls start to
     * close the round at once. With the scores zeroed, start sees a ratio of 0, so a level above 1
     * drops by one and the FadeScreen summary is shown. In the first run the tutorial boat is
     * released too.
     */
    @Override
    public final void onBegin() {
        this.finished = false;
        this.setPointsEarned(0);
        this.setBonusEarned(0);
        releaseAll(this.activeBricks);
        releaseAll(this.activeBullets);
        releaseAll(this.pendingRemove);
        StatsReporter.markResultPending(true);
        this.start();
        if (this.firstRun) {
            this.targetState.release();
        }
    }

    @Override
    public final void onEnd() {
        // Clears finished and plays sound 75.
        this.finished = false;
        SoundManager.playSound(75, GLLib.getScreenWidth() >> 1);
    }

    /**
     * Closes a round. It restores the camera saved by end, switches the screen and the player
     * state, and rates the round to move the level up or down. It then shows either the BonusScene
     * rewards or the FadeScreen summary, zeroes the scores, and frees the orientation to sensor
     * landscape.
     */
    @Override
    public final void start() {
        GameWorld world = CityManager.getInstance().currentCity;
        world.activeWidgets.clear();
        CameraController camera = CityManager.getInstance().cityView;
        if (GameConfig.waterEnabled) {
            CityManager.getInstance().cityView.setFov(DeviceProfile.fieldOfView);
        }

        camera.setPan(this.savedX, this.savedY);
        camera.setScale(this.savedZoom);
        camera.setZoom(this.savedTiltA);
        camera.setYaw(this.savedTiltB);
        CameraController.setLocked(false);
        UpgradeMenu2.getInstance().transition(true, false);
        OptionsMenu.getInstance().onFocusLost();
        world.setScreen(new VideoBubbleScreen());
        super.start();
        SkipPriceActor player = world.playerCharacter;
        player.changeState(new FightState(player));
        // previousLevel keeps the level from before the rating, for the star display and the
        // reward table.
        int previousLevel = levelCounter.getValue();
        int points = this.pointsEarned.getValue();
        int bonus = this.bonusEarned.getValue();
        float ratio = (float) points / (float) this.totalGoal.getValue();
        int level = levelCounter.getValue();
        // Raise the level on a good round, lower it on a poor one
        if (ratio > 0.9 && level < 10 || level == 0) {
            ++level;
            levelCounter.setValue(level);
        } else if (ratio < 0.7 && level > 1) {
            --level;
            levelCounter.setValue(level);
        }

        SaveManager.markDirty(60);
        SoundManager.setChannelVolume(48, 500);
        SoundManager.setChannelVolume(88, 500);
        SoundManager.setSuspended(true);
        SoundManager.playSound(90, GLLib.getScreenWidth() >> 1);
        // Any earned points or bonus lead to the reward screen; otherwise the plain summary is
        // shown.
        if (bonus + points > 0) {
            BonusScene.getInstance().onBack();
            BonusScene results = BonusScene.getInstance();
            int goal = this.totalGoal.getValue();
            int newLevel = levelCounter.getValue();
            // Resets the results screen's state so nothing carries over from an earlier round.
            results.extraCount = 0;
            results.pairCount = 0;
            results.thresholdIndex = 0;
            results.matchCount = 0;
            results.progress = 0.0F;
            results.revealCursor = 0;
            results.waitCounter = 0;
            results.timer = 0;
            results.hintShown = false;
            results.level = 0;
            results.state = 0;
            BonusScene.revealIndex = 0;
            results.score = points + bonus;
            results.progressTarget = (float) points / (float) goal;

            // Children from 6 onward stand for levels; one per old level gets animation 143.
            for (int i = 0; i < previousLevel; ++i) {
                AnimatedSprite star = results.getChildAsSprite(i + 6);
                star.setAnimId(143);
            }

            // A falling level fades out the old level's slot from full alpha. A rising level fades
            // in the new level's slot from 0. -1 means there is no change to animate.
            if (previousLevel > newLevel) {
                results.recoilAnimIndex = previousLevel + 5;
                results.recoilFadeIn = false;
                results.recoilAlpha = 255;
            } else if (previousLevel < newLevel) {
                results.recoilAnimIndex = newLevel + 5;
                results.recoilFadeIn = true;
                results.recoilAlpha = 0;
            } else {
                results.recoilAnimIndex = -1;
            }

            // Bonus points show the extra row and its +1 choice group, and shift bar 16 and sprite
            // 17 left by 60 scaled units to make room.
            if (bonus != 0) {
                results.pairCount = bonus;
                AnimatedSprite anchor = results.getChildAsSprite(19);
                results.getChildAsSprite(20).setActive(true);
                anchor.setActive(true);
                ChoiceGroup choice = (ChoiceGroup) ChoiceGroup.getInstance().setHighlighted(true);
                choice.getChildAsText(2).setText("+1");
                choice.getChildAsText(3).setLocalizedText(1);
                choice.getChildAsSprite(0).setActive(false);
                choice.setActive(false);
                results.getLayout(21).addChild(choice, anchor.getX() + anchor.data[19], anchor.getY());
                BlinkingBar bar = results.getChildAsBar(16);
                bar.setOffsetX(bar.getX() - (int) (GameConfig.scaleFactor * 60.0F));
                AnimatedSprite shifted = results.getChildAsSprite(17);
                shifted.setOffsetX(shifted.getX() - (int) (GameConfig.scaleFactor * 60.0F));
            }

            // 2.0 stays for any tier that the table leaves out.
            results.thresholds[0] = 2.0F;
            results.thresholds[1] = 2.0F;
            results.thresholds[2] = 2.0F;
            // Reward tiers come from table previousLevel + 6: targets in columns 4, 6 and 8,
            // rewards in 5, 7 and 9. A zero target ends the chain, and a tier's reward counts only
            // if points reach its target. For example, targets 10 and 15 with rewards 1 and 2, and
            // 12 points, give extraCount 1.
            int firstTarget = OdsTables.getIntValue(previousLevel + 6, 4, 0);
            if (firstTarget != 0) {
                int firstReward = OdsTables.getIntValue(previousLevel + 6, 5, 0);

                if (points >= firstTarget) {
                    results.extraCount += firstReward;
                }

                results.thresholds[0] = results.addChoiceRow(firstReward, firstTarget, goal);
                int secondTarget = OdsTables.getIntValue(previousLevel + 6, 6, 0);
                if (secondTarget != 0) {
                    int secondReward = OdsTables.getIntValue(previousLevel + 6, 7, 0);

                    if (points >= secondTarget) {
                        results.extraCount += secondReward;
                    }

                    results.thresholds[1] = results.addChoiceRow(secondReward, secondTarget, goal);
                    int thirdTarget = OdsTables.getIntValue(previousLevel + 6, 8, 0);
                    if (thirdTarget != 0) {
                        int thirdReward = OdsTables.getIntValue(previousLevel + 6, 9, 0);

                        if (points >= thirdTarget) {
                            results.extraCount += thirdReward;
                        }

                        results.thresholds[2] = results.addChoiceRow(thirdReward, thirdTarget, goal);
                    }
                }
            }

            // Clears earlier tiles and rolls before new ones are added.
            results.tilePanel.clearChildren();
            results.pool.clear();
            // Nothing to hand out: shows text 29, hides text 1, and sets text 4 to string index
            // 8204.
            if (results.extraCount + results.pairCount == 0) {
                results.getChildAsText(29).setActive(true);
                results.getChildAsText(1).setActive(false);
                results.getChildAsText(4).setIndexText(8204);
            } else {
                // One tile per reward, placed on slots 22 onward for tier rewards and 25 onward
                // for bonus points. Each slot moves left by half the extra screen width; for
                // example, a 1280 screen against a 960 design width moves it 160. Each tile's roll
                // is added to results.level and kept in pool.
                for (int i = 0; i < results.extraCount; ++i) {
                    BonusTile tile = (BonusTile) BonusTile.getInstance().setHighlighted(true);
                    tile.reset();
                    EmptyWidget slot = results.getChildAsEmpty(i + 22);
                    slot.setOffsetX(slot.getX() - (GLLib.getScreenWidth() - GameConfig.designWidth >> 1));
                    tile.target = slot;
                    results.tilePanel.addChild(tile, slot.getX(), slot.getY());
                    int skipLimit = SkipPriceActor.rollSkipLimit();
                    results.level += skipLimit;
                    results.pool.add(Integer.valueOf(skipLimit));
                }

                for (int i = 0; i < results.pairCount; ++i) {
                    BonusTile tile = (BonusTile) BonusTile.getInstance().setHighlighted(true);
                    tile.reset();
                    EmptyWidget slot = results.getChildAsEmpty(i + 25);
                    slot.setOffsetX(slot.getX() - (GLLib.getScreenWidth() - GameConfig.designWidth >> 1));
                    tile.target = slot;
                    results.tilePanel.addChild(tile, slot.getX(), slot.getY());
                    int skipLimit = SkipPriceActor.rollSkipLimit();
                    results.level += skipLimit;
                    results.pool.add(Integer.valueOf(skipLimit));
                }
            }

            GameWorld city = CityManager.getInstance().currentCity;
            // The summed rolls in results.level are taken as minutes; a total of 3 gives
            // secondsToMillis(180).
            int deduction = GeomUtil.secondsToMillis(results.level * 60);

            // Shorten running timers of every building by the won amount
            for (int i = city.buildings.size() - 1; i >= 0; --i) {
                GameEntity building = city.buildings.get(i);
                BaseActionState state = building.getCurrentState();
                // Moving startTime back makes the timed state look that much older.
                if (state instanceof TimedScene) {
                    ((TimedScene) state).startTime -= (long) deduction;
                }

                ContractManager contracts = building.contractManager;
                int length = contracts.activeContracts.length;
                // Compact managers shorten every filled slot. Otherwise only the first contract
                // gets the deduction, clamped against its remaining time, and that same amount is
                // taken off the elapsed time of each contract up to the first empty slot.
                if (contracts.compact) {
                    for (int k = 0; k < length; ++k) {
                        if (contracts.activeContracts[k] != null) {
                            contracts.activeContracts[k].applyDeduction(deduction);
                        }
                    }
                } else if (contracts.activeContracts.length > 0 && contracts.activeContracts[0] != null) {
                    Contract current = contracts.activeContracts[0];
                    int applied = GeomUtil.clampInt(deduction, deduction, current.durationMs - current.getElapsedTime());
                    contracts.activeContracts[0].applyDeduction(applied);

                    for (int k = 0; k < length && contracts.activeContracts[k] != null; ++k) {
                        contracts.activeContracts[k].reduceElapsed(applied);
                    }
                }

                // Battle buildings also shorten a running controller cooldown; a cooldown with
                // nothing remaining is left alone.
                if (building instanceof BattleScene) {
                    BattleScene battle = (BattleScene) building;
                    if (battle.hasController() && battle.controller.getRemainingCooldown() > 0L) {
                        battle.controller.cooldownEnd -= (long) deduction;
                    }
                }
            }

            // Reports the summed rolls, then plays a sound and sends quest event 153 with points
            // plus bonus.
            StatsReporter.trackListEventWithCount(232447, 232460, 232449, GeomUtil.getEmptyTargets(), GeomUtil.getEmptyTargets(), results.level);
            SoundManager.playSound(79, GLLib.getScreenWidth() >> 1);
            QuestManager.getInstance().dispatchEvent(153, this.pointsEarned.getValue() + this.bonusEarned.getValue(), 0, 0, 0);
        } else {
            // Summary for a round with nothing earned: stars from child 2 on, and a fade slot at
            // level + 1, following the same rules as the reward branch. The player's skip model is
            // also unpaused.
            FadeScreen.getInstance().onBack();
            FadeScreen summary = FadeScreen.getInstance();
            int newLevel = levelCounter.getValue();

            for (int i = 0; i < previousLevel; ++i) {
                AnimatedSprite star = summary.getChildAsSprite(i + 2);
                star.setAnimId(143);
            }

            if (previousLevel > newLevel) {
                summary.fadeSlot = previousLevel + 1;
                summary.fadingIn = false;
                summary.fadeAlpha = 255;
            } else if (previousLevel < newLevel) {
                summary.fadeSlot = newLevel + 1;
                summary.fadingIn = true;
                summary.fadeAlpha = 0;
            } else {
                summary.fadeSlot = -1;
            }

            player.skipModel.paused = false;
        }

        // Scores are zeroed here, so a second start call without new points takes the summary
        // branch.
        this.setPointsEarned(0);
        this.setBonusEarned(0);
        LayerManager.releaseSprites();
        GLLib.setOrientation("SCREEN_ORIENTATION_SENSOR_LANDSCAPE");
    }

    /**
     * Enters the round. It fixes landscape orientation, locks the camera, makes this screen its
     * listener and saves its state for start, and builds the arrow once. It then tweens the camera
     * to the tutorial spawn or the normal one and shows the HUD.
     */
    @Override
    public final void end() {
        GLLib.setOrientation("SCREEN_ORIENTATION_LANDSCAPE");
        InputManager.requeueAll();
        super.end();
        CameraController camera = CityManager.getInstance().cityView;
        CameraController.setLocked(true);
        if (GameConfig.waterEnabled) {
            CityManager.getInstance().cityView.setFov(20.0F);
        }

        camera.listener = this;
        // Saved before any tween, so start puts the camera back where the player had it.
        this.savedZoom = camera.getScale();
        this.savedTiltA = camera.zoomAngle;
        this.savedTiltB = camera.yaw;
        this.savedX = camera.panX;
        this.savedY = camera.panY;
        if (this.arrowSprite == null) {
            this.arrowSprite = new TransformedSprite();
            this.arrowSprite.setData(SpriteLoader.getSprite(8));
            this.arrowSprite.play(1, -1);
            this.arrowSprite.setScale(2.0F);
            // Converts the home-to-goal angle to degrees using MathUtil.piApprox, then negates it.
            this.arrowAngle = -GeomUtil.angleBetween(homePoint.x, homePoint.y, goalPoint.x, goalPoint.y) * 180.0F / MathUtil.piApprox;
            this.arrowSprite.rotation = this.arrowAngle;
            this.arrowSprite.setPivot(homePoint.x + 150.0F, homePoint.y - 200.0F, 0.0F);
            this.arrowSprite.setTint(0, 255, 0);
        }

        // First run: the tutorial boat starts at spawn point 5, and timed spawns stay off until
        // retreat and then onStop turn them back on.
        if (this.firstRun) {
            LayerManager.getInstance().hideLayer(5, false);
            Point2 spawn = CityManager.getInstance().currentCity.getSpawnPoint(5);
            BoatSprite.startPosition = spawn;
            camera.tweenScale(camera.getScale(), 0.9F, 500, 0);
            camera.tweenZoom(camera.zoomAngle, 33.0F, 500, 0);
            camera.tweenYaw(camera.yaw, 90.0F, 500, 0);
            camera.panTo(spawn.x, spawn.y, 500, -1, 0);
            this.targetState = new BoatSprite(this);
            this.targetState.boat.setLevel(this);
            this.waitingForInput = false;
        } else {
            Point2 spawn = CityManager.getInstance().currentCity.getSpawnPoint(0);
            camera.tweenScale(camera.getScale(), targetZoom, 500, 0);
            camera.tweenZoom(camera.zoomAngle, 33.0F, 500, 0);
            camera.tweenYaw(camera.yaw, 90.0F, 500, 0);
            camera.panTo(spawn.x, spawn.y, 500, -1, 0);
        }

        OptionsMenu options = OptionsMenu.getInstance();
        options.getChildAsButton(2).setActive(!this.firstRun);
        options.getChildAsButton(12).setActive(!this.firstRun);
        options.getChildAsSprite(10).setActive(!this.firstRun);
        options.getChildAsSprite(1).setActive(!this.firstRun);
        options.getChildAsButton(11).setActive(!this.firstRun);
        options.getChildAsText(7).setActive(true);
        options.getChildAsText(8).setActive(true);
        options.getChildAsSprite(6).setActive(true);
        options.getChildAsSprite(4).setActive(true);
        options.getChildAsBar(5).setActive(true);
        // Text 9 is shown only during the first run.
        options.getChildAsText(9).setActive(this.firstRun);
    }

    /**
     * Ends the tutorial. The first call removes the boat, enables the HUD controls, and tweens the
     * camera back to spawn point 0 over 800 ms. Every call clears firstRun, hides text 9, and
     * marks quest 31 repeatable and the contract alert as shown.
     */
    public void retreat() {
        if (!this.aborted) {
            this.aborted = true;
            BoatSprite target = this.targetState;
            CityManager.getInstance().currentCity.removeEntity(target.boat);
            OptionsMenu.getInstance().getChildAsButton(2).setActive(true);
            OptionsMenu.getInstance().getChildAsButton(12).setActive(true);
            OptionsMenu.getInstance().getChildAsSprite(10).setActive(true);
            OptionsMenu.getInstance().getChildAsSprite(1).setActive(true);
            OptionsMenu.getInstance().getChildAsButton(11).setActive(true);
            this.targetState = null;
            CameraController camera = CityManager.getInstance().cityView;
            Point2 spawn = CityManager.getInstance().currentCity.getSpawnPoint(0);
            camera.tweenScale(camera.getScale(), targetZoom, 800, 0);
            camera.tweenYaw(camera.yaw, 90.0F, 800, 0);
            camera.panTo(spawn.x, spawn.y, 800, -1, 0);
            // aborted stays set until the next onStop, which then restores the timed spawns.
            camera.listener = this;
        }

        this.firstRun = false;
        OptionsMenu.getInstance().getChildAsText(9).setActive(this.firstRun);
        QuestManager.getInstance().getQuestById(31).setRepeatable(true);
        Contract.markLongAlertShown(true);
    }
}
