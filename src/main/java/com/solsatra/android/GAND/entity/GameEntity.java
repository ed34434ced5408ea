/*
 * Represents one placed object on the game board: it holds a position, a set of hit-testing
 * widgets registered in the layers of a GameWorld, and renderers that it queues into RenderLayers
 * each frame. A BaseActionState drives its behaviour. changeState, switchState and finishSwitch
 * swap that state and rebind every widget's handler to it, while a single set-aside slot and a
 * FIFO list hold states waiting to run. saveToTags and readTagData write and read the same
 * integer-keyed RecordStore layout for the id, the position, the contracts of the ContractManager
 * it holds, and the current state. The scene must be set, through attach or the scene field,
 * before setOverlay, setBodySprite, addDrawable or addToScene run, because they use it without a
 * null check.
 */
package com.solsatra.android.GAND.entity;

import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.board.ActorManager;
import com.solsatra.android.GAND.board.Category;
import com.solsatra.android.GAND.board.Contract;
import com.solsatra.android.GAND.board.ContractManager;
import com.solsatra.android.GAND.board.ItemGroup;
import com.solsatra.android.GAND.board.WidgetUpdater;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.callbacks.Selector;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.render.BatchRenderer;
import com.solsatra.android.GAND.render.BoundsOutline;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.scene.BaseActionState;
import com.solsatra.android.GAND.scene.ModeBehavior;
import com.solsatra.android.GAND.scene.ModeOverlayBehavior;
import com.solsatra.android.GAND.scene.SpawnState;
import com.solsatra.android.GAND.scene.TimedScene;
import com.solsatra.android.GAND.ui.state.AttackAction;
import com.solsatra.android.GAND.ui.state.CollectAction;
import com.solsatra.android.GAND.ui.state.TutorialAction;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.listener.ModelHitTester;
import com.solsatra.android.GAND.listener.QuadHitTester;
import com.solsatra.android.GAND.listener.RectPairHitTester;
import com.solsatra.android.GAND.listener.TileHitTester;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.Triangle2D;
import com.solsatra.gllib.math.Vector3;

import java.util.ArrayList;
import java.util.List;

public class GameEntity implements Selector {
    /**
     * Starts as the shared NodeRenderer.instance. select, translate, rotate and the colour setters
     * act on it, and applyRenderState queues it only when neither flagged branch picks fix.
     */
    public NodeRenderer mainLayer;
    public QuadHitTester overlay;
    private BaseActionState currentState;
    private GameStage host;
    private boolean paused;
    /**
     * When false, updateEntity draws even if the entity is not visible.
     */
    public boolean clampEnabled;

    /**
     * Set to 255 by the constructor. applyRenderState copies it to every renderer and moves the
     * entity to layer 108 whenever it is below 255.
     */
    public int alpha;
    /**
     * Camera distance truncated to an int by updateDistance; applyRenderState compares it with
     * GameConfig.idleTimeoutMs.
     */
    public int distance;
    public int mask;

    public RectPairHitTester bodySprite;

    public ItemGroup overlayStyle;
    /**
     * -1 until readTagData loads it. It is saved as a short, offsets the render layer (4 +
     * entityId), and is passed to OdsTables in computeMask.
     */
    public int entityId;
    public boolean visible;

    /**
     * Set back to -1 by resetLastIndex, which setHost calls when the host is cleared.
     */
    public int lastIndex;

    public boolean dirty;
    public int counter;
    public WidgetUpdater behaviour;
    /**
     * Extra widgets added by addDrawable; setActive, bindState, addToScene and removeFromScene
     * walk the whole list.
     */
    public ArrayList<ModelHitTester> attachments;
    public Triangle2D overlayPrimary;
    public Triangle2D overlaySecondary;
    /**
     * State set aside by switchState. While it is set, saveToTags saves it instead of
     * currentState, and finishSwitch or resumePending bring it back.
     */
    private BaseActionState pendingState;
    public Vec3 position;
    /**
     * Handed to renderMode as its corners in updateEntity when depth of field is enabled.
     */
    public int indexBuffer[];
    public boolean enabled;
    /**
     * The flagA/flagB pair selects branches in applyRenderState, getRenderMode and getBounds.
     */
    public boolean flagA;
    public boolean flagB;

    /**
     * Alternate renderer that applyRenderState queues instead of mainLayer in the flagged cases;
     * callers null-check it even though the constructor sets it.
     */
    public NodeRenderer fix;

    public BatchRenderer bodyNode;
    public ContractManager contractManager;
    public ActorManager particleController;

    /**
     * Half-width of the square whose four corners updateVisibility tests.
     */
    public int radius;
    public float scratch[];

    /**
     * Shows or hides every component and records the result in visible, which select, tickStyle
     * and updateEntity read.
     */
    public void setActive(boolean flag) {
        if (mainComponent != null)
            mainComponent.setActive(flag);
        if (bodySprite != null)
            bodySprite.setActive(flag);
        if (overlay != null)
            overlay.setActive(flag);
        // attachments is created in the constructor and is not null-checked, unlike the three single
        // components.
        int count = attachments.size();
        for (int j = 0; j < count; j++)
            attachments.get(j).setActive(flag);

        visible = flag;
    }

    /**
     * Per-tick call. The main layer advances only while visible, but the particle controller and
     * the state update run either way.
     */
    @Override
    public void select(int i) {
        if (visible)
            mainLayer.select(i);
        particleController.select(i);
        if (currentState != null)
            currentState.update(i);
    }

    /**
     * Component fields start as the shared singleton instances. alpha starts at 255, visible and
     * enabled at true, and entityId and lastIndex at -1.
     */
    public GameEntity() {
        entityId = -1;
        pendingStates = new ArrayList<>();
        mainLayer = NodeRenderer.instance;
        fix = NodeRenderer.instance;
        bodyNode = BatchRenderer.instance;
        overlayStyle = ItemGroup.instance;
        renderMode = BoundsOutline.defaultOutline;
        attachments = new ArrayList<>();
        behaviour = new WidgetUpdater(this);
        alpha = 255;
        visible = true;
        enabled = true;
        flagA = false;
        flagB = false;
        position = new Vec3();
        contractManager = ContractManager.instance;
        particleController = ActorManager.instance;
        paused = false;
        dirty = false;
        counter = 0;
        clampEnabled = true;
        distance = 0;
        lastIndex = -1;
        scratch = (new float[] {
            -1F
        });
    }

    public final void setPaused(boolean flag) {
        paused = flag;
    }

    public final void setLayersFlag(boolean flag) {
        mainLayer.useColorOverride = flag;
        bodyNode.tinted = flag;
        if (fix != null)
            fix.useColorOverride = flag;
    }

    /**
     * Stores the coordinates and moves the main layer to match; the other position setters all
     * route through here.
     */
    public void setPosition(float x, float y, float z) {
        position.x = x;
        position.y = y;
        position.z = z;
        if (mainLayer != null)
            mainLayer.translate(x, y, z);
    }

    /**
     * Clearing the host also resets lastIndex.
     */
    public void setHost(GameStage stage) {
        if (stage == null)
            resetLastIndex();
        host = stage;
    }

    public void attach(GameWorld world, float x, float y, float z) {
        scene = world;
        setPosition(x, y, z);
    }

    /**
     * The new widget takes currentState as its handler when it is created, and later state changes
     * rebind it through bindState. A true flag puts it on layer 0, false on layer 1.
     */
    public void addDrawable(Sprite drawable, boolean flag) {
        ModelHitTester actor = new ModelHitTester();
        actor.sprite = drawable;
        actor.handler = currentState;
        attachments.add(actor);
        scene.addWidgetToLayer(actor, flag ? 0 : 1, false);
    }

    public final void setMainComponent(TileHitTester hitTester) {
        replaceMainComponent(hitTester, 3, true);
    }

    /**
     * bundle is the scene layer. With flag false only the field is swapped and the scene is not
     * touched, so the caller must register the widget itself.
     */
    public final void replaceMainComponent(TileHitTester hitTester, int bundle, boolean flag) {
        if (flag && mainComponent != null && scene != null)
            scene.removeWidgetFromLayer(mainComponent, bundle);
        mainComponent = hitTester;
        if (flag && scene != null)
            scene.addWidgetToLayer(hitTester, bundle, false);
    }

    /**
     * The previous overlay is removed from every layer before the new one goes onto layer 0.
     */
    public void setOverlay(QuadHitTester sprite) {
        if (overlay != null)
            scene.removeWidgetEverywhere(overlay);
        overlay = sprite;
        scene.addWidgetToLayer(sprite, 0, false);
    }

    public void setBodySprite(RectPairHitTester overlayActor) {
        bodySprite = overlayActor;
        scene.addWidgetToLayer(overlayActor, 2, false);
    }

    /**
     * Binds the state and calls onUpdate rather than onEnter, without exiting the old state.
     * finishSwitch uses it to reinstate a state that was set aside.
     */
    public void setCurrentState(BaseActionState baseactionstate) {
        currentState = baseactionstate;
        bindState(currentState);
        currentState.onUpdate();
    }

    /**
     * Pauses the current state and keeps it in pendingState so it can be brought back later;
     * currentState must be non-null here. The new state receives onEnter.
     */
    public final void switchState(BaseActionState baseactionstate, boolean flag) {
        pendingState = currentState;
        pendingState.onPause();
        currentState = baseactionstate;
        bindState(currentState);
        currentState.onEnter();
    }

    // Points every attached component at the given state.
    private void bindState(BaseActionState baseactionstate) {
        TileHitTester overlayActor = getMainComponent();
        if (overlayActor != null)
            overlayActor.handler = baseactionstate;
        if (bodySprite != null)
            bodySprite.handler = baseactionstate;
        if (overlay != null)
            overlay.handler = baseactionstate;
        ArrayList<ModelHitTester> actors = attachments;
        for (int i = actors.size() - 1; i >= 0; i--)
            actors.get(i).handler = baseactionstate;

    }

    private boolean hasPendingState() {
        if (pendingState != null)
            return true;
        else
            return false;
    }

    /**
     * Full load: passing false to readTagData also restores the contracts and the state.
     */
    public void loadFromTags(RecordStore tags) {
        readTagData(tags, false);
    }

    public void setPositionVec(Vec3 vec3) {
        setPosition(vec3.x, vec3.y, vec3.z);
    }

    public final void setTextures(Triangle2D primary, Triangle2D secondary) {
        overlayPrimary = primary;
        overlaySecondary = secondary;
    }

    public void tickStyle(int i) {
        if (visible)
            overlayStyle.select(i);
    }

    public void updateDistance(CameraController camera) {
        // Distance to the camera's eye position, truncated to an int.
        distance = (int)Vec3.distance(CameraController.getEyePosition(), position);
    }

    public void setPositionXY(float x, float y) {
        setPosition(x, y, getZ());
    }

    /**
     * Adopts the caller's object itself as position, so later writes to vec change the stored
     * coordinates without moving mainLayer.
     */
    public void setPositionFrom(Vec3 vec) {
        position = vec;
        setPositionVec(position);
    }

    /**
     * Only hides: a zero alpha clears visible, but a non-zero value never sets it back.
     */
    public void setAlphaValue(int i) {
        alpha = i;
        if (alpha == 0)
            visible = false;
    }

    /**
     * Contracts tick only when the manager has any defined.
     */
    public final void tickBody(int i) {
        if (hasBodyData())
            contractManager.select(i);
    }

    public final int computeMask(int i) {
        return OdsTables.getIntValue(mask, i, entityId);
    }

    /**
     * onExit is skipped when the same state is passed again, but onEnter still runs.
     */
    public void changeState(BaseActionState baseactionstate) {
        if (currentState != null && currentState != baseactionstate)
            currentState.onExit();
        currentState = baseactionstate;
        bindState(currentState);
        currentState.onEnter();
    }

    /**
     * Keys mirror saveToTags: 14088 holds the id, 14089 the position and 14090 the state type.
     * With flag true only the id and position are read, and the entity is re-attached at the
     * loaded position.
     */
    public void readTagData(RecordStore tags, boolean flag) {
        entityId = tags.get(Integer.valueOf(14088)).getShort();
        position.load(tags.get(Integer.valueOf(14089)).getRecords());
        attach(scene, position.x, position.y, position.z);
        if (!flag) {
            ContractManager contractmanager = contractManager;
            byte slotCount = tags.get(Integer.valueOf(4026)).getByte();
            if (slotCount != 0) {
                byte activeCount = tags.get(Integer.valueOf(4025)).getByte();
                // The slot array grows to the saved length but never shrinks.
                if (slotCount > contractmanager.activeContracts.length)
                    contractmanager.activeContracts = new Contract[slotCount];
                // Saved entries are packed: entry i sits at key 4027+i and its real slot at
                // 5027+i. For example, contracts saved from slots 0 and 3 come back through
                // 4027/5027 to slot 0 and 4028/5028 to slot 3.
                for (int i = 0; i < activeCount; i++) {
                    RecordStore contractTags = tags.get(Integer.valueOf(i + 4027)).getRecords();
                    byte slot = tags.get(Integer.valueOf(i + 5027)).getByte();
                    short contractId = contractTags.get(Integer.valueOf(7028)).getShort();
                    contractmanager.activeContracts[slot] = new Contract(contractId);
                    contractmanager.activeContracts[slot].load(contractTags);
                    contractmanager.activeContracts[slot].listener = contractmanager;
                    // Compact mode saves no queue, so completed active contracts are rebuilt into
                    // the queue here.
                    if (contractmanager.compact && contractmanager.activeContracts[slot].completed)
                        contractmanager.queuedContracts.add(contractmanager.activeContracts[slot]);
                }

                // In non-compact mode the queued contracts follow, with their count at 6027 and
                // the entries from 6028 onward.
                if (!contractmanager.compact) {
                    short queuedCount = tags.get(Integer.valueOf(6027)).getShort();
                    for (int j = 0; j < queuedCount; j++) {
                        RecordStore queuedTags = tags.get(Integer.valueOf(j + 6028)).getRecords();
                        short queuedId = queuedTags.get(Integer.valueOf(7028)).getShort();
                        Contract contract = new Contract(queuedId);
                        contractmanager.queuedContracts.add(contract);
                        contract.load(queuedTags);
                        contract.listener = contractmanager;
                    }

                }
                // Runs only after every active and queued contract has been restored.
                contractmanager.refreshSlots(true);
            }
            // Saved state type, -1 when no state was stored
            byte stateId = tags.get(Integer.valueOf(14090)).getByte();
            if (stateId != -1) {
                BaseActionState baseactionstate = null;
                // The id is the byte saveToTags wrote from getPriority, mapped back here to a
                // state class.
                switch (stateId) {
                case 1: // '\001'
                    baseactionstate = new TutorialAction();
                    break;

                case 0: // '\0'
                    baseactionstate = new CollectAction();
                    break;

                case 2: // '\002'
                    baseactionstate = new AttackAction();
                    break;

                case 3: // '\003'
                    baseactionstate = new TimedScene();
                    break;

                case 4: // '\004'
                    baseactionstate = new SpawnState();
                    break;

                case 5: // '\005'
                    baseactionstate = new ModeBehavior();
                    break;

                case 6: // '\006'
                    baseactionstate = new ModeOverlayBehavior();
                    break;

                default:
                    GLLib.debugLog((new StringBuilder()).append("Cant create state with id = ").append(stateId).toString());
                    break;
                }
                // The owner is set before changeState calls onEnter. onGestureEnd then gets the
                // same tag store, as the counterpart of onGestureBegin in saveToTags.
                baseactionstate.setOwner(this);
                changeState(baseactionstate);
                baseactionstate.onGestureEnd(tags);
            }
        }
    }

    /**
     * Does nothing unless a state was set aside. Otherwise it exits the current state and
     * reinstates the pending one through setCurrentState, so that state receives onUpdate, not
     * onEnter.
     */
    public final void finishSwitch(boolean flag, boolean flag1) {
        if (!hasPendingState())
            return;
        currentState.onExit();
        setCurrentState(pendingState);
        pendingState = null;
    }

    public final int getEntityId() {
        return entityId;
    }

    public void updateEntity() {
        // Draws when visible, when culling is off (clampEnabled false), or in offscreen mode. The
        // depth-of-field outline goes to layer 118.
        if (visible || !clampEnabled || RenderLayers.isOffscreenMode()) {
            if (currentState != null)
                currentState.draw();
            if (DeviceProfile.depthOfFieldEnabled) {
                renderMode.corners = indexBuffer;
                RenderLayers.addDrawable(renderMode, 118);
            }
        }
    }

    /**
     * Finds the tile from the body node's skeleton translation rather than from position.
     * GameWorld.snapToTile leaves the tile coordinates in static fields that are read right after.
     * Off-map tiles and tiles without a level are ignored.
     */
    public final void updateTileOccupant(TileMap tileMap) {
        Vector3 transform = bodyNode.skeleton.translation;
        GameWorld.snapToTile(transform.values[0], transform.values[1]);
        BoardTile boardtile = tileMap.getTile(GameWorld.tileX, GameWorld.tileY);
        if (boardtile == null)
            return;
        Category category = boardtile.level;
        if (category == null)
            return;
        category.markAllDirty();
    }

    public final void addPendingState(BaseActionState baseactionstate) {
        pendingStates.add(baseactionstate);
    }

    /**
     * Index 5 of the matrix chosen by getBounds, used as the height argument in updateVisibility.
     */
    public float getBoundsHeight() {
        return getBounds()[5];
    }

    public final void setTint(int i, int j, int k) {
        mainLayer.setColorOffset(i, j, k);
        bodyNode.tintR = i;
        bodyNode.tintG = j;
        bodyNode.tintB = k;
        if (fix != null)
            fix.setColorOffset(i, j, k);
    }

    /**
     * Writes the layout that readTagData reads. A state set aside by switchState is saved in place
     * of currentState, so a reload resumes it. Contract keys are written only when the manager has
     * contracts. Counts and slot numbers are cast to byte, and the queued count to short, which
     * keeps only their low bits.
     */
    public RecordStore saveToTags() {
        RecordStore tags = new RecordStore();
        tags.put(14088, new Variant((short)entityId));
        tags.put(14089, new Variant(position.save()));
        BaseActionState baseactionstate = currentState;
        if (hasPendingState())
            baseactionstate = pendingState;
        tags.put(14090, new Variant((byte)baseactionstate.getPriority()));
        ContractManager contractmanager = contractManager;
        if (contractmanager.contracts.length != 0) {
            tags.put(4025, new Variant((byte) contractmanager.countActiveContracts()));
            int slotCount = contractmanager.activeContracts.length;
            tags.put(4026, new Variant((byte)slotCount));
            // j packs the non-null slots. For example, four slots holding contracts at 1 and 3
            // write 4027/5027 for slot 1 and 4028/5028 for slot 3.
            int j = 0;
            for (int k = 0; k < slotCount; k++)
                if (contractmanager.activeContracts[k] != null) {
                    tags.put(j + 4027, new Variant(contractmanager.activeContracts[k].save()));
                    tags.put(j + 5027, new Variant((byte)k));
                    j++;
                }

            if (!contractmanager.compact) {
                int queuedCount = contractmanager.queuedContracts.size();
                tags.put(6027, new Variant((short)queuedCount));
                for (int queueIndex = 0; queueIndex < queuedCount; queueIndex++)
                    tags.put(queueIndex + 6028, new Variant(contractmanager.queuedContracts.get(queueIndex).save()));

            }
        }
        // The state appends its own keys last.
        baseactionstate.onGestureBegin(tags);
        return tags;
    }

    // Shows the components when any corner of the entity's square is in view.
    public void updateVisibility() {
        float x = getX();
        float y = getY();
        CameraController cameracontroller = CityManager.getInstance().cityView;
        // With radius 2 at (10,10), the points tested are (12,12), (8,8), (12,8) and (8,12), all
        // at the bounds height.
        if (cameracontroller.isVisible(x + radius, y + radius, getBoundsHeight()) || cameracontroller.isVisible(x - radius, y - radius, getBoundsHeight()) || cameracontroller.isVisible(x + radius, y - radius, getBoundsHeight()) || cameracontroller.isVisible(x - radius, y + radius, getBoundsHeight()))
            setActive(true);
        else
            setActive(false);
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public void resetLastIndex() {
        lastIndex = -1;
    }

    public int getSaveType() {
        return -1;
    }

    public TileHitTester getMainComponent() {
        return mainComponent;
    }

    public RecordStore saveBasicTags() {
        RecordStore tags = new RecordStore();
        tags.put(14088, new Variant((short)entityId));
        tags.put(14089, new Variant(position.save()));
        return tags;
    }

    /**
     * Copies alpha to every renderer and queues them for drawing. The layer is 4 + entityId, so
     * entity 3 draws on layer 7, unless alpha is below 255, in which case it draws on 108.
     */
    public void applyRenderState() {
        mainLayer.alpha = alpha;
        if (fix != null)
            fix.alpha = alpha;
        bodyNode.alpha = alpha;
        int layer = 4 + entityId;
        if (alpha < 255)
            layer = 108;
        // && binds tighter than ||, so this requires shadows on, a distance above idleTimeoutMs,
        // and either flagA or flagB with snapToGrid. fix goes on the entity layer and bodyNode on
        // 109.
        if (DeviceProfile.shadowsEnabled && distance > GameConfig.idleTimeoutMs && (flagA || flagB && GameConfig.snapToGrid)) {
            RenderLayers.addDrawable(fix, layer);
            RenderLayers.addDrawable(bodyNode, 109);
        } else
        if (GameConfig.tutorialEnabled && DeviceProfile.decalsEnabled && flagA || flagB && GameConfig.snapToGrid) {
            RenderLayers.addDrawable(fix, layer);
            RenderLayers.addDrawable(bodyNode, 109);
        } else {
            RenderLayers.addDrawable(mainLayer, layer);
            // bodyNode is skipped only when both the tutorial and shadow filtering are enabled.
            if (GameConfig.tutorialEnabled && !DeviceProfile.shadowFilteringEnabled || !GameConfig.tutorialEnabled)
                RenderLayers.addDrawable(bodyNode, 109);
        }
    }

    public GameWorld getScene() {
        return scene;
    }

    /**
     * Each call redoes the snap. The result lives in static GameWorld fields shared by all
     * callers, so it must be read straight after.
     */
    public int getTileX() {
        GameWorld.snapToTile(getX(), getY());
        return GameWorld.tileX;
    }

    public int getTileY() {
        GameWorld.snapToTile(getX(), getY());
        return GameWorld.tileY;
    }

    public boolean hasBodyData() {
        return contractManager.contracts.length != 0;
    }

    public int getTypeId() {
        return -1;
    }

    public void setRotationZ(float angle) {
        mainLayer.rotate(angle);
    }

    public float getX() {
        return position.x;
    }

    public float getY() {
        return position.y;
    }

    public float getZ() {
        return position.z;
    }

    /**
     * FIFO: returns and removes the oldest queued state, or null when the queue is empty.
     */
    public BaseActionState pollPendingState() {
        BaseActionState baseactionstate = null;
        if (!pendingStates.isEmpty()) {
            baseactionstate = pendingStates.get(0);
            pendingStates.remove(0);
        }
        return baseactionstate;
    }

    public GameStage getHost() {
        return host;
    }

    public BaseActionState getCurrentState() {
        return currentState;
    }

    public float getRotationZ() {
        return mainLayer.node.rotation.values[2];
    }

    public final void clearPendingStates() {
        pendingStates.clear();
    }

    public final boolean isDirty() {
        return dirty;
    }

    /**
     * Re-enters the set-aside state through changeState, which first exits the current one.
     */
    public final void resumePending() {
        if (hasPendingState())
            changeState(pendingState);
    }

    public final NodeRenderer getMainLayer() {
        return mainLayer;
    }

    public final Vec3 getPositionVec() {
        return position;
    }

    /**
     * Encodes the flag pair: 1 when neither is set, 2 when exactly one is set, 3 when both are
     * set.
     */
    public final int getRenderMode() {
        int ret = 2;
        if (flagB) {
            if (flagA)
                ret = 3;
        } else if (!flagA)
            ret = 1;
        return ret;
    }

    /**
     * Layers used: body sprite and overlay on 2, main component on 3, attachments on 1. Nothing is
     * null-checked, so every component and the scene must exist.
     */
    public final void addToScene() {
        scene.addWidgetToLayer(bodySprite, 2, false);
        scene.addWidgetToLayer(mainComponent, 3, false);
        scene.addWidgetToLayer(overlay, 2, false);

        int size = attachments.size();
        for (int i = 0; i < size; i++) {
            scene.addWidgetToLayer(attachments.get(i), 1, false);
        }
    }

    /**
     * Removes each widget from every layer; does nothing without a scene.
     */
    public final void removeFromScene() {
        if (scene != null) {
            scene.removeWidgetEverywhere(bodySprite);
            scene.removeWidgetEverywhere(mainComponent);
            scene.removeWidgetEverywhere(overlay);
            int count = attachments.size();
            for (int j = 0; j < count; j++)
                scene.removeWidgetEverywhere(attachments.get(j));

        }
    }

    /**
     * With snapToGrid and flagB, the main layer's matrix at index 2 (when flagA is set) or index 1
     * is used; otherwise its default matrix is used.
     */
    public final float[] getBounds() {
        if (GameConfig.snapToGrid && flagB) {
            if (flagA)
                return mainLayer.getMatrixAt(2);
            else
                return mainLayer.getMatrixAt(1);
        } else {
            return mainLayer.getMatrix();
        }
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void setZ(float z) {
        setPosition(getX(), getY(), z);
    }

    public final void setRotationY(float y) {
        mainLayer.setRotationY(y);
    }

    /**
     * Returns the text for a non-negative type id. getTypeId returns -1 in this class, which gives
     * the fixed label.
     */
    @Override
    public String toString() {
        return getTypeId() >= 0 ? TextManager.getText(getTypeId()) : "Game Entity";
    }

    /**
     * Outline drawn for depth of field; indexBuffer becomes its corners.
     */
    public BoundsOutline renderMode;
    /**
     * Queue filled by addPendingState and drained by pollPendingState, separate from the single
     * pendingState slot.
     */
    public List<BaseActionState> pendingStates;
    public TileHitTester mainComponent;
    /**
     * World the widgets register in; set by attach and required by the add methods.
     */
    public GameWorld scene;
}
