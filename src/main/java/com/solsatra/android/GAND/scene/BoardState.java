/*
 * Runs a unit while it is being moved or placed on the board. onEnter sets up the on-screen
 * buttons, hit testing, a footprint marker and an info panel. update follows each move by snapping
 * to tiles, refreshing the placement labels and re-highlighting the buildings in reach, and draw
 * queues the unit and marker on render layers 116 and 117. onOpen places the unit, charging for
 * store items first; onClose puts it back; onBegin removes the world's pending building for a
 * price in resource 3, after onReset asks for confirmation. Purchase dialogs call back through
 * onEnter3, and endTurn is the shared exit that clears the pending building and switches the
 * world's screen.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.AchievementTracker;
import com.solsatra.android.GAND.accident.CatalogIndex;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.OrderManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TileManager;
import com.solsatra.android.GAND.analytics.PendingCounter;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.StatusPanel;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.listener.BeginEndListener;
import com.solsatra.android.GAND.listener.EnterExitListener;
import com.solsatra.android.GAND.listener.LifecycleListener;
import com.solsatra.android.GAND.listener.QuadHitTester;
import com.solsatra.android.GAND.listener.TileHitTester;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.callbacks.Drawable;
import com.solsatra.android.GAND.economy.ResourceGoal;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.BatchRenderer;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.TransformedSprite;
import com.solsatra.android.GAND.rewards.RewardSlot;
import com.solsatra.android.GAND.screen.BoardPlacementScreen;
import com.solsatra.android.GAND.screen.ButtonPanelScreen;
import com.solsatra.android.GAND.screen.DialogPopup;
import com.solsatra.android.GAND.screen.HintOverlay;
import com.solsatra.android.GAND.screen.IapMenuLayer;
import com.solsatra.android.GAND.screen.ItemBuyDialog;
import com.solsatra.android.GAND.screen.ListenerScreen;
import com.solsatra.android.GAND.screen.OfflineStoreScreen;
import com.solsatra.android.GAND.screen.PowerUpScene;
import com.solsatra.android.GAND.screen.PulsingPanel;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.UpgradeMenu2;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.Widget;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

public final class BoardState extends BaseActionState implements LifecycleListener, EnterExitListener,
        BeginEndListener {
    /**
     * Set to true in onEnter and false in onExit; being static, it is shared by every BoardState
     * instance rather than tracked per unit.
     */
    public static boolean isActive = false;
    /**
     * Only written when DeviceProfile.foliageSwayEnabled is on: set in onEnter and cleared in
     * onExit, otherwise left as it was.
     */
    public static boolean wasPaused = false;
    /**
     * Created in onEnter with an animation picked from the unit's masks, moved to the unit's
     * position in draw, advanced in update and reset in onExit.
     */
    private TransformedSprite marker;
    private Drawable clickListener;
    /**
     * Obtained in onEnter only when computeMask(26) is 0 or 1; for other kinds it stays null.
     */
    private PulsingPanel infoPanel;
    /**
     * True while getPlacementState() returns 0; applyCamera uses it to style button 0, and onOpen
     * does nothing unless it is true.
     */
    private boolean atRest = true;
    /**
     * Position last handled by update, seeded in onEnter so the first update sees no move and only
     * reacts to a power-up mode change.
     */
    private float lastX = 0.0F;
    private float lastY = 0.0F;
    Point2[] pathPoints = new Point2[4];
    /**
     * Distinct units found by the last markReachable scan; the next scan first passes this old
     * list to highlightBuildings with mode -1.
     */
    private ArrayList<GameEntity> reachableActors = new ArrayList<>(0);
    /**
     * Set when onBegin cannot afford the removal and opens the buy dialog; onEnter3 reads it to
     * retry onBegin instead of onOpen, then clears it.
     */
    private boolean pendingAction = false;
    /**
     * PowerUpScene state last acted on, -1 until the first scan; update compares it with the live
     * state to detect a mode switch.
     */
    private int currentMode = -1;
    Unit game;

    public BoardState(Unit unit) {
        super(unit);
        this.game = unit;
    }

    /**
     * Collects the units standing on tiles in a square area starting at (x, y) and highlights
     * them, but only when the current power-up mode matches this unit's entity id or is mode 4.
     */
    private void markReachable(int x, int y, int reach) {
        int expectedMode;
        // Entity id 0 expects mode 1, id 1 expects mode 2, id 2 expects mode 0; any other id gets
        // -1, so only mode 4 lets it scan.
        switch (this.game.entityId) {
            case 0:
                expectedMode = 1;
                break;
            case 1:
                expectedMode = 2;
                break;
            case 2:
                expectedMode = 0;
                break;
            default:
                expectedMode = -1;
                break;
        }
        this.currentMode = PowerUpScene.getInstance().getState();
        // The previous list is handed over with mode -1 before it is cleared, so last scan's units
        // are passed back even when this call finds none.
        this.game.scene.highlightBuildings(this.reachableActors, -1, this.currentMode);
        // On a mode mismatch the list is left empty and no second highlight call is made.
        if (expectedMode != this.currentMode && this.currentMode != 4) {
            this.reachableActors.clear();
        } else {
            this.reachableActors.clear();
            TileMap tileMap = this.game.scene.tileMap;
            Point2 rowStart = new Point2(x, y);
            Point2 cursor = new Point2();
            // The side is twice the reach plus mask 1; for example reach 2 and mask 1 of 3 give a
            // 7 by 7 area, 49 tiles.
            int size = (reach << 1) + this.game.computeMask(1);
            for (int row = 0; row < size; row++) {
                cursor.copyFrom(rowStart);
                for (int col = 0; col < size; col++) {
                    BoardTile tile = tileMap.getTile(cursor.x, cursor.y);
                    if (tile != null && !tile.isEmpty()) {
                        Unit occupant = tile.link;
                        // A unit spanning several tiles is met once per tile, so contains keeps it
                        // to a single entry.
                        if (occupant != null && !this.reachableActors.contains(occupant)) {
                            this.reachableActors.add(occupant);
                        }
                    }
                    // Each column step moves the cursor in offset direction 3; each row restarts
                    // from rowStart moved one step in direction 0.
                    cursor.copyFrom(TileMap.getOffsetPoint(cursor.x, cursor.y, 3));
                }
                rowStart.copyFrom(TileMap.getOffsetPoint(rowStart.x, rowStart.y, 0));
            }
            this.game.scene.highlightBuildings(this.reachableActors, expectedMode, this.currentMode);
        }
    }

    /**
     * Moves the ListenerScreen to a projected node of the unit and the ButtonPanelScreen to the
     * unit's projected position, and styles button 0 from atRest.
     */
    private void applyCamera() {
        // Node 4 when both flags are set, node 2 when neither is, node 3 when exactly one is.
        int pose = 3;
        Unit unit = this.game;
        GameEntity entity = this.game;
        if (entity.flagA) {
            if (entity.flagB) {
                pose = 4;
            }
        } else if (!entity.flagB) {
            pose = 2;
        }
        float[] anchor = unit.getNodePosition(pose);
        float[] anchorOnScreen = CityManager.getInstance().cityView.project(anchor[0], anchor[1], anchor[2]);
        ListenerScreen.getInstance().setX(anchorOnScreen[0]);
        ListenerScreen.getInstance().setY(anchorOnScreen[1]);
        // Button 0 shows as selected while the unit cannot be placed and uses its alternate image
        // while it can.
        ListenerScreen.getInstance().getButton(0).setSelected2(!this.atRest);
        ListenerScreen.getInstance().getButton(0).setUseAltImage(this.atRest);
        float[] unitOnScreen = CityManager.getInstance().cityView.project(this.game.getX(), this.game.getY(),
                this.game.getZ());
        ButtonPanelScreen.getButtonPanelScreen().setX(unitOnScreen[0]);
        ButtonPanelScreen.getButtonPanelScreen().setY(unitOnScreen[1]);
        // During the tutorial with quest 2 started, the hint is shown on element 0 when the unit
        // can be placed (unless already running) and resumed otherwise.
        if (QuestManager.getTutorialMode() && QuestManager.getInstance().getQuestById(2).started) {
            if (this.atRest) {
                if (!HintOverlay.getInstance().running) {
                    HintOverlay hint = HintOverlay.getInstance();
                    ListenerScreen listenerScreen = ListenerScreen.getInstance();
                    hint.showFor(listenerScreen, listenerScreen.getElement(0), null);
                }
            } else {
                HintOverlay.getInstance().resume();
            }
        }
    }

    /**
     * Shared exit after placing, cancelling or removing: clears the world's pending building,
     * hands paused worlds to ActorScene, undoes selection zoom and ends with a VideoBubbleScreen.
     */
    private void endTurn() {
        GameWorld world = CityManager.getInstance().currentCity;
        world.pendingBuilding = null;
        if (world.paused) {
            GameWorld.getCamera();
            CameraController.setLocked(true);
            this.game.changeState(new ActorScene(this.game));
        }
        if (this.game.inSelection) {
            // A non-zero scoreBase is a stored zoom target: the view tweens back to it over 500
            // with mode 2, then it is zeroed so it is applied only once.
            if (world.scoreBase != 0.0F) {
                CameraController cityView = CityManager.getInstance().cityView;
                cityView.tweenZoom(cityView.zoomAngle, world.scoreBase, 500, 2);
                world.scoreBase = 0.0F;
            }
            // Cleared here, which is why onOpen keeps its own copy of inSelection taken before
            // calling endTurn.
            this.game.inSelection = false;
            GameWorld.getCamera();
            CameraController.setLocked(true);
            OfflineStoreScreen.getInstance().resetView();
        }
        world.setScreen(new VideoBubbleScreen());
    }

    /**
     * Re-runs the whole onEnter setup, which builds a new marker, overlay and highlight renderer
     * each time.
     */
    @Override
    public final void onUpdate() {
        onEnter();
    }

    /**
     * Called per frame with the frame time, and once from onExit. It always syncs tiles, the
     * camera UI, behaviours and the marker, but rebuilds labels and highlights only when the unit
     * moved or the power-up mode changed.
     */
    @Override
    public final void update(int time) {
        TileHitTester hitTester = this.game.getMainComponent();
        GameWorld.snapToTile(this.game.getX(), this.game.getY());
        this.game.setTile(GameWorld.tileX, GameWorld.tileY);
        BoardTile[] footprint = this.game.getTiles();
        int index = 0;
        int complete;
        // complete is 1 only when every footprint tile is non-null; an empty footprint also counts
        // as complete.
        while (true) {
            if (index >= footprint.length) {
                complete = 1;
                break;
            }
            if (footprint[index] == null) {
                complete = 0;
                break;
            }
            index++;
        }
        // The hit tester gets the footprint only when every tile exists, so a footprint partly off
        // the map keeps the previous tiles.
        if (complete != 0 && hitTester != null) {
            hitTester.setTiles(footprint);
        }
        int kind = this.game.computeMask(26);
        // Exact float comparison: only a position identical to the last one handled counts as
        // unmoved.
        if (this.lastX == this.game.getX() && this.lastY == this.game.getY()) {
            if (this.currentMode != PowerUpScene.getInstance().getState()) {
                if (this.game.anchorPoint != null) {
                    markReachable(this.game.anchorPoint.x, this.game.anchorPoint.y, this.game.getReach());
                }
                this.game.scene.updateBonuses(-1, PowerUpScene.getInstance().getState());
                this.currentMode = PowerUpScene.getInstance().getState();
            }
        } else {
            // For units picked from the store, placement states 1 to 4 each map to a text id
            // explaining why the unit can't be placed; any other state means placeable.
            int mode = this.game.getPlacementState();
            if (this.game.inSelection) {
                int textId;
                switch (mode) {
                    case 1:
                        textId = 16471;
                        break;
                    case 2:
                        textId = 16468;
                        break;
                    case 3:
                        textId = 16469;
                        break;
                    case 4:
                        textId = 16470;
                        break;
                    default:
                        textId = -1;
                        break;
                }
                OfflineStoreScreen store = OfflineStoreScreen.getInstance();
                boolean placeable;
                if (textId == -1) {
                    placeable = true;
                } else {
                    placeable = false;
                }
                // Labels 9 and 13 are toggled only when their visibility differs from placeable,
                // while label 6 is set on every move.
                if (store.getLabel(9).isVisible() != placeable) {
                    store.getLabel(9).setActive(placeable);
                }
                Unit pending = CityManager.getInstance().currentCity.pendingBuilding;
                // Label 13 is touched only when a pending building exists and its catalog entry
                // reports isBelowGoal.
                if (pending != null && CatalogIndex.getInstance().findItem(pending.getItemKey()).isBelowGoal()
                        && store.getLabel(13).isVisible() != placeable) {
                    store.getLabel(13).setActive(placeable);
                }
                store.getLabel(6).setActive(!placeable);
                if (!placeable) {
                    store.getLabel(6).setIndexText(textId);
                }
            }
            // Recomputed on every move, so atRest and the button styling in applyCamera follow the
            // unit as it crosses blocked tiles.
            this.atRest = mode == 0;
            this.lastX = this.game.getX();
            this.lastY = this.game.getY();
            // Kind 0 shows the income the unit would earn in the current power-up mode; the panel
            // is checked for null first.
            if (kind == 0) {
                int bonus = this.game.computeIncome(true, PowerUpScene.getInstance().getState(), false);
                if (this.infoPanel != null) {
                    MessageBuilder message = TextManager.getTextHolder(16524).appendNumber(bonus, 1);
                    ArrayList<TextArg> parts = message.parts;
                    String text = message.build();
                    this.infoPanel.setRewardList(16524, parts, text);
                }
            } else if (kind == 1) {
                float fraction = this.game.getProgress();
                this.game.scene.updateBonuses(-1, PowerUpScene.getInstance().getState());
                MessageBuilder message = TextManager.getTextHolder(16526).appendFloat(fraction);
                ArrayList<TextArg> parts = message.parts;
                String text = message.build();
                this.infoPanel.setRewardList(16526, parts, text);
            } else if (kind == 8) {
                Unit unit = this.game;
                if (unit.dragging) {
                    if (unit.anchorPoints == null) {
                        unit.startDrag();
                    } else {
                        GameWorld.snapToTile(unit.getX(), unit.getY());
                        int tileX = GameWorld.tileX;
                        int tileY = GameWorld.tileY;
                        int reach = unit.getReach();
                        // The shift puts anchorPoints[0] at the unit position minus (reach*128 +
                        // 64) in x and at the unit's y; e.g. reach 1 and x 500 move it to x 308.
                        // The other three points keep their offsets from it.
                        int dx = (int) (unit.getX() - ((reach << 7) + 64)) - unit.anchorPoints[0].x;
                        int dy = (int) unit.getY() - unit.anchorPoints[0].y;
                        // anchorPoint becomes the snapped tile moved back by reach in x, which
                        // markReachable then uses as the scan origin.
                        unit.anchorPoint.set(tileX - reach, tileY);
                        unit.anchorPoints[0].set(unit.anchorPoints[0].x + dx, unit.anchorPoints[0].y + dy);
                        unit.anchorPoints[1].set(unit.anchorPoints[1].x + dx, unit.anchorPoints[1].y + dy);
                        unit.anchorPoints[2].set(unit.anchorPoints[2].x + dx, unit.anchorPoints[2].y + dy);
                        unit.anchorPoints[3].set(unit.anchorPoints[3].x + dx, unit.anchorPoints[3].y + dy);
                    }
                }
                if (this.game.anchorPoint != null) {
                    markReachable(this.game.anchorPoint.x, this.game.anchorPoint.y, this.game.getReach());
                }
            }
            this.currentMode = PowerUpScene.getInstance().getState();
        }
        // These run every frame whether or not the unit moved.
        applyCamera();
        this.game.behaviour.updateAll();
        this.marker.update(time);
    }

    /**
     * Hands the widget to the unit's behaviour list and stops listening on ScreenManager once that
     * list is empty after the add.
     */
    @Override
    public final void onMessage(GroupNode widget) {
        this.game.behaviour.add(widget);
        if (this.game.behaviour.widgets.size() == 0) {
            ScreenManager.getInstance().removeListener(this);
        }
    }

    @Override
    public final void draw() {
        new NodeRenderer();
        NodeRenderer layer;
        // With snapToGrid on and either flag set, the fix layer is drawn instead of the main
        // layer.
        if (GameConfig.snapToGrid && (this.game.flagA || this.game.flagB)) {
            layer = this.game.fix;
        } else {
            layer = this.game.mainLayer;
        }
        layer.alpha = this.game.alpha;
        layer.setPositionVec(((GameEntity) this.game).position);
        BatchRenderer body = this.game.bodyNode;
        // The highlight renderer and marker go on layer 116, the unit's layer and body on layer
        // 117.
        RenderLayers.addDrawable(this.clickListener, 116);
        this.game.visible = true;
        RenderLayers.addDrawable(layer, 117);
        RenderLayers.addDrawable(body, 117);
        // The marker pivot is reset on every draw so it follows the unit while dragged.
        this.marker.setPivot(this.game.getX(), this.game.getY(), this.game.getZ());
        RenderLayers.addDrawable(this.marker, 116);
    }

    /**
     * All three input queries return true unconditionally.
     */
    @Override
    public final boolean isPressed() {
        return true;
    }

    @Override
    public final boolean isReleased() {
        return true;
    }

    @Override
    public final boolean isHeld() {
        return true;
    }

    /**
     * Sets up editing for the unit: buttons, hint, info panel, overlay and marker. applyCamera
     * needs atRest set first, and lastX/lastY are seeded so update starts from the current
     * position.
     */
    @Override
    public final void onEnter() {
        isActive = true;
        if (DeviceProfile.foliageSwayEnabled) {
            wasPaused = true;
        }
        boolean showButtons;
        // Action buttons appear only for a unit not picked from the store, not a StatusPanel, and
        // only after quest 25 is completed; a BattleScene with an unplayable controller also hides
        // them.
        if (!this.game.inSelection && !(this.game instanceof StatusPanel)
                && QuestManager.getInstance().getQuestById(25).completed) {
            showButtons = true;
        } else {
            showButtons = false;
        }
        if (showButtons && this.game instanceof BattleScene) {
            BattleScene battle = (BattleScene) this.game;
            if (battle.hasController() && !battle.controller.isPlayable()) {
                showButtons = false;
            }
        }
        ListenerScreen.getInstance().updateButtons(showButtons);
        if (HintOverlay.getInstance().running) {
            HintOverlay.getInstance().resume();
        }
        // Only kinds 0 and 1 refresh the button panel, taking three button states from the unit
        // for the current power-up mode.
        if (this.game.computeMask(26) == 0 || this.game.computeMask(26) == 1) {
            ButtonPanelScreen.getButtonPanelScreen().onBack();
            boolean[] states = new boolean[3];
            this.game.fillButtonStates(states, PowerUpScene.getInstance().getState());
            ButtonPanelScreen.getButtonPanelScreen().setButtonStates(states[0], states[1], states[2]);
        }
        this.atRest = this.game.getPlacementState() == 0;
        this.game.editing = true;
        applyCamera();
        ListenerScreen.getInstance().addListener(this);
        // The hit tester covers the main layer's node and is installed as the unit's overlay until
        // onExit clears it.
        QuadHitTester hitTester = new QuadHitTester(this, this.game.mainLayer.node, 0);
        this.game.setOverlay(hitTester);
        int width = this.game.computeMask(1);
        int depth = this.game.computeMask(2);
        // Marker animation chosen from masks 1 and 2; anything unlisted uses animation 1.
        int animation;
        resolved: {
            // Inner cases set animation and break resolved, skipping the default; break fallback
            // leaves the outer switch and reaches animation = 1. E.g. width 2, depth 3 gives 45,
            // while width 3, depth 1 gives 1.
            fallback: switch (width) {
                case 1:
                    switch (depth) {
                        case 1:
                            animation = 10;
                            break;
                        case 2:
                            animation = 43;
                            break;
                        default:
                            break fallback;
                    }
                    break resolved;
                case 2:
                    switch (depth) {
                        case 1:
                            animation = 42;
                            break;
                        case 2:
                            animation = 11;
                            break;
                        case 3:
                            animation = 45;
                            break;
                        default:
                            break fallback;
                    }
                    break resolved;
                case 3:
                    switch (depth) {
                        case 2:
                            animation = 44;
                            break;
                        case 3:
                            animation = 12;
                            break;
                        default:
                            break fallback;
                    }
                    break resolved;
                case 4:
                    animation = 13;
                    break resolved;
                case 5:
                    animation = 15;
                    break resolved;
                case 6:
                    animation = 48;
                    break resolved;
                case 7:
                    animation = 49;
                    break resolved;
                case 8:
                    animation = 46;
                    break resolved;
                case 10:
                    animation = 34;
                    break resolved;
                default:
                    break;
            }
            animation = 1;
        }
        this.marker = new TransformedSprite();
        this.marker.setSprite(SpriteLoader.getSprite(8));
        this.marker.setPivot(this.game.getX(), this.game.getY(), this.game.getZ());
        // Animation plays with -1 as its second argument and uses sprite 8.
        this.marker.play(animation, -1);
        this.marker.setScale(1.0F);
        this.clickListener = new HighlightRenderer(this);
        this.game.beginDrag();
        this.lastX = this.game.getX();
        this.lastY = this.game.getY();
        // The info panel starts from the unit's cost for kind 0 and its progress for kind 1;
        // update later switches kind 0 to income.
        if (this.game.computeMask(26) == 0 || this.game.computeMask(26) == 1) {
            this.infoPanel = PulsingPanel.obtain();
            this.infoPanel.camera = this.game;
            this.infoPanel.onBack();
            if (this.game.computeMask(26) == 0) {
                MessageBuilder message = TextManager.getTextHolder(16524).appendNumber(this.game.getCost(), 1);
                ArrayList<TextArg> parts = message.parts;
                String text = message.build();
                this.infoPanel.setRewardList(16524, parts, text);
            } else {
                MessageBuilder message = TextManager.getTextHolder(16526).appendFloat(this.game.getProgress());
                ArrayList<TextArg> parts = message.parts;
                String text = message.build();
                this.infoPanel.setRewardList(16526, parts, text);
            }
        }
        this.game.bodyNode.forceVisible = true;
        this.game.updateTileOccupant(this.game.scene.tileMap);
        // The sound is placed at the screen x that the unit's centre projects to.
        SoundManager.playSound(74,
                (int) CityManager.getInstance().cityView.project(this.game.getCenterX(), this.game.getY(),
                        this.game.getZ())[0]);
    }

    /**
     * Tears down onEnter's setup. If this unit is still the world's pending building, is not from
     * the store and is not stashed, it is put back at its saved position.
     */
    @Override
    public final void onExit() {
        isActive = false;
        // onBegin clears pendingBuilding before calling onExit, so a removed building skips this
        // restore.
        if (CityManager.getInstance().currentCity.pendingBuilding == this.game && !this.game.inSelection
                && !this.game.stashed) {
            this.game.restorePosition();
            this.game.placeBuilding(CityManager.getInstance().currentCity);
        }
        this.game.setOverlay((QuadHitTester) null);
        // A last update runs with the overlay already cleared, syncing tiles and labels for the
        // final position.
        update(GLLib.getFrameTime());
        this.game.setLayersFlag(false);
        ListenerScreen.getInstance().resume();
        ListenerScreen.getInstance().listeners.remove(this);
        ButtonPanelScreen.getButtonPanelScreen().resume();
        if (this.marker != null) {
            this.marker.reset();
        }
        this.game.bodyNode.forceVisible = false;
        // Runs after forceVisible is cleared, so the tile map gets the unit's normal state.
        this.game.updateTileOccupant(this.game.scene.tileMap);
        this.game.editing = false;
        PulsingPanel.obtain().resume();
        if (DeviceProfile.foliageSwayEnabled) {
            wasPaused = false;
        }
    }

    @Override
    public final void onEnter3() {
        // Both the removal path (onBegin) and the placement path (onOpen) can open ItemBuyDialog
        // with this state as purchaseListener. pendingAction tells the two apart and is cleared after the
        // retry.
        if (this.pendingAction) {
            onBegin();
            this.pendingAction = false;
        } else {
            onOpen();
        }
    }

    @Override
    public final void onExit2() {}

    /**
     * Removes the world's pending building if resource 3 covers its price (an equal amount is
     * enough). Otherwise it opens the buy dialog, and onEnter3 calls it again after the purchase.
     */
    @Override
    public final void onBegin() {
        GameWorld world = CityManager.getInstance().currentCity;
        int entityId;
        // The id is read before the resource check so quest event 120 can still use it after the
        // building is cleared.
        int eventEntityId = entityId = world.pendingBuilding.entityId;
        int price = OdsTables.getIntValue(0, 15, entityId);
        if (price <= Resources2.getResourceAmount(3)) {
            Resources2.applyResourceGain(3, -price);
            UpgradeMenu2.getInstance().onItemChanged(3);
            // After paying, the removal steps run only if a pending building still exists, but
            // quest event 120 is still dispatched.
            if (world.pendingBuilding != null) {
                world.pendingBuilding.mainLayer.node.setScale(0.7F, 0.7F, 1.0F);
                // Light and tint 0.7: 0.7 * 255 = 178 on each channel.
                world.pendingBuilding.setTint(178, 178, 178);
                world.pendingBuilding.setLayersFlag(true);
                world.pendingBuilding.setLayer(8);
                RewardSlot controller;
                // The controller is captured now because the building leaves the world below; it
                // is reset at the end.
                if (world.pendingBuilding instanceof BattleScene) {
                    controller = ((BattleScene) world.pendingBuilding).controller;
                } else {
                    controller = null;
                }
                DropTable dropTable = DropTable.createForCategory(0);
                Unit building = world.pendingBuilding;
                int buildingId = building.entityId;
                int kind = building.computeMask(26);
                dropTable.createTrade((int) building.getX(), (int) building.getY(), (int) building.getZ());
                int buildingPrice = OdsTables.getIntValue(0, 15, buildingId);
                // Pending counts and limit come from PendingCounter only when it is enabled;
                // otherwise 0 and the building price are reported.
                StatsReporter.trackGroupEvent(241221, building, 1,
                        PendingCounter.isEnabled() ? PendingCounter.getPendingCount() : 0, 0, -1, buildingPrice, -1,
                        230525, 0, PendingCounter.isEnabled() ? PendingCounter.getPendingLimit() : buildingPrice, 0);
                StatsReporter.trackItemEvent(0, 231684, 0, dropTable);
                world.removeEntity(building);
                // building is the pending building until removeEntity; detachFrom runs only if
                // that call replaced world.pendingBuilding.
                if (building != world.pendingBuilding) {
                    building.detachFrom(world);
                }
                world.pendingBuilding = null;
                building.removeFromScene();
                // pendingBuilding is null by now, so if the building's state is a BoardState its
                // onExit won't re-place it.
                building.getCurrentState().onExit();
                TileManager.removeEffect(building);
                OrderManager.tickBuilding(kind, building);
                world.setScreen(new VideoBubbleScreen());
                AccidentManager accidents = AccidentManager.getInstance();
                // Accidents tied to this building id are disabled only when no other building with
                // that id remains. The loop runs backwards so removals don't shift indices still
                // to be checked.
                if (world.findBuildingById(buildingId) == null) {
                    for (int i = accidents.enabledIndices.size() - 1; i >= 0; i--) {
                        if (OdsTables.getIntValue(37, 3,
                                accidents.allAccidents.get(accidents.enabledIndices.get(i).intValue())
                                        .getSceneId()) == buildingId) {
                            accidents.enabledIndices.remove(i);
                        }
                    }
                }
                // Kind 8 recalculates income without pause and then falls through to kind 1's
                // score update; kind 0 recalculates with the world's paused flag.
                switch (kind) {
                    case 0:
                        world.recalculateIncome(world.paused);
                        break;
                    case 8:
                        world.recalculateIncome(false);
                    case 1:
                        world.updateScores(true, true);
                        break;
                    default:
                        break;
                }
                world.notifyListenersDone(building);
                AchievementTracker.getInstance().updateCountsByType(kind, buildingId);
                AchievementTracker.refreshCountForType(kind);
                if (controller != null) {
                    controller.reset();
                }
                SoundManager.playSound(25, GLLib.getScreenWidth() >> 1);
            }
            QuestManager.getInstance().dispatchEvent(120, eventEntityId, 0, 0, 0);
        } else {
            // The removal is retried through onEnter3 once the dialog's purchase completes.
            this.pendingAction = true;
            ItemBuyDialog.getInstance().showItem(price, 123359);
            ItemBuyDialog.getInstance().purchaseListener = this;
        }
    }

    @Override
    public final void onEnd() {}

    /**
     * Confirms placement, but only while atRest. A blocked spot just flips atRest and restyles the
     * button. A store unit must first be paid for or have hasPending() true before it is placed,
     * added to the world and the turn ended.
     */
    @Override
    public final void onOpen() {
        if (this.atRest) {
            // A unit that has become unplaceable since atRest was set loses atRest here instead of
            // being placed.
            if (this.game.getPlacementState() != 0) {
                this.atRest = false;
                applyCamera();
            } else {
                // Kept locally because endTurn clears game.inSelection, and the score update at
                // the end still needs the original value.
                boolean inSelection = this.game.inSelection;
                if (inSelection) {
                    // A store unit without hasPending() is never placed here: tier 3 opens the buy
                    // dialog (onEnter3 calls back into onOpen), tier 4 opens the shop for the
                    // shortfall in resource 4, and other tiers just return.
                    if (!this.game.hasPending()) {
                        ResourceGoal goal = CatalogIndex.getInstance().findItem(this.game.getItemKey());
                        int cost = Unit.computeAmount(this.game.computeMask(26), this.game.entityId,
                                (int) goal.progress);
                        if (goal.tier == 3) {
                            ItemBuyDialog.getInstance().showItem(cost, 123359);
                            ItemBuyDialog.getInstance().purchaseListener = this;
                            return;
                        }
                        if (goal.tier == 4) {
                            int missing = cost - Resources2.getResourceAmount(4);
                            IapMenuLayer.getInstance().openShop(missing);
                            StatsReporter.trackSectionEvent(123359, 111829);
                        }
                        return;
                    }
                    // Kind 3 store units consume a turn as they are placed.
                    if (this.game.computeMask(26) == 3) {
                        this.game.consumeTurn();
                    }
                }
                GameWorld world = CityManager.getInstance().currentCity;
                this.game.placeBuilding(world);
                // Only store units are newly added to the world; an already placed BattleScene
                // sends quest event 121 instead.
                if (inSelection) {
                    world.addEntity(this.game);
                    OfflineStoreScreen.getInstance().refreshItemStates();
                } else if (this.game instanceof BattleScene) {
                    QuestManager.getInstance().dispatchEvent(121, this.game.entityId, 0, 0, 0);
                }
                // Marks the layer order as unsorted so the moved unit is re-sorted.
                world.layersSorted = false;
                GameWorld.clearRedraw();
                SoundManager.playSound(15,
                        (int) CityManager.getInstance().cityView.project(this.game.getCenterX(), this.game.getY(),
                                this.game.getZ())[0]);
                this.game.setLayer(8);
                UpgradeMenu2.getInstance().onItemChanged(3);
                UpgradeMenu2.getInstance().onItemChanged(4);
                // endTurn clears pendingBuilding and inSelection and may switch the unit to
                // ActorScene when the world is paused.
                endTurn();
                if (this.game.stashed) {
                    this.game.stashed = false;
                }
                // The unit's menu is shown only when the world isn't paused.
                if (!world.paused) {
                    this.game.showMenu();
                }
                if (inSelection && this.game.computeMask(26) == 1) {
                    world.updateScores(true, false);
                }
            }
        }
    }

    /**
     * Cancels the move. A board unit is returned to its saved position and stashed or re-placed,
     * while a store unit is taken off the scene. endTurn is skipped when the world is paused and
     * the unit's placement state is neither 0 nor 4.
     */
    @Override
    public final void onClose() {
        int finishTurn = 1;
        SoundManager.playSound(75, GLLib.getScreenWidth() >> 1);
        int exited = 0;
        // When the world is paused the current state is not exited here; endTurn later hands
        // paused worlds to ActorScene.
        if (!CityManager.getInstance().currentCity.paused) {
            this.game.getCurrentState().onExit();
            exited = 1;
        }
        // finishTurn stays 1 for store units and stashed units; otherwise it becomes whether the
        // state was exited or the unit was re-placed.
        if (!this.game.inSelection) {
            this.game.restorePosition();
            if (this.game.stashed) {
                BoardPlacementScreen.getInstance().stashCard(this.game);
            } else {
                // Re-placing happens only for placement states 0 and 4, the same states in which
                // onOpen would allow placement or update shows no blocking text.
                int mode = this.game.getPlacementState();
                if (mode == 0 || mode == 4) {
                    this.game.placeBuilding(CityManager.getInstance().currentCity);
                    exited = 1;
                }
                finishTurn = exited;
            }
        } else {
            this.game.removeFromScene();
        }
        if (finishTurn != 0) {
            endTurn();
        }
    }

    /**
     * Asks for confirmation before removal: the dialog reports back to this state, and its label 2
     * shows the pending building's price from the same table onBegin charges.
     */
    @Override
    public final void onReset() {
        GameWorld world = CityManager.getInstance().currentCity;
        if (world.pendingBuilding != null) {
            DialogPopup.getInstance().showWith(16410, this);
            int price = OdsTables.getIntValue(0, 15, world.pendingBuilding.entityId);
            MessageBuilder message = TextManager.getTextHolder(16522).appendNumber(price, 1);
            ArrayList<TextArg> parts = message.parts;
            String text = message.build();
            DialogPopup.getInstance().getLabel(2).setItemsAndText(16522, parts, text);
        }
    }
}
