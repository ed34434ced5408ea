package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.GameClock;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TileManager;
import com.solsatra.android.GAND.behavior.ActorListener;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.board.Category;
import com.solsatra.android.GAND.board.Contract;
import com.solsatra.android.GAND.board.ContractManager;
import com.solsatra.android.GAND.board.ItemGroup;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.listener.ContactListener;
import com.solsatra.android.GAND.listener.RectPairHitTester;
import com.solsatra.android.GAND.listener.TileHitTester;
import com.solsatra.android.GAND.render.BatchRenderer;
import com.solsatra.android.GAND.render.ChildSprite;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.ScaledSprite;
import com.solsatra.android.GAND.render.SpritePool;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.render.TransformedSprite;
import com.solsatra.android.GAND.scene.BaseActionState;
import com.solsatra.android.GAND.scene.SpriteActorScene;
import com.solsatra.android.GAND.scene.OverlayBehavior;
import com.solsatra.android.GAND.scene.ResultScreen;
import com.solsatra.android.GAND.scene.TimedScene;
import com.solsatra.android.GAND.screen.AnimatedSprite;
import com.solsatra.android.GAND.sns.GameConfig;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.Triangle2D;
import com.solsatra.gllib.sound.SoundEngine;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A building or other city object standing on a footprint of tiles. Its row in table 0 is its
 * entity id: column 1 is the footprint width, 2 its depth, 3 the number of levels and 26 its kind.
 * The level is kept encoded in mode; level 0 of a building that starts unbuilt is its construction
 * site.
 */
public class Unit extends GameEntity implements ContactListener {
    /**
     * The footprint's four corners in world pixels, in order around the quad: left, top, right,
     * bottom. A tile edge is 64 pixels on each axis, so a 2 by 1 footprint at (0, 0) has corners
     * (0, 0), (128, -128), (192, -64) and (64, 64).
     */
    public Point2[] corners = new Point2[] {new Point2(), new Point2(), new Point2(), new Point2()};
    public int mode = GLLib.encodeInt(0);
    public boolean suspended;
    /**
     * Set once a pending placement has been confirmed; cancelling a placement clears it unless
     * asked to keep it.
     */
    public boolean confirmed;
    public boolean dragging;
    /**
     * A unit taken from the store that is not bought yet.
     */
    public boolean inSelection;
    /**
     * A unit put away in the edit-mode tray.
     */
    public boolean stashed;
    public boolean editing;
    /**
     * For units with a reach (kind 8): the tile at the left corner of the covered square, and the
     * square's four corners in world pixels. Both stay null until a drag starts.
     */
    public Point2 anchorPoint;
    public Point2[] anchorPoints;
    private Vec3 savedPosition;
    /**
     * The building-state lists (0 to 2) of the world that the unit stays out of: the services
     * that cover it (fillButtonStates).
     */
    public boolean[] excludedStates = new boolean[3];
    /**
     * Set once the last level (column 3 holds the level count) is reached.
     */
    public boolean finished;
    /**
     * Game-clock time at which the current level began.
     */
    public long startTime;
    public int layer;
    public int layerMode;
    public int clampedValue;
    private BaseActionState defaultState;
    private final OutlineRenderer outline = new OutlineRenderer(this);
    private boolean outlineVisible;
    private boolean selected;
    private boolean locked;
    /**
     * The marker a stage hangs over the unit (GameStage overrides, CollectStage carriers); it is
     * updated and drawn with the unit until the stage clears it.
     */
    public Sprite sprite;
    /**
     * The progress sprite a timed state (ParticleScene) hangs over the unit among its overlay
     * items; the state updates, places and clears it.
     */
    public ChildSprite attachment;
    /**
     * While effectActive, ParticleScene shakes effectNode, a copy of the unit's model, by up to
     * shakeRange around the unit and plays effectSprite over it.
     */
    public boolean effectActive;
    public NodeRenderer effectNode;
    public TransformedSprite effectSprite;
    public int shakeRange;
    /**
     * An animation a stage plays over the unit (a bonus card's glow); while hasEffect is set the
     * unit's DelayedScene updates it and queues it on layer 119.
     */
    public boolean hasEffect;
    public ScaledSprite effect;
    /**
     * A match stage (MatchScreen) draws nodeRenderer, the model it sets beside the unit, while
     * renderEnabled; release drops it.
     */
    public boolean renderEnabled;
    public NodeRenderer nodeRenderer;
    /**
     * Taps on the unit are ignored until timeoutDeadline (game clock), timeoutDuration ms after a
     * stage set it (setCooldown, or MatchScreen after a match).
     */
    public int timeoutDuration;
    public long timeoutDeadline;
    /**
     * What a round stage (QueueLevel, SpawnLevel) hangs on a unit it holds: the points just
     * outside the footprint's corners, a particle emitter at one bone (removeParticleEmitter
     * takes it down), one pooled sprite per bone of a bone range and a looping sound
     * (releaseSpritesAndSound takes them down).
     */
    public ArrayList<BoardTile> cornerTiles;
    public ArrayList<Point2> cornerPoints;
    public ActorListener emitterListener;
    public com.solsatra.gllib.particle.ParticleEmitter particleEmitter;
    public final ArrayList<ScaledSprite> childSprites = new ArrayList<ScaledSprite>();
    public int soundId = -1;
    public int soundHandle = -1;
    /**
     * groups.get(n): this unit and the units of its type standing within n rings of its
     * footprint, filled on first use by populateGroups (ShuffleScreen gathers them together).
     */
    public final HashMap<Integer, ArrayList<Unit>> groups = new HashMap<Integer, ArrayList<Unit>>();

    public Unit() {
        overlayStyle = new ItemGroup(this);
    }

    @Override
    public void select(int dt) {
        super.select(dt);
        // A factory's contracts run with the frames: the running ones finish on the clock.
        tickBody(dt);
        if (sprite != null)
            sprite.select(dt);
        if (footprintBoxes != null)
            projectFootprint();
    }

    /**
     * The body's two triangles (its boxes): the footprint's corners 0-1-2 and 0-3-2 as the camera
     * shows them, moved on each update.
     */
    private Triangle2D[] footprintBoxes;

    private void projectFootprint() {
        int[] p = new int[8];
        for (int i = 0; i < 4; i++) {
            float[] at = CityManager.getInstance().cityView.project(corners[i].x, corners[i].y, getZ());
            p[2 * i] = (int) at[0];
            p[2 * i + 1] = (int) at[1];
        }
        footprintBoxes[0].reset(p[0], p[1], p[2], p[3], p[4], p[5]);
        footprintBoxes[1].reset(p[0], p[1], p[6], p[7], p[4], p[5]);
    }

    @Override
    public void applyRenderState() {
        super.applyRenderState();
        if (sprite != null)
            RenderLayers.addDrawable(sprite, 119);
        if (renderEnabled && nodeRenderer != null)
            RenderLayers.addDrawable(nodeRenderer, 4 + entityId);
    }

    /**
     * True once a building of the type stands built and active in the home city.
     */
    public static boolean isUnlocked(int typeId) {
        GameWorld home = CityManager.getInstance().homeCity;
        if (home == null)
            return false;
        ArrayList<Unit> units = home.findBuildingsById(typeId);
        for (int i = 0; i < units.size(); i++)
            if (units.get(i).isActive())
                return true;
        return false;
    }

    /**
     * Builds the unit's view from its table row, puts it at (x, y, z) in the world and installs
     * its first state.
     */
    public void spawn(GameWorld world, float x, float y, float z) {
        attach(world, x, y, z);
        register(true);
    }

    /** Gives the placed unit its hit regions and, when first, its first state. */
    private void register(boolean first) {
        setMainComponent(new TileHitTester(getCurrentState()));
        if (first)
            initComponents();
        // The body (the one the unit's view set, or a plain one) is sorted among the city's hit
        // regions by the model's bounds. Its boxes cover the footprint (their all-zero placeholders
        // would take every tap in the city); a unit without a footprint takes none.
        if (bodySprite == null)
            setBodySprite(new RectPairHitTester(getCurrentState()));
        footprintBoxes = new Triangle2D[] {new Triangle2D(0, 0, 0, 0, 0, 0), new Triangle2D(0, 0, 0, 0, 0, 0)};
        bodySprite.setBoxes(footprintBoxes[0], footprintBoxes[1]);
        bodySprite.enabled = computeMask(1) > 0 && computeMask(2) > 0;
        projectFootprint();
        bodySprite.bounds = getBounds();
    }

    /**
     * Puts the unit at (x, y, z); a unit without its view yet (spawned, or read from a save by
     * readTagData, which then reads its contracts' state into its ContractManager) first gets it
     * from its table row.
     */
    @Override
    public void attach(GameWorld world, float x, float y, float z) {
        if (mainLayer == NodeRenderer.instance) {
            // A factory (kind 2 or 9) runs its own contracts: those its columns 72..80 name (-1:
            // none), one production slot to start with, more bought up to one per price row of
            // table 51.
            if (computeMask(26) == 2 || computeMask(26) == 9) {
                contractManager = new ContractManager();
                contractManager.gameView = this;
                contractManager.listener = this;
                ArrayList<Contract> contracts = new ArrayList<Contract>();
                for (int column = 72; column <= 80; column++) {
                    if (computeMask(column) != -1) {
                        Contract contract = new Contract(computeMask(column));
                        contract.listener = contractManager;
                        contracts.add(contract);
                    }
                }
                contractManager.contracts = contracts.toArray(new Contract[0]);
                contractManager.activeContracts = new Contract[1];
                contractManager.maxSlots = OdsTables.getRowCount(51);
            }
            NodeRenderer renderer = new NodeRenderer();
            // Columns 33 on hold one model per level.
            renderer.setNodeByIndex(OdsTables.getLowShort(0, getLevel() + 33, entityId));
            mainLayer = renderer;
            fix = renderer;
            // The main layer draws bone 0 (its nodeIndex); the body draws the other bones, as
            // BoardView's does.
            BatchRenderer body = new BatchRenderer();
            body.skeleton = renderer.node;
            body.indices = new int[renderer.node.bones.length - 1];
            for (int bone = 1; bone < renderer.node.bones.length; bone++)
                body.indices[bone - 1] = bone;
            bodyNode = body;
        }
        super.attach(world, x, y, z);
    }

    /**
     * Chooses and installs the first state. Subclasses pick theirs; the base installs the state
     * that setupView gives.
     */
    public void initComponents() {
        setupView();
    }

    /**
     * A unit at level 0 whose row does not start it built (column 17 is not 1) is a construction
     * site; any other unit goes to work.
     */
    public void setupView() {
        BaseActionState state = getLevel() == 0 && computeMask(17) != 1 ? new ResultScreen(this) : new OverlayBehavior(this);
        enqueueState(state);
        changeState(state);
    }

    /**
     * The state the unit falls back to when a temporary one ends.
     */
    public final void enqueueState(BaseActionState state) {
        defaultState = state;
    }

    public final BaseActionState getDefaultState() {
        return defaultState;
    }

    @Override
    public void setPosition(float x, float y, float z) {
        super.setPosition(x, y, z);
        updateCorners();
    }

    private void updateCorners() {
        int px = (int) getX();
        int py = (int) getY();
        int width = computeMask(1) << 6;
        int depth = computeMask(2) << 6;
        corners[0].set(px, py);
        corners[1].set(px + width, py - width);
        corners[2].set(px + width + depth, py - width + depth);
        corners[3].set(px + depth, py + depth);
    }

    public void setLevel(int level) {
        mode = GLLib.encodeInt(level);
    }

    public final int getLevel() {
        return GLLib.decodeInt(mode);
    }

    /**
     * Ends the current level: the unit moves to the next one and the level clock restarts. The
     * last level finishes the unit.
     */
    public final void finishRound() {
        int next = getLevel() + 1;
        if (next >= computeMask(3) - 1) {
            next = Math.max(computeMask(3) - 1, 0);
            finished = true;
        }
        setLevel(next);
        startTime = TimerManager.getCurrentTime();
        setupView();
    }

    /**
     * True while the unit is a construction site or waits out its build timer.
     */
    /**
     * The population cap the unit adds: column 47 plus its level, times the server's multiplier
     * for the player level (-1: the current one). With baseOnly the level-0 amount is given, as
     * the catalogue shows it; with builtOnly a unit under construction adds nothing.
     */
    public final int computeIncome(boolean baseOnly, int playerLevel, boolean builtOnly) {
        if (builtOnly && isUnderConstruction())
            return 0;
        int level = baseOnly ? 0 : getLevel();
        if (playerLevel < 0)
            playerLevel = Progression.getLevel();
        return (int) (computeMask(47 + level) * GameConfig.getInstance().getPopulationCapMultiplier(playerLevel));
    }

    /**
     * A unit houses people when its level's population column (47 plus its level, as
     * computeIncome reads it) is positive.
     */
    public final boolean isResidential() {
        return computeMask(47 + getLevel()) > 0;
    }

    public final boolean isUnderConstruction() {
        BaseActionState state = getCurrentState();
        return state instanceof ResultScreen || state instanceof TimedScene;
    }

    public boolean isActive() {
        return !suspended && !isUnderConstruction();
    }

    public final boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean flag) {
        suspended = flag;
    }

    /**
     * A unit is ready when it stands built and its state is not waiting on the player.
     */
    public final boolean isReady() {
        return !isUnderConstruction() && !isBusy();
    }

    /**
     * Busy while a temporary state (pushed with switchState) is running over the default one.
     */
    public final boolean isBusy() {
        return getCurrentState() != null && defaultState != null && getCurrentState() != defaultState;
    }

    /**
     * Runs the unit's logic once now (a contract queued or a round ended): the temporary state's
     * tick while busy, the game logic while ready. Both calls may run in the same refresh.
     */
    public final void refreshState() {
        if (this.isBusy()) {
            this.tickLogic();
        }

        if (this.isReady()) {
            this.updateGame();
        }

    }

    /**
     * The sprite of the panel last laid out for this unit (the info panel's sprite 0, the
     * production view's sprite 13).
     */
    public AnimatedSprite headerSprite;

    public final void setHeaderSprite(AnimatedSprite sprite) {
        headerSprite = sprite;
    }

    /**
     * What one more unit of type typeId (kind: table 0 column 26) costs from its catalogue price;
     * 0 or less reads as no amount to pay (store card, detail panel, purchase on placement).
     */
    public static int computeAmount(int kind, int typeId, int price) {
        return price;
    }

    /**
     * Whether a unit picked from the store can go down: its placement was paid already, or the
     * player holds its catalogue amount (computeAmount) of the item's currency (the goal's tier, 3
     * or 4), which is paid now, once.
     */
    public final boolean hasPending() {
        com.solsatra.android.GAND.economy.ResourceGoal goal = com.solsatra.android.GAND.accident.CatalogIndex.getInstance().findItem(getItemKey());
        int amount = computeAmount(computeMask(26), entityId, (int) goal.progress);
        if (!confirmed && com.solsatra.android.GAND.accident.Resources2.getResourceAmount(goal.tier) >= amount) {
            com.solsatra.android.GAND.accident.Resources2.applyResourceGain(goal.tier, -amount);
            confirmed = true;
        }
        return confirmed;
    }

    /**
     * Rows of entity id, first bone and bones trimmed from the end that ClippedRenderer uses to
     * record only part of a unit's model; a unit without a row keeps its whole model.
     */
    public static int[][] slotTable = new int[0][];

    /**
     * The slotTable row of entity id, or -1.
     */
    public static int findIndex(int id) {
        for (int i = 0; i < slotTable.length; i++)
            if (slotTable[i][0] == id)
                return i;
        return -1;
    }

    public boolean isRepeatable() {
        return false;
    }

    /**
     * The unit's own part of a press that its state hands on (IdleScene, OverlayBehavior, ...): it
     * takes the press unless a stage's cooldown runs. Subclasses add theirs (BattleScene).
     */
    public boolean isPressed() {
        return GameClock.getCurrentTime() >= timeoutDeadline;
    }

    /**
     * Ignores taps for the next ms milliseconds.
     */
    public final void setCooldown(int ms) {
        timeoutDuration = ms;
        timeoutDeadline = GameClock.getCurrentTime() + ms;
    }

    /**
     * Drops the model a match stage set beside the unit.
     */
    public final void release() {
        renderEnabled = false;
        nodeRenderer = null;
    }

    /**
     * Drops the corner points a round stage computed for the unit.
     */
    public final void releaseResources() {
        cornerTiles = null;
        cornerPoints = null;
    }

    /**
     * Stores the values that placement (setLayer), the construction fade (setLayerMode) and a
     * round stage (setClampedValue) hand the unit; nothing in the game reads them back.
     */
    public final void setLayer(int layer) {
        this.layer = layer;
    }

    public final void setLayerMode(int layerMode) {
        this.layerMode = layerMode;
    }

    public final void setClampedValue(int clampedValue) {
        this.clampedValue = clampedValue;
    }

    /**
     * Takes down the stage's particle emitter.
     */
    public final void removeParticleEmitter() {
        if (particleEmitter != null)
            particleController.removeActor(particleEmitter);
        particleEmitter = null;
        emitterListener = null;
    }

    /**
     * Returns the stage's bone sprites to the pool and stops its sound.
     */
    public final void releaseSpritesAndSound() {
        for (int i = 0; i < childSprites.size(); i++)
            SpritePool.releaseG(childSprites.get(i));
        childSprites.clear();
        if (soundHandle != -1)
            SoundEngine.stop(soundId, soundHandle, 0);
        soundHandle = -1;
    }

    /**
     * Fills groups.get(n) with this unit and the units of the same type standing on rings 1 to n
     * around it.
     */
    public final void populateGroups(GameWorld world, int n) {
        ArrayList<Unit> group = new ArrayList<Unit>();
        group.add(this);
        for (int ring = 1; ring <= n; ring++) {
            ArrayList<BoardTile> tiles = getTilesInRing(world, ring);
            for (int i = 0; i < tiles.size(); i++) {
                Unit other = tiles.get(i).link;
                if (other != null && other.entityId == entityId && !group.contains(other))
                    group.add(other);
            }
        }
        groups.put(n, group);
    }

    /**
     * Like isPressed: what the unit itself claims of a long press or a tap its state hands on. A
     * press held 400 ms picks the unit up (SpriteActorScene, which opens edit mode), as
     * BoardController's does a road; otherwise its state goes on (IdleScene activates it,
     * OverlayBehavior opens its production).
     */
    public boolean isReleased() {
        GameWorld world = CityManager.getInstance().currentCity;
        if (world.lastBuilding == null && InputManager.isHeldLongerThan(400) && GameWorld.areOverlaysVisible()) {
            world.lastBuilding = this;
            switchState(new SpriteActorScene(this), true);
        }
        return world.lastBuilding == this;
    }

    public boolean isHeld() {
        return false;
    }

    /**
     * The x the camera centres on: the middle of the footprint's width.
     */
    public final float getCenterX() {
        return getX() + ((computeMask(1) - 1) << 6);
    }

    public final float getHeight() {
        return getBoundsHeight();
    }

    /**
     * The screen position of bone index of the main layer's node, from the city camera.
     */
    public final float[] toScreenCoords(int index) {
        float[] position = getNodePosition(index);
        return CityManager.getInstance().cityView.project(position[0], position[1], position[2]);
    }

    public final float[] getNodePosition(int index) {
        com.solsatra.gllib.math.Vector3 v = mainLayer.node.getBoneOffset(index);
        return new float[] {v.getX(), v.getY(), v.getZ()};
    }

    /**
     * Puts the unit on tile (tileX, tileY), its footprint starting there.
     */
    public final void setTile(int tileX, int tileY) {
        GameWorld.setCursorFromTile(tileX, tileY, false);
        setPositionXY(GameWorld.pixelX, GameWorld.pixelY);
    }

    /**
     * The footprint's tiles, row by row from the unit's own tile; null entries lie off the map.
     */
    public final BoardTile[] getTiles() {
        int width = computeMask(1);
        int depth = computeMask(2);
        BoardTile[] tiles = new BoardTile[width * depth];
        TileMap map = scene.tileMap;
        BoardTile rowStart = map.getTile(getTileX(), getTileY());
        for (int row = 0; row < depth; row++) {
            BoardTile tile = rowStart;
            for (int column = 0; column < width; column++) {
                tiles[row * width + column] = tile;
                tile = tile != null ? map.getNeighbour(tile, 3) : null;
            }
            rowStart = rowStart != null ? map.getNeighbour(rowStart, 0) : null;
        }
        return tiles;
    }

    /**
     * The footprint tiles along the unit's long side, in order.
     */
    public final BoardTile[] getPathTiles() {
        BoardTile[] tiles = getTiles();
        int width = computeMask(1);
        int depth = computeMask(2);
        BoardTile[] path = new BoardTile[Math.max(width, depth)];
        for (int i = 0; i < path.length; i++)
            path[i] = width > depth ? tiles[i] : tiles[i * width];
        return path;
    }

    /**
     * Returns 0 when every tile of the area is free, 2 when one is taken and 3 when one is missing
     * or outside an open land zone (as PathMoveScene's override and the tray's check read them).
     */
    public int getAreaState(int tileX, int tileY, int width, int height) {
        TileMap map = scene.tileMap;
        BoardTile rowStart = map.getTile(tileX, tileY);
        for (int row = 0; row < height; row++) {
            BoardTile tile = rowStart;
            for (int column = 0; column < width; column++) {
                if (tile == null || tile.owner == null || !tile.owner.isBusy())
                    return 3;
                if (tile.link != null && tile.link != this)
                    return 2;
                tile = map.getNeighbour(tile, 3);
            }
            rowStart = map.getNeighbour(rowStart, 0);
        }
        return 0;
    }

    /**
     * True when the footprint fits free tiles from (tileX, tileY).
     */
    public final boolean canPlaceAt(int tileX, int tileY) {
        return getAreaState(tileX, tileY, computeMask(1), computeMask(2)) == 0;
    }

    /**
     * getAreaState for the footprint on the tile under world point (x, y).
     */
    public final int countCollisions(float x, float y) {
        GameWorld.snapToTile(x, y);
        return getAreaState(GameWorld.tileX, GameWorld.tileY, computeMask(1), computeMask(2));
    }

    /**
     * Column 65: the points an active unit adds to its world's total.
     */
    public final float getBonusPoints() {
        return isActive() ? OdsTables.getFloatValue(0, 65, entityId) : 0.0F;
    }

    /**
     * Shows the footprint outline when the filter (-1: none) names this unit's kind and the mode
     * (-1: any) its type.
     */
    public final void setHighlight(int mode, int filter) {
        setOutlineVisible(filter != -1 && computeMask(26) == filter && (mode == -1 || mode == entityId));
    }

    /**
     * The float column 4 plus the level of type typeId's row: for kind 1 the stage thresholds
     * that BattleScene shows, for the store the value at level 0.
     */
    public static float getValue(int typeId, int level) {
        return OdsTables.getFloatValue(0, level + 4, typeId);
    }

    /**
     * The level's count for a home (kind 0): integer column 4 plus the level, as BattleScene's
     * stage thresholds read it.
     */
    public final int getCost() {
        return computeMask(getLevel() + 4);
    }

    /**
     * The level's value for a shop (kind 1): getValue at the current level.
     */
    public final float getProgress() {
        return getValue(entityId, getLevel());
    }

    /**
     * The unit's key in the store catalogue (CatalogIndex.findItem): the name in column 0.
     */
    public final String getItemKey() {
        return OdsTables.getStringValue(0, 0, entityId);
    }

    /**
     * Drops the drag and edit flags and gives the unit back its plain look: full alpha and no
     * outline.
     */
    public final void resetState() {
        dragging = false;
        editing = false;
        setAlphaValue(255);
        setOutlineVisible(false);
    }

    /**
     * The map cells (tile x, y) the footprint covers where the unit was last saved (savePosition),
     * or where it stands when it never was: row by row, as getTiles walks them. Cells may lie off
     * the map.
     */
    public final Point2[] getOccupiedCells() {
        Vec3 at = savedPosition != null ? savedPosition : position;
        GameWorld.snapToTile(at.x, at.y);
        int width = computeMask(1);
        int depth = computeMask(2);
        Point2[] cells = new Point2[width * depth];
        Point2 rowStart = new Point2(GameWorld.tileX, GameWorld.tileY);
        for (int row = 0; row < depth; row++) {
            Point2 cell = new Point2(rowStart);
            for (int column = 0; column < width; column++) {
                cells[row * width + column] = cell;
                cell = new Point2(TileMap.getOffsetPoint(cell.x, cell.y, 3));
            }
            rowStart = new Point2(TileMap.getOffsetPoint(rowStart.x, rowStart.y, 0));
        }
        return cells;
    }

    /**
     * Tiles the unit reaches on each side: column 94 plus its level.
     */
    public final int getReach() {
        return computeMask(94 + getLevel());
    }

    /**
     * Fills covered[i] for the three service states 0 to 2 (state 4 asks for all three, any other
     * state for its own entry only): true when an active service building of that state has this
     * unit inside its reach square. The service buildings are entity ids 0, 1 and 2, serving
     * states 1, 2 and 0, as BoardState.markReachable maps them.
     */
    public final void fillButtonStates(boolean[] covered, int state) {
        for (int i = 0; i < covered.length; i++)
            covered[i] = false;
        ArrayList<GameEntity> buildings = scene.buildings;
        for (int i = 0; i < buildings.size(); i++) {
            Unit service = (Unit) buildings.get(i);
            if (service.entityId < 0 || service.entityId > 2 || !service.isActive())
                continue;
            int served = (service.entityId + 1) % 3;
            if ((state == 4 || state == served) && service.reaches(this))
                covered[served] = true;
        }
    }

    /**
     * The tiles on ring n around the unit: the border of the square that starts n tiles back at
     * (tileX - n, tileY) and spans 2 * n + width columns (direction 3) by 2 * n + depth rows
     * (direction 0); ring 0 is the footprint. Tiles off the map are left out.
     */
    public final ArrayList<BoardTile> getTilesInRing(GameWorld world, int n) {
        ArrayList<BoardTile> ring = new ArrayList<>();
        int columns = (n << 1) + computeMask(1);
        int rows = (n << 1) + computeMask(2);
        TileMap map = world.tileMap;
        Point2 rowStart = new Point2(getTileX() - n, getTileY());
        Point2 cursor = new Point2();
        for (int row = 0; row < rows; row++) {
            cursor.copyFrom(rowStart);
            for (int column = 0; column < columns; column++) {
                if (row == 0 || row == rows - 1 || column == 0 || column == columns - 1) {
                    BoardTile tile = map.getTile(cursor.x, cursor.y);
                    if (tile != null)
                        ring.add(tile);
                }
                cursor.copyFrom(TileMap.getOffsetPoint(cursor.x, cursor.y, 3));
            }
            rowStart.copyFrom(TileMap.getOffsetPoint(rowStart.x, rowStart.y, 0));
        }
        return ring;
    }

    /**
     * A unit that is not interactive ignores taps: its tile hit tester stops matching.
     */
    public final void setInteractive(boolean interactive) {
        if (mainComponent != null)
            mainComponent.enabled = interactive;
    }

    /**
     * Whether other stands on a tile of this unit's reach square, walked as BoardState walks it:
     * rows along direction 0 from (tileX - reach, tileY), columns along direction 3.
     */
    public final boolean reaches(Unit other) {
        int reach = getReach();
        int size = (reach << 1) + computeMask(1);
        TileMap map = scene.tileMap;
        Point2 rowStart = new Point2(getTileX() - reach, getTileY());
        Point2 cursor = new Point2();
        for (int row = 0; row < size; row++) {
            cursor.copyFrom(rowStart);
            for (int column = 0; column < size; column++) {
                BoardTile tile = map.getTile(cursor.x, cursor.y);
                if (tile != null && tile.link == other)
                    return true;
                cursor.copyFrom(TileMap.getOffsetPoint(cursor.x, cursor.y, 3));
            }
            rowStart.copyFrom(TileMap.getOffsetPoint(rowStart.x, rowStart.y, 0));
        }
        return false;
    }

    /**
     * Places the covered square around the unit: 2 * reach + width tiles on a side, its left
     * corner reach * 128 + 64 pixels left of the unit.
     */
    public final void startDrag() {
        int reach = getReach();
        int side = ((reach << 1) + computeMask(1)) << 6;
        int left = (int) getX() - ((reach << 7) + 64);
        int top = (int) getY();
        anchorPoint = new Point2(getTileX() - reach, getTileY());
        anchorPoints = new Point2[] {new Point2(left, top), new Point2(left + side, top - side),
                new Point2(left + (side << 1), top), new Point2(left + side, top + side)};
    }

    /**
     * The placement check at the unit's tile: 0 when the footprint fits (see getAreaState).
     */
    public final int getPlacementState() {
        return getAreaState(getTileX(), getTileY(), computeMask(1), computeMask(2));
    }

    public final void savePosition() {
        savedPosition = new Vec3(position);
    }

    /**
     * Puts the unit back where savePosition last found it.
     */
    public final void restorePosition() {
        if (savedPosition != null)
            setPositionVec(savedPosition);
    }

    /**
     * A building picked up leaves its footprint: it is linked again where it is put down.
     */
    public final void beginDrag() {
        dragging = true;
        detachFrom(scene);
    }

    /**
     * Links every footprint tile to this unit and shows its components.
     */
    public void attachTo(GameWorld world) {
        scene = world;
        BoardTile[] tiles = getTiles();
        for (int i = 0; i < tiles.length; i++)
            if (tiles[i] != null)
                attachTo(tiles[i]);
        // A home-city unit joins the land zone of its tile, whose list the save writes (files 16
        // on), and leaves the zone it was moved from; the harbour and market kinds are saved with
        // the city (file 60).
        BoardTile anchor = world.tileMap.getTile(getTileX(), getTileY());
        if (world == CityManager.getInstance().homeCity && anchor != null && anchor.level != null && !anchor.level.entities.contains(this)
                && !(this instanceof SkipPriceActor) && !(this instanceof BoardLevel)) {
            for (Category zone : TileManager.getTiles())
                if (zone != null && zone.entities.contains(this))
                    zone.removeEntity(this);
            anchor.level.addEntity(this);
        }
    }

    public void attachTo(BoardTile tile) {
        tile.link = this;
        tile.setCaptured();
    }

    /**
     * Releases the footprint tiles that this unit holds.
     */
    public final void detachFrom(GameWorld world) {
        TileMap map = world.tileMap;
        for (int x = 0; x < map.width; x++)
            for (int y = 0; y < map.height; y++) {
                BoardTile tile = map.getTile(x, y);
                if (tile != null && tile.link == this)
                    tile.link = null;
            }
    }

    public void onLeave() {
    }

    /**
     * Puts the unit down on its tile: the footprint is linked and the unit starts there.
     */
    public final void placeBuilding(GameWorld world) {
        attachTo(world);
        onStart(world, world.tileMap.getTile(getTileX(), getTileY()));
    }

    protected void onStart(GameWorld world, BoardTile tile) {
        world.notifyObjectChanged(this);
    }

    /**
     * A locked unit, one whose way in is closed, shows the icon that getSpriteId gives over
     * itself.
     */
    public final void setLocked(boolean locked) {
        this.locked = locked;
        overlayStyle.clear();
        if (locked) {
            Sprite icon = new Sprite(7, getSpriteId());
            icon.translate(getX(), getY(), getZ());
            overlayStyle.addItem(icon, false, false);
        }
    }

    public final boolean isLocked() {
        return locked;
    }

    /**
     * Sprite 7's frames 530 to 535 are the icons over city objects; ChargeActor (532) and
     * SpecialFollower (533) override this, and 530 and 535 mark a command and a ready building.
     * Of the two left, 531 is the one that the HUD also draws inline in texts (code 10260).
     */
    protected int getSpriteId() {
        return 531;
    }

    /**
     * A unit no longer standing in its world spawns nothing.
     */
    public final boolean isDead() {
        return scene == null || !scene.buildings.contains(this);
    }

    /**
     * A pedestrian that traffic spawned from this unit.
     */
    public void addWalker(Walker walker) {
        walker.owner = this;
    }

    /**
     * The per-frame game logic of a built unit: its body data (production) ticks.
     */
    public void updateGame() {
        tickBody(0);
    }

    /**
     * The per-frame logic while a temporary state runs: the overlay items tick.
     */
    public void tickLogic() {
        tickStyle(0);
    }

    public void onSuspend() {
        suspended = true;
    }

    public void showMenu() {
        ResultScreen screen = new ResultScreen(this);
        changeState(screen);
    }

    public final void setOutlineVisible(boolean visible) {
        outlineVisible = visible;
    }

    /**
     * The unit a tutorial step points at (QuestOperation.setSelectedEntity undims it) or whose
     * reward was just taken (ScratchRewardState). A paused unit takes the tutorial's tap only while
     * selected (IdleScene).
     */
    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setDimmed(boolean dimmed) {
        selected = !dimmed;
    }

    /**
     * Drawn by the unit's states after its overlay items: a selected unit shows its footprint
     * outline (unless updateEntity already queues it).
     */
    public final void drawOverlay() {
        if (selected && !outlineVisible && visible)
            RenderLayers.addDrawable(outline, 118);
    }

    /**
     * The marker a stage hangs over the unit (sprite) is drawn highlighted, grey and smaller, for
     * its next draw only.
     */
    public final void setHighlighted(boolean highlighted) {
        if (sprite != null)
            sprite.setHighlighted(highlighted);
    }

    /**
     * A store item of kind 3 placed from the store uses up one of the times it may be built:
     * ItemProgress slot 2 (table 0 column 6); the store lists only items with some left
     * (ItemProgress.getAvailableLevels).
     */
    public final void consumeTurn() {
        HashMap<Integer, Integer> stats = com.solsatra.android.GAND.accident.ItemProgress.levelStats.get(Integer.valueOf(entityId));
        stats.put(Integer.valueOf(2), Integer.valueOf(stats.get(Integer.valueOf(2)).intValue() - 1));
        com.solsatra.android.GAND.accident.SaveManager.markDirty(3);
    }

    /**
     * Collects, where the unit stands, the finished production waiting in contractManager's queue, as a
     * production slot collects it: each contract the storage has room for drops its goods and its
     * reward and leaves the queue.
     */
    /** Its contract manager's news (a contract set, finished, collected or queued): the unit runs its logic once. */
    public void onAttach(Contract contract) {
        refreshState();
    }

    public void onAttach(Contract contract, int itemId) {
        refreshState();
    }

    public void onDetach(Contract contract) {
        refreshState();
    }

    public void onMove(Contract contract) {
        refreshState();
    }

    public final void collect() {
        ArrayList<com.solsatra.android.GAND.board.Contract> finished = contractManager.queuedContracts;
        for (int i = finished.size() - 1; i >= 0; i--) {
            com.solsatra.android.GAND.board.Contract contract = finished.get(i);
            if (contract == null || com.solsatra.android.GAND.accident.Resources2.getTotalStored()
                    + contract.slot.count.getValue() > com.solsatra.android.GAND.accident.Resources2.getResourceAmount(5))
                continue;
            contract.slot.createTrade((int) getX(), (int) getY(), (int) getZ());
            Collectable.spawnAtSpot(0, GLLib.decodeValue(contract.rewardId), (int) getX(), (int) getY());
            contract.listener.onDetach(contract);
        }
    }

    @Override
    public void updateEntity() {
        super.updateEntity();
        if (outlineVisible && visible)
            RenderLayers.addDrawable(outline, 118);
    }

    public final String getName() {
        return TextManager.getText(computeMask(27));
    }

    @Override
    public void readTagData(RecordStore tags, boolean flag) {
        // A unit read from a save without being spawned (a city's characters) is set up as one; the
        // state that the save holds (a site under construction, which super entered) stays.
        boolean unplaced = mainLayer == NodeRenderer.instance;
        super.readTagData(tags, flag);
        if (!flag)
            mode = GLLib.encodeInt(tags.get(Integer.valueOf(14092)).getInt(0));
        if (unplaced)
            register(flag || tags.get(Integer.valueOf(14090)).getByte() == -1);
    }

    @Override
    public RecordStore saveToTags() {
        RecordStore tags = super.saveToTags();
        tags.put(14092, new Variant(getLevel()));
        return tags;
    }

    @Override
    public int getTypeId() {
        return computeMask(27);
    }
}
