package com.solsatra.android.GAND.board;

import android.opengl.GLES20;

import com.solsatra.android.GAND.actor.BattleScene;
import com.solsatra.android.GAND.actor.BoardActor;
import com.solsatra.android.GAND.actor.BoardController;
import com.solsatra.android.GAND.actor.BoardLevel;
import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.actor.DailyReward;
import com.solsatra.android.GAND.actor.ParticleEmitter;
import com.solsatra.android.GAND.actor.ChargeActor;
import com.solsatra.android.GAND.actor.Wanderer;
import com.solsatra.android.GAND.actor.Indicator;
import com.solsatra.android.GAND.actor.Gauge;
import com.solsatra.android.GAND.actor.BonusScene;
import com.solsatra.android.GAND.actor.MovingPiece;
import com.solsatra.android.GAND.actor.IndexHolder;
import com.solsatra.android.GAND.actor.Team;
import com.solsatra.android.GAND.actor.PathMoveScene;
import com.solsatra.android.GAND.actor.SpecialFollower;
import com.solsatra.android.GAND.actor.Marker;
import com.solsatra.android.GAND.actor.SkipPriceActor;
import com.solsatra.android.GAND.actor.StatusPanel;
import com.solsatra.android.GAND.actor.SwitchableActor;
import com.solsatra.android.GAND.actor.TimerActor;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.actor.Walker;
import com.solsatra.android.GAND.actor.Visitor;
import com.solsatra.android.GAND.board.transition.AttractState;
import com.solsatra.android.GAND.board.transition.FadeOutState;
import com.solsatra.android.GAND.board.transition.TransitionScreen;
import com.solsatra.android.GAND.board.tutorial.TutorialState;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.rewards.BonusRewardPanel;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.quest.QuestStep;
import com.solsatra.android.GAND.event.EventPoints;
import com.solsatra.android.GAND.minigame.LevelScreen;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.listener.HitRegion;
import com.solsatra.android.GAND.listener.ObjectEventListener;
import com.solsatra.android.GAND.listener.TileHitTester;
import com.solsatra.android.GAND.landmark.Landmarks;
import com.solsatra.android.GAND.actions.BaseSkill;
import com.solsatra.android.GAND.accident.EventRewardDispatcher;
import com.solsatra.android.GAND.accident.AreaRegistry;
import com.solsatra.android.GAND.accident.MaterialTable;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.AchievementTracker;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.PathRouter;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.gllib.timer.TimerManager;
import com.solsatra.android.GAND.accident.TouchHandler;
import com.solsatra.android.GAND.accident.TrafficManager;
import com.solsatra.android.GAND.accident.TileManager;
import com.solsatra.android.GAND.npc.NpcConfig;
import com.solsatra.android.GAND.npc.NpcSpots;
import com.solsatra.android.GAND.promo.PromoSpots;
import com.solsatra.android.GAND.actor.TouchZone;
import com.solsatra.android.GAND.promo.offer.OfferSpots;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.render.ClippedRenderer;
import com.solsatra.android.GAND.render.EffectLayers;
import com.solsatra.android.GAND.render.GridOverlayRenderer;
import com.solsatra.android.GAND.render.MarkerSprite;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.RenderTargetHolder;
import com.solsatra.android.GAND.render.SequenceController;
import com.solsatra.android.GAND.render.SpriteInstance;
import com.solsatra.android.GAND.scene.BaseScene;
import com.solsatra.android.GAND.scene.ButtonState;
import com.solsatra.android.GAND.scene.BoardState;
import com.solsatra.android.GAND.scene.ActorScene;
import com.solsatra.android.GAND.scene.TapSelectState;
import com.solsatra.android.GAND.scene.VideoBubbleScreen;
import com.solsatra.android.GAND.ui.state.TwoPhaseSlideState;
import com.solsatra.android.GAND.ui.state.IntroAction;
import com.solsatra.android.GAND.scene.cutscene.IntroScene;
import com.solsatra.android.GAND.ui.state.UpgradeSequence;
import com.solsatra.android.GAND.ui.state.PanelSlideInState;
import com.solsatra.android.GAND.ui.state.TargetAction;
import com.solsatra.android.GAND.ui.state.MultiStepSlideState;
import com.solsatra.android.GAND.screen.BoardPlacementScreen;
import com.solsatra.android.GAND.screen.DialogScreen;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.UpgradeMenu2;
import com.solsatra.android.GAND.screen.InfoPanel;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.view.SpawnArea;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.FrameBuffer;
import com.solsatra.gllib.anim.Noise;
import com.solsatra.gllib.anim.SpriteData;
import com.solsatra.gllib.anim.Texture;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.OrthoCamera;
import com.solsatra.gllib.camera.Skeleton;
import com.solsatra.gllib.pack.PackFacade;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;

public final class GameWorld implements TouchHandler {
    /**
     * Rotates through 0, 1 and 2 each time update's levelTimer runs out, and is copied into
     * SpawnManager.kind at that moment.
     */
    private int cycleIndex;
    public Gauge mainBuilding;
    /**
     * For each concrete entity class, the lists an entity of that class belongs to. Filled lazily
     * by registerEntityLists the first time a class is added or removed, and read through
     * getEntityLists, which hands back a clone.
     */
    private HashMap<Class, ArrayList<ArrayList<GameEntity>>> entityListsByClass;
    public SpriteInstance overlayMesh;
    /**
     * Sum of the positive getBonusPoints values of bonusSources plus an optional quest boost,
     * rebuilt by updateScores when its points flag is set.
     */
    public float totalPoints;
    public DailyReward secondaryBuilding;

    public SkipPriceActor playerCharacter;
    public BoardLevel secondaryCharacter;
    public OrthoCamera particleBatch;

    /**
     * Screen position of the drag: the last touch in placeBuilding and resumePlacement, the touch
     * minus the drag offset in moveSelectedTo.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Level script rows. cmd[0] is the opcode, cmd[2] and cmd[3] are x and half of y, and for
     * point commands the row's index is the point id. resetLevel sets it to null, so runScript and
     * loadBuildingsFromScript need it loaded again before any later call.
     */
    public short[][] scriptCommands;
    /**
     * Holds the camera zoom angle captured by adjustCameraForPlacement just before it tweens to
     * the maximum zoom.
     */
    public float scoreBase;
    public TransitionScreen dialog;
    /**
     * pixelX and pixelY are the world pixel results of setCursorFromTile and setPixelFromScreen;
     * tileX and tileY below are the tile results of snapToTile. snapToTile also overwrites pixelX,
     * because it calls setCursorFromTile twice.
     */
    public static int pixelX;
    public static int pixelY;
    public static int tileX;   // map column (written by pixelToTile)
    public static int tileY;   // map row
    public static boolean needsRedraw;

    /**
     * Starts at -1; openDialog sets it to 1 before entering build mode.
     */
    public int placementMode = -1;
    /**
     * Milliseconds left in the current spawn cycle. update counts it down and resets it to 180000,
     * which is three minutes.
     */
    public int levelTimer = 180000;

    public TileMap tileMap = null;
    /**
     * The debug tile grid, queued by BaseScene while DeviceProfile.motionBlurEnabled (the debug
     * menu's switch 37) is on.
     */
    public GridOverlayRenderer cameraSettings = null;
    /**
     * Points from script ids 0 to 6, inserted by index in runScript and read by getSpawnPoint.
     */
    public ArrayList<Point2> keyPoints = new ArrayList<>();


    /**
     * The building being dragged: set by placeBuilding and cleared by cancelPlacement. setEditMode
     * does not switch it to ActorScene, and highlightBuildings does not dim it.
     */
    public Unit pendingBuilding = null;
    public Unit lastBuilding = null;
    /**
     * Offset from the finger to the projected building position. Zero means not yet measured:
     * placeBuilding and updateCursorOffset measure it only then, and suspend resets both values.
     */
    private int dragOffsetX = 0;
    private int dragOffsetY = 0;

    private static boolean skipIntro = false;
    private static boolean tapEnabled = true;

    /**
     * Eight (dx, dy) pairs: the four diagonals at 8 pixels, then left, right, down and up at 16.
     * moveSelectedTo multiplies a pair by its step count, so step 2 of the fifth pair gives (-32,
     * 0).
     */
    private static final int[] neighbourOffsets = new int[]{-8, 8, 8, 8, 8, -8, -8, -8,
                                                           -16, 0, 16, 0, 0, 16, 0, -16};
    /**
     * Counts per faction 0 to 2. They are raised by incrementSpawnCount, restored by
     * loadSpawnPoints and compared by pickMostSpawnedFaction, and a faction outside 0 to 2 throws.
     */
    public static int[] spawnCounts = new int[3];

    private static BoardScreen selectedEntity = null;

    private static int sparkTimer = 0;
    private static int sparkTimerLimit = 5;

    /**
     * Both flags hold the inverse of the argument passed to hideLabels or hideOverlays. The static
     * block starts both as visible.
     */
    private static boolean labelsVisible;
    private static boolean overlaysVisible;
    /**
     * flickerPhase, flickerEnabled and flickerPeriod are written and read by tickList;
     * flickerEnabled is set again before each entity's select.
     */
    public static int flickerPhase;
    public static boolean flickerEnabled;
    public static int flickerPeriod;
    /**
     * Screen size captured once when the class loads. It sizes the offscreen texture and the
     * viewport in renderToTexture.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Created by enterLevel only in tutorial mode with offscreen rendering. drawOffscreen and
     * renderToTexture need it to exist.
     */
    private static Texture offscreenTexture;



    /**
     * The build-mode flag. It changes only through setEditMode, which does nothing when the value
     * is unchanged, and resumeFromPause refuses to run while it is true.
     */
    public boolean paused = false;

    /**
     * Flock spawn points from script ids 162 to 171. spawnFlocks puts one Marker on each point it
     * does not skip.
     */
    public ArrayList<Point2> spawnPoints = new ArrayList<>();

    // Viewport boundaries
    public int[] viewBounds = new int[4];

    // Tile bounds read from the level script
    public int[] tileBounds = new int[4];

    /**
     * Four hit-test layers, all null until enterLevel creates them. flushWidgets sorts layers 0, 1
     * and 2 by depth and never sorts layer 3.
     */
    private ArrayList<HitRegion>[] widgetLayers = new ArrayList[4];


    /**
     * Widgets currently taking input. Every removal path in this class also drops the widget from
     * here, and unload clears the whole list.
     */
    public ArrayList<HitRegion> activeWidgets = new ArrayList<>();
    private boolean widgetsSorted = true;  // true once layer 0 has been sorted
    public boolean layersSorted = true;  // true once layers 1 and 2 have been sorted
    public ArrayList<ObjectEventListener> listeners = new ArrayList<>();
    public ArrayList<Collectable> pendingEvents = new ArrayList<>();




    /**
     * Holds the BoardScreen zones, because registerEntityLists sends BoardScreen here, and getCity
     * casts every entry back.
     */
    public ArrayList<GameEntity> cities = new ArrayList<>();
    /**
     * BonusRewardPanel entities, as registerEntityLists routes them.
     */
    public ArrayList<GameEntity> decorations = new ArrayList<>();
    /**
     * BoardView layers; findCharacterById casts every entry to BoardView.
     */
    public ArrayList<GameEntity> characters = new ArrayList<>();
    /**
     * Every Unit. Most queries below cast each entry to Unit and read its kind through
     * computeMask(26).
     */
    public ArrayList<GameEntity> buildings = new ArrayList<>();
    /**
     * Units whose table 0 column 26 value is 1. getEntityLists appends this list for them, so they
     * sit in buildings as well, and updateScores reads only this list.
     */
    private ArrayList<GameEntity> bonusSources = new ArrayList<>();
    /**
     * Markers made by spawnFlocks. refreshFlocks builds routeMesh from this list.
     */
    private ArrayList<GameEntity> hudEntities = new ArrayList<>();
    /**
     * Walker entities. update removes pedestrians through removeEntity, which takes them out of
     * this list too.
     */
    public ArrayList<GameEntity> sprites = new ArrayList();
    public ArrayList<GameEntity> specialBuildings = new ArrayList<>();
    /**
     * TimerActor entities; scaleOrnaments and getHighlightList cast every entry to TimerActor.
     */
    public ArrayList<GameEntity> ornaments = new ArrayList<>();
    /**
     * Indicator entities, scaled together by scaleBuildings.
     */
    public ArrayList<GameEntity> scaledBuildings = new ArrayList<>();
    /**
     * MovingPiece entities. removeEntity calls releasePieces on them before taking them out of the
     * lists.
     */
    public ArrayList<GameEntity> jobs = new ArrayList<>();
    /**
     * Wanderer entities, as registerEntityLists routes them.
     */
    public ArrayList<GameEntity> factories = new ArrayList<>();
    /**
     * QuestStep markers. setEditMode takes them off the scene in build mode, and
     * removeMovingEntity and updateSliders cast every entry.
     */
    public ArrayList<GameEntity> movingEntities = new ArrayList<>();
    /**
     * ParticleEmitter entities.
     */
    public ArrayList<GameEntity> effects = new ArrayList<>();
    /**
     * TouchZone entities.
     */
    public ArrayList<GameEntity> annotations = new ArrayList<>();
    /**
     * Building ids a quest step (operation 27) has flagged in this city.
     */
    public final BitSet buildingFlags = new BitSet();
    /**
     * The skills (BaseSkill) a stage sends into the city; a round mode's reset detaches them.
     */
    public ArrayList<GameEntity> targets = new ArrayList<>();

    /**
     * Three lists of buildings, one per service state 0 to 2, typed Object so each use casts.
     * recalculateIncome clears them, classifyBuilding fills them, and getUncovered hands one out.
     */
    private Object[] buildingsByState = new Object[]{new ArrayList<>(), new ArrayList<>(),
                                                     new ArrayList<>()};
    /**
     * Added to or removed from the scene by setEditMode. initStatusTracker initialises it and
     * loadSpawnPoints restores it from key 7041.
     */
    public SwitchableActor statusTracker = new SwitchableActor();


    /**
     * The animated selection path. startMoveAnimation starts it, update extends it while it is
     * active, and clearPath stops it.
     */
    public SequenceController selectionPath = new SequenceController();

    /**
     * Mesh rebuilt by refreshFlocks from the flock markers in hudEntities.
     */
    public ClippedRenderer routeMesh = new ClippedRenderer(null, MaterialTable.getMaterial(3));

    /**
     * Per bonus type (computeMask(134)), the sum of table 0 column 135 over bonusSources, rebuilt
     * by updateScores when its byType flag is set.
     */
    public HashMap<Integer, Float> bonusByType = new HashMap<>();

    /**
     * The array that computeBonuses adds into and returns. Nothing here clears it, so getMoods
     * seeds it first, and callers receive this same shared array.
     */
    private int[] bonusTotals = new int[3];

    /**
     * Number of unsuspended buildings classified since recalculateIncome last reset it to 0.
     */
    private int buildingCount = 0;

    /**
     * Seed tiles for the road walk. updateRoadConnections works on a clone, so the walk's queue
     * never changes this list.
     */
    ArrayList<BoardTile> dirtyTiles = new ArrayList<>();

    public boolean inputLocked = false;




    /**
     * Set true by renderToTexture and never reset in this class.
     */
    public boolean rendered = false;



    /**
     * The input and update mode. setScreen swaps it, calling onExit on the old one before onEnter
     * on the new one, and update runs it first each frame.
     */
    public BaseScene currentScreen = new VideoBubbleScreen();

    /**
     * Road and prop meshes. buildRoadDecor builds them and releaseResources frees them.
     */
    public EffectLayers weatherFx;

    /**
     * Stored inverted: hideOverlays(true) makes areOverlaysVisible return false. setEditMode hides
     * overlays for as long as build mode lasts.
     */
    public static void hideOverlays(boolean hidden) {
        overlaysVisible = !hidden;
    }

    public static void hideLabels(boolean hidden) {
        labelsVisible = !hidden;
    }

    /**
     * The tutorial's control locks: one-finger scrolling, pinch zoom and taps on the city's
     * widgets.
     */
    public static void setScrollEnabled(boolean enabled) {
        CameraController.setDragEnabled(enabled);
    }

    public static void setZoomEnabled(boolean enabled) {
        CameraController.setZoomEnabled(enabled);
    }

    /**
     * Besides the flag, every widget of the current city is switched. That city must have run
     * enterLevel, because setWidgetsEnabled walks all four of its widget layers.
     */
    public static void setTapEnabled(boolean enabled) {
        tapEnabled = enabled;
        CityManager.getInstance().currentCity.setWidgetsEnabled(enabled);
    }

    /**
     * False while the tutorial has taps on the city turned off (setTapEnabled).
     */
    public static boolean isInteractive() {
        return tapEnabled;
    }

    public static void setSkipIntro(boolean value) {
        skipIntro = value;
    }

    /**
     * The tile map and debug grid are created here. The light position is set on BatchRenderer
     * globally, not per world, so every world shares it.
     */
    public GameWorld(boolean isLargeScreen) {
        this.tileMap = new TileMap();
        this.cameraSettings = new GridOverlayRenderer();

        this.weatherFx = new EffectLayers(isLargeScreen);

        BatchRenderer.updateLight(-5000.0f, 0.0f, 10000.0f);

        // viewBounds keeps the central region of the screen: 1/10 to 9/10 of the width and 1/6 to
        // 5/6 of the height. On a 1280 by 720 screen that is 128, 120, 1152 and 600.
        this.viewBounds[0] = GLLib.getScreenWidth() / 10;
        this.viewBounds[1] = GLLib.getScreenHeight() / 6;
        this.viewBounds[2] = (GLLib.getScreenWidth() * 9) / 10;
        this.viewBounds[3] = (GLLib.getScreenHeight() * 5) / 6;
    }

    /**
     * Places one entity for each type id whose table 0 column 23 value is 1, searching rings of
     * tiles for a free footprint. A placed id stays in typeIds, so reloadLevel's loop calls again
     * and adds another copy. An id leaves the list only when no free area is found or its column
     * 23 value is not 1, so repeated calls fill the map until every type fails.
     */
    private void placeEntities(ArrayList<Integer> typeIds, boolean isSpecial, float x, float y, int maxRange, boolean quiet) {
        for (int i = 0; i < typeIds.size(); i++) {
            if (OdsTables.getIntValue(0, 23, typeIds.get(i).intValue()) == 1) {
                Unit entity;
                if (isSpecial) {
                    entity = new PathMoveScene();
                } else {
                    entity = new BattleScene();
                }
                entity.entityId = typeIds.get(i).intValue();
                addEntity(entity);
                // Each new entity is spawned at the previous placement's position (x and y are
                // updated below); the loop then moves it to the free tile it finds.
                entity.spawn(this, x, y, 0.0f);

                // The level is capped only when computeMask(3) - 1 reaches maxRange. With
                // computeMask(3) = 3 and maxRange 2, dist is 2 and the level becomes 2; with
                // computeMask(3) = 2 it stays as spawned.
                int dist = entity.computeMask(3) - 1;
                if (dist >= maxRange) {
                    entity.setLevel(maxRange);
                }

                TileMap map = entity.scene.tileMap;
                // computeMask(1) and computeMask(2) are the footprint width and height in tiles,
                // and the random start keeps the footprint inside the map.
                int width = entity.computeMask(1);
                int height = entity.computeMask(2);
                int startX = MathUtil.randomIntInRange(0, map.width - width);
                int startY = MathUtil.randomIntInRange(0, map.height - height);
                int radius = 1;
                // One flag per map side: left, right, top and bottom. The search gives up (placed
                // = 0) only after the ring has crossed all four sides.
                boolean[] edgesHit = {false, false, false, false};
                int placed;
                // Grow a square ring around a random start tile until a free area is found
                search: while (true) {
                    if (edgesHit[0] && edgesHit[1] && edgesHit[2] && edgesHit[3]) {
                        placed = 0;
                        break;
                    }
                    // Each pass scans the columns of the current ring from startX - radius to
                    // startX + radius. A column left of the map marks the left side and is
                    // skipped.
                    int tx = startX - radius;
                    scan: while (true) {
                        if (tx <= startX + radius) {
                            if (tx < 0) {
                                edgesHit[0] = true;
                                tx++;
                                continue;
                            }
                            // A column whose footprint would reach the right edge does not fit:
                            // the right side is marked and the ring grows by two before the scan
                            // restarts.
                            if (tx + width < map.width) {
                                for (int ty = startY - radius; ty <= startY + radius; ty++) {
                                    // A row above the map marks the top side. A row whose
                                    // footprint reaches the bottom marks the bottom side and ends
                                    // this column's rows.
                                    if (ty < 0) {
                                        edgesHit[2] = true;
                                    } else {
                                        if (ty + height >= map.height) {
                                            edgesHit[3] = true;
                                            break;
                                        }
                                        // getAreaState returning 0 means the width by height area
                                        // at (tx, ty) is free. The entity is then moved to that
                                        // tile's centre pixel and its tile is recorded.
                                        if (entity.getAreaState(tx, ty, width, height) == 0) {
                                            setCursorFromTile(tx, ty, false);
                                            entity.setPositionXY(pixelX, pixelY);
                                            entity.setTile(tx, ty);
                                            placed = 1;
                                            break scan;
                                        }
                                        // Inner columns of the ring test only the top and bottom
                                        // rows, because the middle rows were tested by smaller
                                        // rings. With startY 10 and radius 2, column tx tests row
                                        // 8, then jumps to 11 and the loop's increment reaches 12.
                                        if (tx > startX - radius && tx < startX + radius && ty != startY + radius) {
                                            ty = startY + radius - 1;
                                        }
                                    }
                                }
                                tx++;
                                continue;
                            }
                            radius++;
                            edgesHit[1] = true;
                        }
                        // The whole ring was tried without a fit, so the radius grows by one and
                        // the scan starts again from the ring's left column.
                        radius++;
                        continue search;
                    }
                    break;
                }
                // Removing at i and stepping i back keeps the next id from being skipped. The
                // unplaced entity leaves every list through removeEntity.
                if (placed == 0) {
                    typeIds.remove(i);
                    i--;
                    removeEntity(entity);
                } else {
                    x = entity.getX();
                    y = entity.getY();
                    entity.attachTo(this);
                    // Only non-special entities count toward income: classifyBuilding files the
                    // entity into its service-state lists, and positive income is added to
                    // resource 2 without notification.
                    if (!isSpecial) {
                        int income = entity.computeIncome(false, -1, true);
                        classifyBuilding(entity);
                        if (income > 0) {
                            Resources2.addResourceSilently(2, income);
                        }
                    }
                }
            } else {
                typeIds.remove(i);
                i--;
            }
        }
    }


    /**
     * Adds tutorial marker entries for one script point. wpIdx < 0 does nothing, which is what
     * runScript passes for ids outside 141 to 161. Spring returns are skipped while
     * TutorialState.isPriorityEntries() holds, and other calls while isSecondaryEntries() holds.
     */
    public static void applyAuroraEffect(short[] wpData, int wpIdx, boolean isSpringReturn, boolean isOnBoardBeingReversed) {
        if (isSpringReturn) {
            TutorialState.getInstance();
            if (TutorialState.isPriorityEntries()) {
                return;
            }
        }
        if (!isSpringReturn) {
            TutorialState.getInstance();
            if (TutorialState.isSecondaryEntries()) {
                return;
            }
        }
        if (wpIdx >= 0) {
            // Script points store half the y value, so y is doubled, as it is for every script
            // point in this class.
            Point2 effectPos = new Point2(wpData[2], wpData[3] << 1);
            short effectType = wpData[6];
            Vec2 position = new Vec2(effectPos.x, effectPos.y);
            // Type 0 adds two entries 25 units from the point, at the random base angle plus 120
            // and plus 240 degrees; the first has type 0 and the second type 4. With base 30 they
            // sit at 150 and 270 degrees. The point itself goes to TrafficManager.routesHigh, not
            // to TutorialState. Any other type adds one entry at the point.
            if (effectType == 0) {
                // Two effects 120 degrees apart around the point, then the point itself is recorded
                float baseAngle = (float) MathUtil.randomIntInRange(0, 360);
                int i = 0;
                while (true) {
                    baseAngle += 120.0f;
                    GeomUtil.setPointOnCircle(GeomUtil.toRadians(baseAngle), 25.0f, effectPos.x, effectPos.y, position);
                    if (i == 2) {
                        TrafficManager.getInstance().routesHigh.add(effectPos);
                        return;
                    }
                    TutorialState.addEntry((short) (i == 0 ? 0 : 4), position, isSpringReturn, isOnBoardBeingReversed);
                    i++;
                }
            }
            TutorialState.addEntry(effectType, position, isSpringReturn, isOnBoardBeingReversed);
        }
    }

    /**
     * Entities not in a scene (getScene() null) are left as they are.
     */
    private static void setEntitiesActive(ArrayList<GameEntity> list, boolean active) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            GameEntity entity = list.get(i);
            if (entity.getScene() != null) {
                if (active) {
                    entity.setActive(true);
                } else {
                    entity.setActive(false);
                }
            }
        }
    }

    /**
     * Converts a tile to the pixel position of its centre on the staggered grid: x = tx * 128,
     * plus 64 on odd rows, and y = ty * 64. Without isLarge both get a further 64. Example: tile
     * (3, 5), not large, gives pixel (512, 384).
     */
    public static void setCursorFromTile(int tx, int ty, boolean isLarge) {
        pixelX = (tx << 7) + ((ty % 2) * 128 >> 1);
        pixelY = ty << 6;
        if (!isLarge) {
            pixelX += 64;
            pixelY += 64;
        }
    }

    public static void setSelectedEntity(BoardScreen entity) {
        selectedEntity = entity;
    }

    /**
     * Half-open test: the left and top edges are inside, the right and bottom edges are outside.
     */
    public static boolean isInsideRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    /**
     * Handles the landmark ids 479 to 491 and returns false for any other id, which makes
     * runScript log the id as unparsed. Ids 484 to 491 append waypoints in the order the script
     * lists them.
     */
    public static boolean parseAuroraCommand(int id, short[] data) {
        switch (id) {
            case 479:
                Landmarks.entranceX = data[2];
                Landmarks.entranceY = data[3] << 1;
                break;
            case 480:
                Landmarks.exitX = data[2];
                Landmarks.exitY = data[3] << 1;
                break;
            case 481:
                Landmarks.depotX = data[2];
                Landmarks.depotY = data[3] << 1;
                break;
            case 482:
                Landmarks.parkingX = data[2];
                Landmarks.parkingY = data[3] << 1;
                break;
            case 483:
                Landmarks.garageX = data[2];
                Landmarks.garageY = data[3] << 1;
                break;
            default:
                if (id >= 484 && id <= 491) {
                    Landmarks.waypoints.add(new Point2(data[2], data[3] << 1));
                    break;
                }
                return false;
        }
        return true;
    }

    /**
     * Each increment rebuilds the drop tables and reloads SkipPriceActor's parameters, so they
     * follow the new counts straight away.
     */
    public static void incrementSpawnCount(int faction) {
        spawnCounts[faction]++;
        DropTable.rebuildTables();
        SkipPriceActor.loadParams();
    }

    /**
     * Reads the zone grid and makes one BoardScreen per zone id. Outside preload mode this method
     * opens and closes the tile map pack itself; in preload mode enterLevel holds it open.
     */
    private void loadZones(boolean alternate, boolean newGame) {
        if (!GameConfig.preloadAssets) {
            PackFacade.openPack("/TILEMAPS");
        }
        byte[] header;
        if (alternate) {
            header = PackFacade.manager.readEntry(23);
        } else {
            header = PackFacade.manager.readEntry(18);
        }
        // The header gives the grid size as two shorts: columns at byte 0 and rows at byte 2.
        short columns = GLLib.readShort(header, 0);
        short rows = GLLib.readShort(header, 2);
        byte[] zoneData = alternate ? PackFacade.manager.readEntry(21) : PackFacade.manager.readEntry(19);
        int offset = 0;
        HashMap<Short, BoardScreen> zones = new HashMap<>();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                // Zone data is row-major, one short per cell, and -1 means no zone. Other values
                // are shifted up by one, so table 20 is read at row id - 1: a raw 0 becomes zone 1
                // and reads row 0.
                int zoneId = GLLib.readShort(zoneData, offset);
                if (zoneId != -1) {
                    zoneId++;
                    short id = (short) zoneId;
                    BoardScreen zone = zones.get(id);
                    if (zone == null) {
                        zone = new BoardScreen(this, id);
                        ArrayList<DropTable> rewards = new ArrayList<>();
                        int firstReward = OdsTables.getIntValue(20, 0, id - 1);
                        // The first two drop entries (columns 0/1 and 2/3) are added only when the
                        // reward value is not negative. The third (columns 4/5) is always added,
                        // so every zone has at least one.
                        if (firstReward >= 0) {
                            rewards.add(new DropTable(firstReward,
                                    OdsTables.getIntValue(20, 1, id - 1)));
                        }
                        int secondReward = OdsTables.getIntValue(20, 2, id - 1);
                        if (secondReward >= 0) {
                            rewards.add(new DropTable(secondReward,
                                    OdsTables.getIntValue(20, 3, id - 1)));
                        }
                        int thirdReward = OdsTables.getIntValue(20, 4, id - 1);
                        rewards.add(new DropTable(thirdReward, OdsTables.getIntValue(20, 5, id - 1)));
                        zone.sprites = rewards;
                        addEntity(zone);
                        zones.put(id, zone);
                    }
                    BoardTile tile = tileMap.getTile(col, row);
                    tile.owner = zone;
                    zone.cells.add(tile);
                    // A zone's height is taken from the first tile assigned to it (coords[5]). A
                    // height of -1 means none has been assigned yet.
                    if (zone.height == -1.0F) {
                        zone.height = tile.coords[5];
                    }
                }
                // The offset advances two bytes for every cell, including cells with -1.
                offset += 2;
            }
        }
        if (!GameConfig.preloadAssets) {
            PackFacade.manager.close();
        }
        // Bounds are computed once every cell is assigned, because a zone's cells are known only
        // after the whole grid is read. A new game also puts every zone into ButtonState.
        int size = cities.size();
        for (int i = 0; i < size; i++) {
            getCity(i).computeBounds();
            if (newGame) {
                getCity(i).changeState(new ButtonState(getCity(i)));
            }
        }
    }

    /**
     * Types 1 and 2 get a TileMapOverlay and any other type a BoardView. enterLevel passes {2} for
     * the alternate map and {0, 1} otherwise.
     */
    private void createLayers(int[] types) {
        for (int i = 0; i < types.length; i++) {
            addEntity(types[i] != 1 && types[i] != 2 ? new BoardView(types[i], tileMap) : new TileMapOverlay(types[i], tileMap));
        }
    }

    // Isometric grid: picks the closer of the two candidate tiles around the point
    public static void snapToTile(float px, float py) {
        // Removes the half-tile offset, then counts 64-pixel cells; the parity of col + row picks
        // which two staggered tile centres bracket the point. Example (200, 200): local (136,
        // 136), cell (2, 2) is even, so the candidates are tile (1, 2) at x 128 and tile (1, 3) at
        // x 192. The distances are 16 and 112, so tileX = 1 and tileY = 2. pixelX is overwritten
        // along the way.
        float localX = px - 64.0F;
        float localY = py - 64.0F;
        int col = (int) (localX / 64.0F);
        int row = (int) (localY / 64.0F);
        float scaledY = localY * 64.0F / 64.0F;
        int colA;
        int rowB;
        int colB;
        if ((col + row) % 2 == 0) {
            colA = col >> 1;
            rowB = row + 1;
            col++;
            colB = col >> 1;
        } else {
            colA = col + 1 >> 1;
            rowB = row + 1;
            colB = col >> 1;
        }
        setCursorFromTile(colA, row, true);
        int pixelA = GameWorld.pixelX;
        setCursorFromTile(colB, rowB, true);
        int pixelB = GameWorld.pixelX;
        if (Math.abs(pixelA - localX) + Math.abs((row << 6) - scaledY) < Math.abs(pixelB - localX) + Math.abs((rowB << 6) - scaledY)) {
            tileX = colA;
            tileY = row;
        } else {
            tileX = colB;
            tileY = rowB;
        }
    }

    /**
     * Runs from the end so that an entity removing itself from list during select does not make
     * the loop skip the next one.
     */
    public static void tickList(ArrayList<GameEntity> list, int dt) {
        for (int i = list.size() - 1; i >= 0; i--) {
            // With split updates, flickerEnabled is true for one index in every flickerPeriod.
            // With slot 3 of 10, indices 3, 13 and 23 are flagged. Every entity still gets
            // update() and must check the flag itself.
            flickerEnabled = !DeviceProfile.isLowMemory || i % flickerPeriod == flickerPhase;
            list.get(i).select(dt);
        }
    }

    public static void moveCamera(float x, float y, float z) {
        getCamera().setTarget(x, y, z);
    }

    /**
     * The count is at key 9042 and the records at 8042 + i. Each BonusRewardPanel loads itself
     * from its tags; nothing here adds it to a list.
     */
    public static void loadParticles(RecordStore store) {
        int count = store.get(Integer.valueOf(9042)).getInt(0);
        for (int i = 0; i < count; i++) {
            new BonusRewardPanel().loadFromTags(store.get(Integer.valueOf(i + 8042)).getRecords());
        }
    }

    /**
     * A failure during sorting is printed and swallowed, and the layer is used in whatever order
     * the sort left it.
     */
    public static void sortByDepth(ArrayList<HitRegion> list) {
        try {
            Collections.sort(list, new ItemOrderComparator());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sortByPriority(ArrayList<GameEntity> list) {
        try {
            Collections.sort(list, new AltItemOrderComparator());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the last touch position. It also leaves the tile in tileX and tileY, which
     * placeBuilding reads afterwards.
     */
    public static BoardTile findEntityAtScreen() {
        return findTileAt(InputManager.getLastX(), InputManager.getLastY());
    }

    /**
     * The camera is the one CityManager holds, shared by every world and not owned by this one.
     */
    public static CameraController getCamera() {
        return CityManager.getInstance().cityView;
    }

    public static void clearRedraw() {
        needsRedraw = false;
    }

    /**
     * Rebuilds the tutorial marker mesh only when TutorialState.dirty is set, but queues it on
     * render layer 3 on every call. Entries come in triples (Short type, Float x, Float y), the
     * layout addEntry stores. The fixed seed makes each rebuild pick the same random frames. A
     * type with one frame (table 4 column 2) always uses frame 0.
     */
    public static void renderEffectModels() {
        TutorialState effects = TutorialState.getInstance();
        if (effects.font != null) {
            if (TutorialState.dirty) {
                TutorialState.dirty = false;
                effects.font.releaseTarget();
                BatchRenderer.beginRecording();
                MathUtil.seedRandom(3238674L);
                int size = TutorialState.entries.size();
                for (int i = 0; i < size; i += 3) {
                    short modelType = (Short) TutorialState.entries.get(i);
                    if (TutorialState.isStepEnabled(modelType)) {
                        int frameCount = OdsTables.getIntValue(4, 2, modelType);
                        int frame = frameCount == 1 ? 0 : MathUtil.randomIntInRange(0, frameCount);
                        Skeleton model = TutorialState.createArrow(modelType,
                                ((Float) TutorialState.entries.get(i + 1)).floatValue(),
                                ((Float) TutorialState.entries.get(i + 2)).floatValue());
                        model.setScale(GameConfig.propScale, GameConfig.propScale, GameConfig.propScale);
                        model.drawBone(frame);
                    }
                }
                effects.font.target = BatchRenderer.endRecording();
            }
            RenderLayers.addDrawable(effects.font, 3);
        }
    }

    /**
     * Lets every building update its links to this world; updateRoadConnections calls it after the
     * walk.
     */
    private void refreshBuildingLinks() {
        ArrayList<GameEntity> buildings = this.buildings;
        int size = buildings.size();
        for (int i = 0; i < size; i++) {
            ((Unit) buildings.get(i)).attachTo(this);
        }
    }

    /**
     * Kinds 10 and 12 are cast to BoardActor. The warning shows when the building needs a
     * road and is either inactive or has no access.
     */
    private void updateServiceStates() {
        ArrayList<GameEntity> buildings = this.buildings;
        int size = buildings.size();
        for (int i = 0; i < size; i++) {
            Unit building = (Unit) buildings.get(i);
            int kind = building.computeMask(26);
            if (kind == 10 || kind == 12) {
                BoardActor service = (BoardActor) building;
                boolean warning;
                // && binds tighter than ||: no warning when the building needs no road, or when it
                // is active with an open path.
                if (!service.needsRoad() || service.isActive() && service.isPathOpen(false)) {
                    warning = false;
                } else {
                    warning = true;
                }
                service.setLocked(warning);
            }
        }
    }

    /**
     * With throttleEffects on, sparkTimer counts spawn points across calls. Once it passes
     * flockLimit, points are skipped until it reaches sparkTimerLimit and resets. Example: with
     * flockLimit 3 and limit 5, three points spawn, two are skipped, and the count starts over.
     */
    private void spawnFlocks() {
        // The counter advances only when GameConfig.tutorialEnabled is set, because && stops
        // before ++sparkTimer otherwise. Each marker gets a random value from 4 to 8, and
        // refreshFlocks then rebuilds the mesh from all markers.
        for (int i = 0; i < spawnPoints.size(); i++) {
            if (GameConfig.tutorialEnabled && ++sparkTimer > DeviceProfile.flockLimit) {
                if (sparkTimer >= sparkTimerLimit) {
                    sparkTimer = 0;
                }
            } else {
                int x = spawnPoints.get(i).x;
                int y = spawnPoints.get(i).y;
                addEntity(new Marker(this, x, y, MathUtil.randomIntInRange(4, 8)));
            }
        }
        refreshFlocks();
    }

    public static BoardScreen getSelectedEntity() {
        return selectedEntity;
    }

    public static boolean areOverlaysVisible() {
        return overlaysVisible;
    }

    public static boolean areLabelsVisible() {
        return labelsVisible;
    }

    public static boolean shouldSkipIntro() {
        return skipIntro;
    }

    /**
     * Returns a faction with the highest count. The search starts at a random faction and moves on
     * cyclically until it finds one that no other count exceeds, so ties go to whichever comes
     * first from the random start. With counts {2, 5, 5}, a start at 0 returns 1 and a start at 2
     * returns 2. The loop always ends because a maximum exists.
     */
    public static int pickMostSpawnedFaction() {
        int candidate = MathUtil.randomIntInRange(0, 3);
        while (true) {
            int i = 0;
            int isHighest;
            while (true) {
                if (i >= 3) {
                    isHighest = 1;
                    break;
                }
                if (spawnCounts[i] > spawnCounts[candidate]) {
                    isHighest = 0;
                    break;
                }
                i++;
            }
            if (isHighest != 0) {
                return candidate;
            }
            candidate++;
            candidate %= 3;
        }
    }

    /**
     * Draws the whole offscreen texture at the origin on layer 20; enterLevel must have created
     * the texture.
     */
    public static void drawOffscreen() {
        Texture texture = GameWorld.offscreenTexture;
        BatchRenderer.drawTextureRegion(texture, 0, 0, texture.width, texture.height, 0.0F, 0.0F, 20);
    }

    public static void setCursorTileAt(int col, int row) {
        setCursorFromTile(col, row, false);
    }

    /**
     * The unprojection uses whatever depth offset BatchRenderer holds, which is how findTileAt and
     * moveSelectedTo pick the height they hit.
     */
    public static void setPixelFromScreen(int sx, int sy) {
        float[] world = CityManager.getInstance().cityView.unproject(sx, sy);
        pixelX = (int) world[0];
        pixelY = (int) world[1];
    }

    /**
     * Tries the tile height levels from the last to the first. At each level the depth offset is
     * shifted, the screen point unprojected and snapped, and the first tile whose height equals
     * the level is accepted. If none matches, the tile from the last level tried (index 0) is
     * returned as is. It reads the current city's tile map, not this one, and always resets the
     * depth offset to 0.
     */
    public static BoardTile findTileAt(int sx, int sy) {
        ArrayList<Integer> levels = TileMap.getTileIndices();
        int size = levels.size();
        BoardTile tile = null;
        for (int i = size - 1; i >= 0; i--) {
            int level = levels.get(i).intValue();
            BatchRenderer.setDepthOffset(level);
            setPixelFromScreen(sx, sy);
            snapToTile(pixelX, pixelY);
            tile = CityManager.getInstance().currentCity.tileMap.getTile(tileX, tileY);
            if (tile != null && tile.coords[5] == level) {
                break;
            }
        }
        BatchRenderer.setDepthOffset(0.0F);
        return tile;
    }

    /**
     * The first matching instanceof wins, so the order of the checks decides where a class goes.
     * Each concrete class is mapped to one list here, and a class that matches no check gets no
     * entry.
     */
    private void registerEntityLists(GameEntity entity) {
        if (entityListsByClass == null) {
            entityListsByClass = new HashMap<>();
        }
        if (entity instanceof BoardView) {
            entityListsByClass.put(entity.getClass(), new ArrayList(Arrays.asList(new ArrayList[]{characters})));
        } else if (entity instanceof Unit) {
            entityListsByClass.put(entity.getClass(), new ArrayList(Arrays.asList(new ArrayList[]{buildings})));
        } else if (entity instanceof BoardScreen) {
            entityListsByClass.put(entity.getClass(), new ArrayList(Arrays.asList(new ArrayList[]{cities})));
        } else if (entity instanceof Marker) {
            entityListsByClass.put(entity.getClass(), new ArrayList(Arrays.asList(new ArrayList[]{hudEntities})));
        } else if (entity instanceof Walker) {
            entityListsByClass.put(entity.getClass(), new ArrayList(Arrays.asList(new ArrayList[]{sprites})));
        } else if (!(entity instanceof Visitor) && !(entity instanceof IndexHolder)) {
            if (entity instanceof TimerActor) {
                entityListsByClass.put(entity.getClass(), new ArrayList(Arrays.asList(new ArrayList[]{ornaments})));
            } else if (entity instanceof Indicator) {
                entityListsByClass.put(entity.getClass(), new ArrayList(Arrays.asList(new ArrayList[]{scaledBuildings})));
            } else if (entity instanceof MovingPiece) {
                entityListsByClass.put(entity.getClass(), new ArrayList(Arrays.asList(new ArrayList[]{jobs})));
            } else if (entity instanceof Wanderer) {
                entityListsByClass.put(entity.getClass(), new ArrayList(Arrays.asList(new ArrayList[]{factories})));
            } else if (entity instanceof BonusRewardPanel) {
                entityListsByClass.put(entity.getClass(), new ArrayList(Arrays.asList(new ArrayList[]{decorations})));
            } else if (entity instanceof QuestStep) {
                entityListsByClass.put(entity.getClass(), new ArrayList(Arrays.asList(new ArrayList[]{movingEntities})));
            } else if (entity instanceof ParticleEmitter) {
                entityListsByClass.put(entity.getClass(), new ArrayList(Arrays.asList(new ArrayList[]{effects})));
            } else if (entity instanceof TouchZone) {
                entityListsByClass.put(entity.getClass(), new ArrayList(Arrays.asList(new ArrayList[]{annotations})));
            } else if (entity instanceof BaseSkill) {
                entityListsByClass.put(entity.getClass(), new ArrayList(Arrays.asList(new ArrayList[]{targets})));
            }
        } else {
            // Visitor and IndexHolder both go to specialBuildings.
            entityListsByClass.put(entity.getClass(), new ArrayList(Arrays.asList(new ArrayList[]{specialBuildings})));
        }
    }

    /**
     * The cached lists are cloned before use, so appending bonusSources for kind-1 units does not
     * change the cached mapping for their class.
     */
    private ArrayList<ArrayList<GameEntity>> getEntityLists(GameEntity entity) {
        if (entityListsByClass == null) {
            registerEntityLists(entity);
        }
        ArrayList<ArrayList<GameEntity>> lists = entityListsByClass.get(entity.getClass());
        if (lists == null) {
            registerEntityLists(entity);
            lists = entityListsByClass.get(entity.getClass());
        }
        ArrayList result = (ArrayList) lists.clone();
        if (entity instanceof Unit && OdsTables.getIntValue(0, 26, entity.entityId) == 1) {
            result.add(bonusSources);
        }
        return result;
    }

    /**
     * Build-mode switch, acting only on a real change. Entering switches every building except the
     * pending one to ActorScene, locks the camera and hides the status tracker. Leaving finishes
     * each building's switch, unlocks the camera, clears tile effect states, marks save section 9
     * dirty and shows the tracker again. Either way, overlays and quest markers are hidden for as
     * long as build mode lasts.
     */
    public final void setEditMode(boolean paused) {
        int i = 0;
        if (paused != this.paused) {
            this.paused = paused;
            int size = buildings.size();
            if (this.paused) {
                for (int j = 0; j < size; j++) {
                    Unit building = (Unit) buildings.get(j);
                    if (building != pendingBuilding) {
                        building.switchState(new ActorScene(building), true);
                    }
                }
                CameraController.setLocked(true);
                statusTracker.removeFromScene();
            } else {
                for (int j = 0; j < size; j++) {
                    ((Unit) buildings.get(j)).finishSwitch(true, true);
                }
                CameraController.setLocked(false);
                TileManager.clearEffectStates();
                SaveManager.markDirty(9);
                statusTracker.addToScene();
            }
            hideOverlays(this.paused);
            int size1 = movingEntities.size();
            for (; i < size1; i++) {
                if (this.paused) {
                    movingEntities.get(i).removeFromScene();
                } else {
                    movingEntities.get(i).addToScene();
                }
            }
        }
    }

    /**
     * Re-enters every zone whose table 20 value is 1 in column 10 when unlocked is true, or column
     * 9 otherwise, using row entityId - 1 as loadZones does.
     */
    public final void refreshUpgrades(boolean unlocked) {
        int column = unlocked ? 10 : 9;
        int size = cities.size();
        for (int i = 0; i < size; i++) {
            BoardScreen zone = getCity(i);
            if (OdsTables.getIntValue(20, column, zone.entityId - 1) == 1) {
                zone.enterBoard(this, true, false);
            }
        }
    }

    /**
     * Only the home city recalculates. The state lists are rebuilt from kind-0 buildings only, and
     * their income is summed for active ones. Active kinds 6 and 9 add a percentage from table 0
     * column 136. Example: income 200 with 15 percent gives 30 + 200 = 230. The resource is
     * written only when the value changed, but the upgrade menu is notified every time.
     */
    public final void recalculateIncome(boolean collect) {
        if (this == CityManager.getInstance().homeCity) {
            int current = Resources2.getResourceAmount(2);
            ArrayList<GameEntity> buildings = this.buildings;
            int level = Progression.getLevel();
            buildingCount = 0;
            for (int i = 0; i < buildingsByState.length; i++) {
                ((ArrayList) buildingsByState[i]).clear();
            }
            float bonusPercent = 0.0F;
            int income = 0;
            for (int i = 0; i < buildings.size(); i++) {
                Unit building = (Unit) buildings.get(i);
                if (building.computeMask(26) == 0) {
                    int amount = building.computeIncome(collect, level, true);
                    classifyBuilding(building);
                    if (amount > 0 && building.isActive()) {
                        income += amount;
                    }
                }
                if (building.isActive() && (building.computeMask(26) == 6 || building.computeMask(26) == 9)) {
                    float bonus = OdsTables.getFloatValue(0, 136, building.entityId);
                    if (bonus > 0.0F) {
                        bonusPercent += bonus;
                    }
                }
            }
            int total = (int) (income * bonusPercent / 100.0) + income;
            if (current != total) {
                Resources2.setResourceAmount(2, total);
            }
            UpgradeMenu2.getInstance().onItemChanged(2);
        }
    }

    /**
     * Needs all four layers to exist, so it cannot run before enterLevel.
     */
    public final void setWidgetsEnabled(boolean enabled) {
        for (int i = 0; i < widgetLayers.length; i++) {
            int size = widgetLayers[i].size();
            for (int j = 0; j < size; j++) {
                widgetLayers[i].get(j).setActive(enabled);
            }
        }
    }

    /**
     * Runs the current screen, then a spawn cycle every 180000 ms while spawning is on. A cycle
     * moves to the next kind, retires the queued spawns and rebuilds the queue. It then brings the
     * pedestrian count toward a random target between 3/4 and 5/4 of the active kind-0 buildings:
     * with 20 such buildings, between 15 and 25.
     */
    public final void update(int dt) {
        currentScreen.update(dt);
        if (SpawnManager.getInstance().started) {
            levelTimer -= dt;
            if (levelTimer <= 0) {
                levelTimer = 180000;
                // Pre-increment, then modulo: 0, 1, 2, then back to 0.
                cycleIndex = ++cycleIndex % 3;
                SpawnManager moods = SpawnManager.getInstance();
                moods.kind = cycleIndex;
                // quota keeps the old queue size; the retired entries are cleared before
                // rebuildQueue refills the queue.
                moods.quota = moods.queue.size();
                for (int i = 0; i < moods.quota; i++) {
                    moods.queue.get(i).startRemoval();
                }
                moods.queue.clear();
                moods.rebuildQueue(this);
                TrafficManager traffic = TrafficManager.getInstance();
                ArrayList<Unit> candidates = getActiveBuildings(0);
                int size = candidates.size();
                int vehicleCount = traffic.spawnedPedestrians.size();
                int target = MathUtil.randomIntInRange(size * 3 / 4, size * 5 / 4);
                if (target != vehicleCount) {
                    if (target > vehicleCount) {
                        int missing = target - vehicleCount;
                        int added = 0;
                        // A candidate leaves the list whether or not its spawn succeeds, so the
                        // loop ends once every candidate has been tried even when spawns keep
                        // failing.
                        while (added < missing && candidates.size() > 0) {
                            Unit building = candidates.get(MathUtil.randomIntInRange(0, candidates.size()));
                            if (traffic.spawnForBuilding(building)) {
                                added++;
                            }
                            candidates.remove(building);
                        }
                    } else {
                        int extra = vehicleCount - target;
                        for (int i = 0; i < extra && traffic.spawnedPedestrians.size() > 0; i++) {
                            // Surplus pedestrians are picked at random and removed from the
                            // current city's lists as well as from the traffic list.
                            Walker vehicle = traffic.spawnedPedestrians.get(MathUtil.randomIntInRange(0, traffic.spawnedPedestrians.size()));
                            CityManager.getInstance().currentCity.removeEntity(vehicle);
                            traffic.spawnedPedestrians.remove(vehicle);
                        }
                    }
                }
            }
        }
        // Layer 0 is marked unsorted every frame, so the next flushWidgets sorts it again.
        widgetsSorted = false;
        SoundManager.update();
        SequenceController path = this.selectionPath;
        // While the path runs with autoRestart, the tile under the tween head is snapped and moved
        // to the nearest open tile. A tile not yet visited is appended and the timeline restarts
        // over all visited tiles, so the path grows as the head moves.
        if (path.active) {
            TileMap map = CityManager.getInstance().currentCity.tileMap;
            snapToTile(path.tween.position.x, path.tween.position.y);
            BoardTile tile = map.findOpenTile(map.getTile(tileX, tileY));
            if (!path.visitedNodes.contains(tile) && path.autoRestart) {
                path.visitedNodes.add(tile);
                path.timeline.reset();
                path.timeline.setItems(path.visitedNodes, path.pathLength, false);
            }
        }
    }

    public final void addPendingEvent(Collectable event) {
        pendingEvents.add(event);
    }

    /**
     * Paths started through this overload can grow (autoRestart true).
     */
    public final void startMoveAnimation(BoardTile from, BoardTile to) {
        startMoveAnimation(from, to, true);
    }

    /**
     * Copies the tiles' centre coordinates (coords[2], coords[3]) into the tween ends, then
     * restarts the path and activates it.
     */
    public final void startMoveAnimation(BoardTile from, BoardTile to, boolean extendable) {
        // The start and end centres go into the tween's velocity and acceleration fields, which
        // startTween reads.
        this.selectionPath.autoRestart = extendable;
        SequenceController path = this.selectionPath;
        path.startNode = from;
        MarkerSprite curve = path.tween;
        float startX = from.coords[2];
        float startY = from.coords[3];
        curve.velocity.x = startX;
        curve.velocity.y = startY;
        SequenceController endPath = this.selectionPath;
        endPath.endNode = to;
        MarkerSprite endCurve = endPath.tween;
        float endX = to.coords[2];
        float endY = to.coords[3];
        endCurve.acceleration.x = endX;
        endCurve.acceleration.y = endY;
        this.selectionPath.startTween();
        this.selectionPath.active = true;
    }

    /**
     * The contains check keeps a listener from being notified twice.
     */
    public final void addListener(ObjectEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void addActiveWidget(HitRegion region) {
        if (region != null) {
            activeWidgets.add(region);
        }
    }

    /**
     * When the widget is not in the given layer, it is removed from every layer instead. Either
     * path also drops it from activeWidgets.
     */
    public final void removeWidgetFromLayer(HitRegion region, int layer) {
        if (!widgetLayers[layer].remove(region)) {
            removeWidgetEverywhere(region);
        } else {
            activeWidgets.remove(region);
        }
    }

    /**
     * Adding to layer 1 or 2 marks them unsorted for flushWidgets. Layer 0 is sorted again each
     * frame anyway, and layer 3 is never sorted.
     */
    public final void addWidgetToLayer(HitRegion region, int layer, boolean active) {
        if (region != null) {
            widgetLayers[layer].add(region);
            if (layer == 2 || layer == 1) {
                layersSorted = false;
            }
            if (active) {
                activeWidgets.add(region);
            }
        }
    }

    public final void setScreen(BaseScene screen) {
        this.currentScreen.onExit();
        this.currentScreen = screen;
        this.currentScreen.onEnter();
    }

    /**
     * Restores the player character from key 7038 and the second character from key 7039. Each one
     * gets its scene before reading its tags, so tag loading can use this world. skipIntro is
     * cleared for every load.
     */
    public final void loadState(RecordStore store, boolean restore) {
        skipIntro = false;
        playerCharacter = new SkipPriceActor();
        playerCharacter.scene = this;
        playerCharacter.readTagData(store.get(Integer.valueOf(7038)).getRecords(), restore);
        playerCharacter.attachTo(this);
        addEntity(playerCharacter);
        BoardLevel second = new BoardLevel();
        second.scene = this;
        second.readTagData(store.get(Integer.valueOf(7039)).getRecords(), restore);
        second.attachTo(this);
        addEntity(second);
    }

    /**
     * The order matters: the widget layers must exist before anything registers widgets, the tile
     * map must load before loadZones assigns tiles to zones, and layers and tile data must exist
     * before populate. In preload mode the pack stays open across all of these steps.
     */
    public final void enterLevel(boolean alternate, int populateMode, boolean newGame) {
        int length = widgetLayers.length;
        for (int i = 0; i < length; i++) {
            widgetLayers[i] = new ArrayList<>();
        }
        if (GameConfig.preloadAssets) {
            PackFacade.openPack("/TILEMAPS");
        }
        tileMap.loadMap();
        loadZones(alternate, newGame);
        if (alternate) {
            createLayers(new int[]{2});
        } else {
            createLayers(new int[]{0, 1});
        }
        // Saved tile indices are loaded only for a saved game; a new game keeps the map's own.
        if (!newGame) {
            tileMap.loadTileIndices();
        }
        TileManager.loadTileMap(this, alternate, newGame);
        if (GameConfig.preloadAssets) {
            PackFacade.manager.close();
        }
        tileMap.populate(this, populateMode);
        spawnFlocks();
        SoundManager.playSound(GameConfig.defaultMusic, GLLib.getScreenWidth() >> 1);
        TutorialState.getInstance();
        TutorialState.refreshSteps(this);
        if (newGame) {
            // A new game gets a guide Visitor at EventPoints.points[3], the point runScript fills
            // from script id 10, playing IntroScene.
            Visitor guide = new Visitor(6);
            guide.spawn(this, EventPoints.points[3].x, EventPoints.points[3].y, 0.0F);
            guide.enableWalking();
            guide.changeState(new IntroScene(guide));
            addEntity(guide);
        }
        if (newGame) {
            initStatusTracker();
        }
        // The offscreen texture exists only in tutorial mode with offscreen rendering, sized to
        // the screen captured at class load.
        if (GameConfig.tutorialEnabled && RenderLayers.isOffscreenMode()) {
            offscreenTexture = new Texture(new int[screenWidth * screenHeight], screenWidth, screenHeight, 10497);
        }
    }

    /**
     * Every building of the kind (table 0 column 26), built or not.
     */
    public final ArrayList<Unit> getBuildingsOfType(int kind) {
        ArrayList<Unit> list = new ArrayList<>();
        int size = buildings.size();
        for (int i = 0; i < size; i++) {
            Unit building = (Unit) buildings.get(i);
            if (building.computeMask(26) == kind) {
                list.add(building);
            }
        }
        return list;
    }

    /**
     * The built, active buildings that run a production line: kinds 2 and 9, the ones that open
     * the production screen.
     */
    public final ArrayList<Unit> getActiveList() {
        ArrayList<Unit> list = new ArrayList<>();
        int size = buildings.size();
        for (int i = 0; i < size; i++) {
            Unit building = (Unit) buildings.get(i);
            int kind = building.computeMask(26);
            if ((kind == 2 || kind == 9) && building.isActive()) {
                list.add(building);
            }
        }
        return list;
    }

    /**
     * Shows which buildings lack a service: for service state 0 to 2 (4: all three, any other
     * value: none, as PowerUpScene.getState gives it), homes and shops (kinds 0 and 1) that the
     * state's service does not reach get their outline. A kind of -1 matches both.
     */
    public final void updateBonuses(int kind, int state) {
        boolean[] covered = new boolean[3];
        int size = buildings.size();
        for (int i = 0; i < size; i++) {
            Unit building = (Unit) buildings.get(i);
            int buildingKind = building.computeMask(26);
            // Only homes and shops (kinds 0 and 1) count. A building of the other kind is skipped
            // unless kind is -1.
            if (buildingKind > 1 || kind != -1 && buildingKind != kind) {
                continue;
            }
            boolean missing = false;
            // The same covered array is reused for each building. fillButtonStates refills it, so
            // results from one building do not carry over to the next.
            if (state == 4 || state >= 0 && state <= 2) {
                building.fillButtonStates(covered, state);
                // For state 4, one uncovered service is enough for the outline; for state 0 to 2,
                // only that service counts. Any other state leaves missing false, which clears the
                // outline.
                missing = state == 4 ? !(covered[0] && covered[1] && covered[2]) : !covered[state];
            }
            building.setOutlineVisible(missing);
        }
    }

    /**
     * After the road tiles changed (a load, an edit undone): the network is walked again and the
     * buildings' road warnings and scores follow it.
     */
    public final void refreshVisibility() {
        tileMap.renderer.dirty = true;
        updateRoadConnections();
        updateScores(false, true);
    }

    /**
     * The city is left for another one: its selection, selection path, pending events and
     * captured widgets are dropped, so none of them acts on the next city.
     */
    public final void unload() {
        clearSelected();
        clearPath();
        pendingEvents.clear();
        activeWidgets.clear();
    }

    /**
     * Only buildings of the kind that are active; update uses kind 0 as its pedestrian sources.
     */
    public final ArrayList<Unit> getActiveBuildings(int kind) {
        ArrayList<Unit> list = new ArrayList<>();
        int size = buildings.size();
        for (int i = 0; i < size; i++) {
            Unit building = (Unit) buildings.get(i);
            if (building.computeMask(26) == kind && building.isActive()) {
                list.add(building);
            }
        }
        return list;
    }

    /**
     * Returns the first layer with the id, or null when there is none.
     */
    public final BoardView findCharacterById(int id) {
        int size = characters.size();
        BoardView layer;
        for (int i = 0; i < size; i++) {
            layer = (BoardView) characters.get(i);
            if (layer.entityId == id) {
                return layer;
            }
        }
        layer = null;
        return layer;
    }

    /**
     * Returns the first building with the id in list order, or null. Callers such as reloadLevel
     * therefore touch only one building per id.
     */
    public final Unit findBuildingById(int id) {
        int size = buildings.size();
        Unit building;
        for (int i = 0; i < size; i++) {
            building = (Unit) buildings.get(i);
            if (building.entityId == id) {
                return building;
            }
        }
        building = null;
        return building;
    }

    /**
     * Every building with the id, in list order; an empty list when none exists.
     */
    public final ArrayList<Unit> findBuildingsById(int id) {
        ArrayList list = new ArrayList<>();
        int size = buildings.size();
        for (int i = 0; i < size; i++) {
            GameEntity entity = (Unit) buildings.get(i);
            if (entity.entityId == id) {
                list.add(entity);
            }
        }
        return list;
    }

    /**
     * Like findBuildingsById, but leaves out suspended buildings.
     */
    public final ArrayList<Unit> findBuildingsNotSuspended(int id) {
        ArrayList<Unit> list = new ArrayList<>();
        for (int i = 0; i < buildings.size(); i++) {
            Unit building = (Unit) buildings.get(i);
            if (building.entityId == id && !building.isSuspended()) {
                list.add(building);
            }
        }
        return list;
    }

    /**
     * The first BattleScene with the id whose isReady() is true, or null.
     */
    public final BattleScene findReadyBattleScene(int id) {
        for (int i = 0; i < buildings.size(); i++) {
            GameEntity entity = (Unit) buildings.get(i);
            if (entity.entityId == id && entity instanceof BattleScene) {
                BattleScene scene = (BattleScene) entity;
                if (scene.isReady()) {
                    return scene;
                }
            }
        }
        return null;
    }

    /**
     * The list reflects the last recalculateIncome or classifyBuilding calls. It is the live list,
     * not a copy, and is null outside 0 to 2.
     */
    public final ArrayList<GameEntity> getUncovered(int state) {
        return state >= 0 && state <= 2 ? (ArrayList) buildingsByState[state] : null;
    }

    public final ArrayList<GameEntity> getJobsById(int id) {
        ArrayList<GameEntity> list = new ArrayList<>();
        int size = jobs.size();
        for (int i = 0; i < size; i++) {
            GameEntity job = jobs.get(i);
            if (job.entityId == id) {
                list.add(job);
            }
        }
        return list;
    }

    public final BoardScreen getCity(int index) {
        return (BoardScreen) cities.get(index);
    }

    /**
     * Indexes keyPoints, which runScript fills from ids 0 to 6, so an index past its size throws.
     */
    public final Point2 getSpawnPoint(int index) {
        return keyPoints.get(index);
    }

    /**
     * Id 41 on large screens uses the larger focus height. Any id without a building leaves the
     * camera where it is.
     */
    public final void focusBuilding(int typeId) {
        Unit building = findBuildingById(typeId);
        if (building != null) {
            if (typeId == 41 && GameConfig.largeScreen) {
                moveCamera(building.getCenterX(), building.getY(), building.getHeight() + GameConfig.focusHeightLarge);
            } else {
                moveCamera(building.getCenterX(), building.getY(), building.getHeight() + GameConfig.focusHeight);
            }
        }
    }

    /**
     * Rebuilds the city: stops traffic and spawns, re-enters every zone, repopulates, forces level
     * 20, brings each service type up, refills homes and special buildings by ring search, then
     * randomly removes some battle scenes before restarting traffic and timers.
     */
    public final void reloadLevel(int keepPercent) {
        BoardScreen.resetCount();
        TrafficManager.getInstance().stop();
        SpawnManager.getInstance().started = false;
        EventRewardDispatcher.getInstance();
        EventRewardDispatcher.clearFloatingItems();
        int size = cities.size();
        for (int i = 0; i < size; i++) {
            getCity(i).enterBoard(this, true, false);
        }
        tileMap.populate(this, 1);
        SaveManager.markDirty(9);
        Progression.setLevel(20);
        ArrayList services = new ArrayList<>();
        ArrayList<Integer> plain = new ArrayList<>();
        ArrayList<Integer> special = new ArrayList<>();
        // Sorts the 74 type ids by kind. Kinds 0, 1, 2 and 8 are placed normally, kind 3 only when
        // both footprint sizes (columns 1 and 2) exceed 1, and kinds 6, 9, 10 and 12 count as
        // services.
        for (int i = 0; i < 74; i++) {
            switch (OdsTables.getIntValue(0, 26, i)) {
                case 0:
                case 1:
                case 2:
                case 8:
                    {
                        plain.add(Integer.valueOf(i));
                        break;
                    }
                case 3:
                    if (OdsTables.getIntValue(0, 1, i) > 1 && OdsTables.getIntValue(0, 2, i) > 1) {
                        special.add(Integer.valueOf(i));
                    }
                    break;
                case 6:
                case 9:
                case 10:
                case 12:
                    {
                        services.add(Integer.valueOf(i));
                        break;
                    }
                default:
                    break;
            }
        }
        int serviceCount = services.size();
        for (int i = 0; i < serviceCount; i++) {
            // Only the first building of each service type is updated. It is cast to
            // BoardActor, so every building of these kinds must be one.
            BoardActor service = (BoardActor) findBuildingById((Integer) services.get(i));
            if (service != null) {
                // Only a service that is not under construction, busy or already active is brought
                // up. Its level, components, accident tracking, achievement counts and faction
                // count are set up before it is made active.
                if (!service.isUnderConstruction() && !service.isBusy() && !service.isActive()) {
                    service.setLevel(1);
                    service.initComponents();
                    GameWorld home = CityManager.getInstance().homeCity;
                    if (service.scene == home) {
                        AccidentManager.getInstance().enableAccidentsFor(service);
                    }
                    AchievementTracker.getInstance().setGroupCounts(service.entityId, service.computeMask(19));
                    int faction = OdsTables.getIntValue(0, 19, service.entityId);
                    if (faction >= 0) {
                        incrementSpawnCount(faction);
                    }
                    service.setActive(true);
                    // Kind 9 raises the shared completed counter, and id 52 switches the home
                    // city's weather layers back to the non-alternate set.
                    if (service.computeMask(26) == 9) {
                        BoardActor.completedCount++;
                    }
                    if (service.entityId == 52) {
                        home.weatherFx.setAlternate(false);
                    }
                    service.attachTo(home);
                }
                // Every found service ends at level 1, including the busy ones left out above.
                service.setLevel(1);
            }
        }
        CameraController camera = getCamera();
        // The start point is the centre of the tile under the camera's pan position.
        snapToTile(camera.panX, camera.panY);
        setCursorFromTile(tileX, tileY, false);
        float x = pixelX;
        float y = pixelY;
        int level = 0;
        // Each pass places one more copy of every type still in plain, cycling the level cap 0, 1,
        // 2, 0 and so on, until no type fits anywhere.
        while (plain.size() > 0) {
            placeEntities(plain, false, x, y, level, false);
            if (++level > 2) {
                level = 0;
            }
        }
        while (special.size() > 0) {
            placeEntities(special, true, x, y, 0, false);
        }
        for (BattleScene scene : getBattleScenes()) {
            // A scene with computeMask(7) = 1 is removed when a random percentage exceeds
            // keepPercent. With keepPercent 70, about 30 in 100 are removed. It is taken out of
            // the lists, detached, removed from the scene and its state exited.
            if (MathUtil.randomIntInRange(0, 100) > keepPercent && scene.computeMask(7) == 1) {
                removeEntity(scene);
                scene.detachFrom(this);
                scene.removeFromScene();
                scene.getCurrentState().onExit();
            }
        }
        updateRoadConnections();
        TrafficManager.getInstance().start();
        SpawnManager.getInstance().refill(this, true);
        EventRewardDispatcher.getInstance().applyBonusesForItems(this);
        refreshFlocks();
        CityManager.getInstance().cityView.viewDirty = true;
        TimerManager.reset();
        TimerManager.setPaused(false);
        updateUnlockedZones();
    }

    /**
     * Applies every row of table 39 (rows 0 to 29) whose column 3 names this building; column 0
     * gives the row's type. Spawn types add a spawn once spawning has started, types 12 and 13
     * open tier bits 1 and 2, pedestrian types register traffic, and spawn events and tutorial
     * steps are handled at the end.
     */
    public final void unlockMood(int buildingId) {
        GeomUtil.logMessage("UnlockMoodVisual: " + buildingId);
        for (int i = 0; i < 30; i++) {
            int type = OdsTables.getIntValue(39, 0, i);
            int targetId = OdsTables.getIntValue(39, 3, i);
            if (targetId == buildingId) {
                SpawnManager.getInstance();
                check: {
                    if (!SpawnManager.isZero(type)) {
                        SpawnManager.getInstance();
                        if (!SpawnManager.isSpecialKind(type)) {
                            break check;
                        }
                    }
                    SpawnManager moods = SpawnManager.getInstance();
                    int visualType = OdsTables.getIntValue(39, 0, i);
                    if (SpawnManager.isZero(visualType)) {
                        // A spawn is added only while SpawnManager has started and the current
                        // city holds an unsuspended building with this id. Columns 1 and 2 are
                        // passed on as the spawn's arguments.
                        if (moods.started) {
                            Unit building = CityManager.getInstance().currentCity.findBuildingById(targetId);
                            if (building != null && !building.isSuspended()) {
                                moods.spawnIfNeeded(this, OdsTables.getIntValue(39, 1, i),
                                        OdsTables.getIntValue(39, 2, i), targetId, true);
                            }
                        }
                    } else if (visualType == 12) {
                        moods.tick |= 1;
                        GeomUtil.logMessage("Tier 1 opened");
                    } else if (visualType == 13) {
                        moods.tick |= 2;
                        GeomUtil.logMessage("Tier 2 opened");
                    }
                }
                TrafficManager.getInstance();
                // The building id is recorded as a pedestrian type. Type 5 then gives traffic a
                // pending Team owned by the building (only when it exists), type 6 spawns routes,
                // and types 8 and 11 enable sea and air traffic.
                if (TrafficManager.isPedestrianType(type)) {
                    TrafficManager traffic = TrafficManager.getInstance();
                    traffic.pedestrianTypes.add(Integer.valueOf(targetId));
                    switch (type) {
                        case 5:
                            {
                                Unit building = CityManager.getInstance().currentCity.findBuildingById(targetId);
                                if (building != null) {
                                    traffic.pendingGroup = new Team();
                                    traffic.pendingGroup.owner = building;
                                }
                                break;
                            }
                        case 6:
                            traffic.spawnRoutes();
                            break;
                        case 8:
                            traffic.seaTrafficEnabled = true;
                            break;
                        case 11:
                            traffic.airTrafficEnabled = true;
                            break;
                        default:
                            break;
                    }
                }
                EventRewardDispatcher.getInstance();
                if (EventRewardDispatcher.isSpawnEvent(type)) {
                    EventRewardDispatcher.getInstance().applyEvent(this, type, i);
                }
                TutorialState.getInstance();
                // When tutorial steps are enabled for the building, every tile is marked for
                // refresh.
                if (TutorialState.enableStepsFor(targetId)) {
                    TileManager.markAllRefresh();
                }
            }
        }
    }

    /**
     * Removes only the first marker of the quest. Every entry of movingEntities is cast to
     * QuestStep.
     */
    public final void removeMovingEntity(int questId) {
        int size = movingEntities.size();
        for (int i = 0; i < size; i++) {
            QuestStep bubble = (QuestStep) movingEntities.get(i);
            if (bubble.quest.questId == questId) {
                bubble.scene.removeEntity(bubble);
                bubble.removeFromScene();
                // Breaking right after the removal keeps the loop from reading past the now
                // shorter list. Save section 7 is marked dirty.
                SaveManager.markDirty(7);
                break;
            }
        }
    }

    /**
     * Applies the same uniform scale to each Indicator's main node.
     */
    public final void scaleBuildings(float scale) {
        for (int i = 0; i < scaledBuildings.size(); i++) {
            scaledBuildings.get(i).mainLayer.node.setScale(scale, scale, scale);
        }
    }

    public final void removeListener(ObjectEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Always walks all four layers, so enterLevel must have created them.
     */
    public final void removeWidgetEverywhere(HitRegion region) {
        if (region != null) {
            for (int i = 0; i < 4; i++) {
                widgetLayers[i].remove(region);
            }
            activeWidgets.remove(region);
        }
    }

    /**
     * Missing count entries become 0 and extra entries are ignored, so a short saved array still
     * leaves every faction defined.
     */
    public final void loadSpawnPoints(RecordStore store) {
        int[] counts = store.get(Integer.valueOf(7040)).getIntArray();
        for (int i = 0; i < 3; i++) {
            if (i < counts.length) {
                spawnCounts[i] = counts[i];
            } else {
                spawnCounts[i] = 0;
            }
        }
        statusTracker.loadFromTags(store.get(Integer.valueOf(7041)).getRecords());
    }

    /**
     * Zone i reads key 7042 + i, the key saveCities writes, so the zones must be in the same order
     * as when they were saved.
     */
    public final void loadCities(RecordStore store, boolean newGame) {
        int size = cities.size();
        for (int i = 0; i < size; i++) {
            BoardScreen zone = (BoardScreen) cities.get(i);
            zone.computeBounds();
            if (newGame) {
                zone.changeState(new ButtonState(zone));
            }
            zone.scene = this;
            zone.loadFromTags(store.get(Integer.valueOf(i + 7042)).getRecords());
        }
    }

    /**
     * Kinds 0 and 1 get the highlight. Every kind except 8 is dimmed to alpha 150 while a filter
     * is set, except the pending building, and is restored to 255 otherwise. Tiles are updated
     * once at the end.
     */
    public final void highlightBuildings(ArrayList<GameEntity> list, int mode, int filter) {
        for (int i = 0; i < list.size(); i++) {
            Unit building = (Unit) list.get(i);
            int kind = building.computeMask(26);
            if (kind == 0 || kind == 1) {
                building.setHighlight(mode, filter);
            }
            if (kind != 8) {
                if (filter != -1 && building != pendingBuilding) {
                    building.setAlphaValue(150);
                } else {
                    building.setAlphaValue(255);
                }
            }
        }
        TileManager.updateAll();
    }

    /**
     * Boss chests get 1.5 times the base scale: a base of 0.8 gives 1.2.
     */
    public final void scaleOrnaments(float baseScale) {
        for (int i = 0; i < ornaments.size(); i++) {
            TimerActor tree = (TimerActor) ornaments.get(i);
            float scale;
            if (tree.isBoss) {
                scale = 1.5F * baseScale;
            } else {
                scale = baseScale;
            }
            tree.mainLayer.node.setScale(scale, scale, scale);
        }
    }

    public final void setTileBounds(int left, int top, int right, int bottom) {
        tileBounds[0] = left;
        tileBounds[1] = top;
        tileBounds[2] = right;
        tileBounds[3] = bottom;
    }

    public final void removeActiveWidget(HitRegion region) {
        activeWidgets.remove(region);
    }

    /**
     * One record per zone at key 7042 + i; loadCities reads the same keys in the same order.
     */
    public final void saveCities(RecordStore store) {
        int size = cities.size();
        for (int i = 0; i < size; i++) {
            BoardScreen zone = (BoardScreen) cities.get(i);
            store.put(i + 7042, new Variant(zone.saveToTags()));
        }
    }

    /**
     * Does nothing when both flags are false. Points sum the positive bonus values of
     * bonusSources. By type, column 135 values are summed per computeMask(134) type, and negative
     * types and non-positive bonuses are skipped. Example: two type-3 sources with 0.5 and 1.0
     * give 1.5. An active quest boost adds table 0 row 56 column 65.
     */
    public final void updateScores(boolean byType, boolean points) {
        if (byType || points) {
            if (byType) {
                bonusByType.clear();
            }
            if (points) {
                totalPoints = 0.0F;
            }
            int size = bonusSources.size();
            for (int i = 0; i < size; i++) {
                Unit building = (Unit) bonusSources.get(i);
                if (points) {
                    float value = building.getBonusPoints();
                    if (value > 0.0F) {
                        totalPoints = value + totalPoints;
                    }
                }
                if (byType) {
                    int type = building.computeMask(134);
                    if (type >= 0) {
                        float bonus = OdsTables.getFloatValue(0, 135, building.entityId);
                        if (bonus > 0.0F) {
                            if (bonusByType.containsKey(type)) {
                                bonusByType.put(type, bonusByType.get(type).floatValue() + bonus);
                            } else {
                                bonusByType.put(type, bonus);
                            }
                        }
                    }
                }
            }
            if (QuestManager.hasAnyBoost()) {
                totalPoints += OdsTables.getFloatValue(0, 65, 56);
            }
        }
    }

    /**
     * Every entry must be a QuestStep, since each one is cast.
     */
    public final void updateSliders(float scale) {
        int size = movingEntities.size();
        for (int i = 0; i < size; i++) {
            ((QuestStep) movingEntities.get(i)).setSpeedScale(scale);
        }
    }

    /**
     * Touches are reported as handled without any action here.
     */
    @Override
    public final boolean onTouchDown(float x, float y) {
        return true;
    }

    /**
     * The count is at key 10043 and the records at 9043 + i. Each step adds itself to the home
     * city while it loads, once per quest.
     */
    public final void loadRoutes(RecordStore store) {
        int count = store.get(Integer.valueOf(10043)).getInt(0);
        for (int i = 0; i < count; i++) {
            QuestStep bubble = new QuestStep();
            bubble.loadFromTags(store.get(Integer.valueOf(i + 9043)).getRecords());
        }
    }

    @Override
    public final boolean onTouchMove(float x, float y) {
        return true;
    }

    /**
     * Starts dragging a new building. The building is centred on the tile under the last touch,
     * spawned 30 above that tile's height, and put into BoardState with the drag offset measured.
     * The screen switches to TapSelectState and listeners are told placement has started.
     */
    public void placeBuilding(Unit building) {
        int allTiles = 0;
        if (InfoPanel.getInstance().isActive()) {
            InfoPanel.getInstance().close();
        }
        if (GameConfig.zoomOnPlacement) {
            adjustCameraForPlacement();
        }
        CameraController camera = getCamera();
        this.cameraX = InputManager.getLastX();
        this.cameraY = InputManager.getLastY();
        // Called for its side effect: the touched tile is left in tileX and tileY.
        findEntityAtScreen();
        int col = GameWorld.tileX;
        int row = GameWorld.tileY;
        // The footprint is centred by subtracting half its width and height (table 0 columns 1 and
        // 2). A 3 by 2 building touched at (10, 8) starts at (9, 7).
        int startCol = col - OdsTables.getIntValue(0, 1, building.entityId) / 2;
        int startRow = row - OdsTables.getIntValue(0, 2, building.entityId) / 2;
        setCursorFromTile(startCol, startRow, false);
        BoardTile tile = tileMap.getTile(startCol, startRow);
        float height = tile != null ? tile.coords[5] : 0.0F;
        building.spawn(this, pixelX, pixelY, height + 30.0F);
        building.setTile(startCol, startRow);
        this.pendingBuilding = building;
        int cameraX = this.cameraX;
        int cameraY = this.cameraY;
        // The offset is measured only while it is still 0, so a drag resumed after placement keeps
        // the first measurement until suspend resets it.
        if (dragOffsetX == 0 && this.pendingBuilding != null) {
            float[] screen = getCamera().project(this.pendingBuilding.getX(), this.pendingBuilding.getY(), this.pendingBuilding.getZ());
            dragOffsetX = cameraX - (int) screen[0];
            dragOffsetY = cameraY - (int) screen[1];
        }
        this.pendingBuilding.dragging = true;
        this.pendingBuilding.inSelection = true;
        this.pendingBuilding.changeState(new BoardState(this.pendingBuilding));
        TileHitTester hitTester = this.pendingBuilding.getMainComponent();
        BoardTile[] tiles = this.pendingBuilding.getTiles();
        int i = 0;
        // The hit tester gets the tiles only when every footprint tile exists; one null tile means
        // none are set.
        while (true) {
            if (i >= tiles.length) {
                allTiles = 1;
                break;
            }
            if (tiles[i] == null) {
                break;
            }
            i++;
        }
        if (allTiles != 0 && hitTester != null) {
            hitTester.setTiles(tiles);
        }
        camera.stopPan();
        ScreenManager.getInstance().updateVisible();
        setScreen(new TapSelectState());
        // Accident pauser 11 is held around the refresh.
        AccidentManager tracker = AccidentManager.getInstance();
        // recomputePercents runs between pauseBy(11) and resumeBy(11).
        tracker.pauseBy(11);
        tracker.recomputePercents();
        tracker.resumeBy(11);
        notifyPlacementStarted(this.pendingBuilding);
    }

    @Override
    public final boolean onTouchUp(float x, float y) {
        return true;
    }

    /**
     * Listeners are notified in the order they were added.
     */
    public final void notifyPlacementStarted(Unit building) {
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            listeners.get(i).onAdded(building);
        }
    }

    /**
     * Adds each active unit's table 0 column 20 value to its faction's total (column 19, factions
     * 0 to 2; others are ignored). Nothing is cleared first, so a direct call adds on top of the
     * previous result, which is why getMoods seeds the totals.
     */
    public final int[] computeBonuses(ArrayList<GameEntity> list) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            GameEntity entity = list.get(i);
            if (entity instanceof Unit) {
                Unit building = (Unit) entity;
                if (building.isActive()) {
                    int typeId = building.entityId;
                    int faction = OdsTables.getIntValue(0, 19, typeId);
                    int value = OdsTables.getIntValue(0, 20, typeId);
                    switch (faction) {
                        case 0:
                            {
                                int[] totals = this.bonusTotals;
                                totals[0] = value + totals[0];
                                break;
                            }
                        case 1:
                            {
                                int[] totals = this.bonusTotals;
                                totals[1] = value + totals[1];
                                break;
                            }
                        case 2:
                            {
                                int[] totals = this.bonusTotals;
                                totals[2] = value + totals[2];
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        }
        return this.bonusTotals;
    }

    /**
     * Nothing is released on low-memory devices. Road meshes are released only in static-prop
     * mode, and the banner and glow sprites always are.
     */
    public final void releaseResources() {
        EffectLayers layers = this.weatherFx;
        if (!DeviceProfile.isLowMemory) {
            if (!GameConfig.useDynamicProps) {
                for (int i = 0; i < layers.roadMeshes.length; i++) {
                    layers.roadMeshes[i].releaseTarget();
                }
            }
            layers.bannerSprite.release();
            layers.glowSprite.release();
        }
    }

    /**
     * Spawns the script's buildings as visible, restores the save, then drops the script. Zones
     * flagged in column 9 are re-entered, zone borders redrawn, the road walk forced, and the
     * piece and completion counters recounted.
     */
    public final void resetLevel() {
        loadBuildingsFromScript(true);
        SaveManager.restore();
        scriptCommands = null;
        refreshUpgrades(false);
        drawHighlights();
        tileMap.renderer.dirty = true;
        updateRoadConnections();
        BoardScreen.recountPieces();
        BoardActor.recountCompleted();
    }

    /**
     * Rebuilds decor and totals for a resumed level; from level 10 on, a forward transition screen
     * is started.
     */
    public final void resumeLevel() {
        tileMap.loadTileIndices();
        buildRoadDecor(false);
        buildZoneDecor();
        recalculateIncome(false);
        updateScores(true, true);
        updateUnlockedZones();
        if (Progression.getLevel() >= 10) {
            startTransition(false);
        }
    }

    /**
     * 1 while there is no transition screen; otherwise the transition's alpha.
     */
    public final float getScaleFactor() {
        return dialog == null ? 1.0F : TransitionScreen.getAlpha();
    }

    public final boolean isTransitionActive() {
        return dialog == null ? false : dialog.enabled;
    }

    public final TileMap getTileMap() {
        return tileMap;
    }

    public final BoardController getTerrain() {
        return tileMap.renderer;
    }

    /**
     * Buildings whose visible flag is set, in list order.
     */
    public final ArrayList<Unit> getVisibleBuildings() {
        ArrayList<Unit> list = new ArrayList<>();
        int size = buildings.size();
        for (int i = 0; i < size; i++) {
            if (buildings.get(i).visible) {
                list.add((Unit) buildings.get(i));
            }
        }
        return list;
    }

    public final Gauge getMainBuilding() {
        return mainBuilding;
    }

    public final SkipPriceActor getHero() {
        return playerCharacter;
    }

    public final DailyReward getSecondaryBuilding() {
        return secondaryBuilding;
    }

    /**
     * Dispatches each script row by opcode: 32 sets the viewport (id 11) or tile bounds (id 12),
     * 33 stores points by id, 34 adds tutorial effects, 35 unit templates, 36 low routes and 37
     * spawn areas or an NPC spot. Example: opcode 33 at id 7 with cmd[2] = 100 and cmd[3] = 40
     * sets the goal point to (100, 80).
     */
    public final void runScript() {
        for (int i = 0; i < scriptCommands.length; i++) {
            short[] cmd = scriptCommands[i];
            switch (cmd[0]) {
                case 32:
                    switch (i) {
                        case 11:
                            // The rectangle's corners come from cmd[2] and cmd[3] and from cmd[5]
                            // and cmd[6], each y doubled.
                            CityManager.getInstance().cityView.setViewport(cmd[2], cmd[3] << 1, cmd[5], cmd[6] << 1);
                            continue;
                        case 12:
                            setTileBounds(cmd[2], cmd[3] << 1, cmd[5], cmd[6] << 1);
                            continue;
                        default:
                            continue;
                    }
                case 33:
                    {
                        if (i == 6) {
                            // ArrayList.add(index) needs index <= size. Ids 0 to 5 come earlier in
                            // this loop and fill slots 0 to 5 in order, so id 6 lands at the end.
                            // This holds only if keyPoints is empty on entry and ids 0 to 6 are
                            // all point commands; otherwise the add throws or shifts entries.
                            keyPoints.add(6, new Point2(cmd[2], cmd[3] << 1));
                            break;
                        }
                        // Ids 46 to 109 fill the four PathRouter arrays in blocks of 16: forward
                        // waypoints, forward turns, backward waypoints, backward turns. Id 50
                        // lands at forwardWaypoints[4].
                        if (i >= 46 && i <= 61) {
                            PathRouter points = PathRouter.getInstance();
                            Point2 point = new Point2(cmd[2], cmd[3] << 1);
                            points.forwardWaypoints[i - 46] = point;
                            break;
                        }
                        if (i >= 62 && i <= 77) {
                            PathRouter points = PathRouter.getInstance();
                            Point2 point = new Point2(cmd[2], cmd[3] << 1);
                            points.forwardTurnPoints[i - 62] = point;
                            break;
                        }
                        if (i >= 78 && i <= 93) {
                            PathRouter points = PathRouter.getInstance();
                            Point2 point = new Point2(cmd[2], cmd[3] << 1);
                            points.backwardWaypoints[i - 78] = point;
                            break;
                        }
                        if (i >= 94 && i <= 109) {
                            PathRouter points = PathRouter.getInstance();
                            Point2 point = new Point2(cmd[2], cmd[3] << 1);
                            points.backwardTurnPoints[i - 94] = point;
                            break;
                        }
                        // Ids 0 to 5 are inserted at their own index, which works only while the
                        // earlier ids have filled the slots before them.
                        if (i >= 0 && i <= 5) {
                            keyPoints.add(i, new Point2(cmd[2], cmd[3] << 1));
                            break;
                        }
                        if (i == 136) {
                            NpcSpots.setHome(new Point2(cmd[2], cmd[3] << 1));
                            break;
                        }
                        if (i == 138) {
                            NpcSpots.setWork(new Point2(cmd[2], cmd[3] << 1));
                            break;
                        }
                        if (i == 139) {
                            NpcConfig.gatePoint = new Point2(cmd[2], cmd[3] << 1);
                            break;
                        }
                        if (i >= 162 && i <= 171) {
                            spawnPoints.add(new Point2(cmd[2], cmd[3] << 1));
                            break;
                        }
                        if (i == 7) {
                            LevelScreen.setGoalPoint(new Point2(cmd[2], cmd[3] << 1));
                            break;
                        }
                        if (i == 8) {
                            LevelScreen.setHomePoint(new Point2(cmd[2], cmd[3] << 1));
                            break;
                        }
                        if (i == 9) {
                            LevelScreen.setTarget(new Point2(cmd[2], cmd[3] << 1), cmd[5]);
                            break;
                        }
                        if (i == 140) {
                            SwitchableActor.setSharedAtlas(new Point2(cmd[2], cmd[3] << 1));
                            break;
                        }
                        if (i == 10) {
                            EventPoints.points[3] = new Point2(cmd[2], cmd[3] << 1);
                            break;
                        }
                        if (i >= 186 && i <= 188) {
                            PromoSpots.add(new Point2(cmd[2], cmd[3] << 1));
                            break;
                        }
                        if (i >= 189 && i <= 207) {
                            OfferSpots.add(new Point2(cmd[2], cmd[3] << 1), i);
                            break;
                        }
                        // handled records whether the id switch below took the point. Anything
                        // else goes to parseAuroraCommand, and an id neither accepts is logged.
                        int handled;
                        switch (i) {
                            case 110:
                                {
                                    short x = cmd[2];
                                    int y = cmd[3] << 1;
                                    TargetAction.spawnX = x;
                                    TargetAction.spawnY = y;
                                    handled = 1;
                                    break;
                                }
                            case 111:
                                {
                                    short x = cmd[2];
                                    int y = cmd[3] << 1;
                                    TargetAction.zoneX = x;
                                    TargetAction.zoneY = y;
                                    handled = 1;
                                    break;
                                }
                            case 112:
                                {
                                    short x = cmd[2];
                                    int y = cmd[3] << 1;
                                    TwoPhaseSlideState.outTargetX = x;
                                    TwoPhaseSlideState.outTargetY = y;
                                    handled = 1;
                                    break;
                                }
                            case 113:
                                {
                                    short x = cmd[2];
                                    int y = cmd[3] << 1;
                                    TwoPhaseSlideState.outX = x;
                                    TwoPhaseSlideState.outY = y;
                                    handled = 1;
                                    break;
                                }
                            case 114:
                                {
                                    short x = cmd[2];
                                    int y = cmd[3] << 1;
                                    PanelSlideInState.fromX = x;
                                    PanelSlideInState.fromY = y;
                                    handled = 1;
                                    break;
                                }
                            case 115:
                                {
                                    short x = cmd[2];
                                    int y = cmd[3] << 1;
                                    IntroAction.frameWidth = x;
                                    IntroAction.frameHeight = y;
                                    handled = 1;
                                    break;
                                }
                            case 116:
                                {
                                    short x = cmd[2];
                                    int y = cmd[3] << 1;
                                    MultiStepSlideState.slideOutTargetX = x;
                                    MultiStepSlideState.slideOutTargetY = y;
                                    handled = 1;
                                    break;
                                }
                            case 117:
                                {
                                    short x = cmd[2];
                                    int y = cmd[3] << 1;
                                    MultiStepSlideState.fadeX = x;
                                    MultiStepSlideState.fadeY = y;
                                    handled = 1;
                                    break;
                                }
                            case 118:
                                {
                                    short x = cmd[2];
                                    int y = cmd[3] << 1;
                                    MultiStepSlideState.slideOutX = x;
                                    MultiStepSlideState.slideOutY = y;
                                    handled = 1;
                                    break;
                                }
                            case 119:
                                UpgradeSequence.frameWidth = cmd[2];
                                UpgradeSequence.frameHeight = cmd[3] << 1;
                                handled = 1;
                                break;
                            case 120:
                                UpgradeSequence.zoneX = cmd[2];
                                UpgradeSequence.zoneY = cmd[3] << 1;
                                handled = 1;
                                break;
                            case 121:
                                UpgradeSequence.endX = cmd[2];
                                UpgradeSequence.endY = cmd[3] << 1;
                                handled = 1;
                                break;
                            case 122:
                                UpgradeSequence.spawnX = cmd[2];
                                UpgradeSequence.spawnY = cmd[3] << 1;
                                handled = 1;
                                break;
                            case 123:
                                {
                                    short x = cmd[2];
                                    int y = cmd[3] << 1;
                                    TargetAction.startX = x;
                                    TargetAction.startY = y;
                                    handled = 1;
                                    break;
                                }
                            case 124:
                                {
                                    short x = cmd[2];
                                    int y = cmd[3] << 1;
                                    IntroAction.previewX = x;
                                    IntroAction.previewY = y;
                                    handled = 1;
                                    break;
                                }
                            case 125:
                                {
                                    short x = cmd[2];
                                    int y = cmd[3] << 1;
                                    MultiStepSlideState.slideInX = x;
                                    MultiStepSlideState.slideInY = y;
                                    handled = 1;
                                    break;
                                }
                            case 126:
                                {
                                    short x = cmd[2];
                                    int y = cmd[3] << 1;
                                    MultiStepSlideState.slideInTargetX = x;
                                    MultiStepSlideState.slideInTargetY = y;
                                    handled = 1;
                                    break;
                                }
                            case 127:
                                {
                                    short x = cmd[2];
                                    int y = cmd[3] << 1;
                                    MultiStepSlideState.fadeTargetX = x;
                                    MultiStepSlideState.fadeTargetY = y;
                                    handled = 1;
                                    break;
                                }
                            case 128:
                                {
                                    short x = cmd[2];
                                    int y = cmd[3] << 1;
                                    TwoPhaseSlideState.introTargetX = x;
                                    TwoPhaseSlideState.introTargetY = y;
                                    handled = 1;
                                    break;
                                }
                            case 129:
                                {
                                    short x = cmd[2];
                                    int y = cmd[3] << 1;
                                    TwoPhaseSlideState.introX = x;
                                    TwoPhaseSlideState.introY = y;
                                    handled = 1;
                                    break;
                                }
                            case 130:
                                {
                                    short x = cmd[2];
                                    int y = cmd[3] << 1;
                                    PanelSlideInState.toX = x;
                                    PanelSlideInState.toY = y;
                                    handled = 1;
                                    break;
                                }
                            case 131:
                                {
                                    short x = cmd[2];
                                    int y = cmd[3] << 1;
                                    IntroAction.introX = x;
                                    IntroAction.introY = y;
                                    handled = 1;
                                    break;
                                }
                            case 132:
                                UpgradeSequence.homeX = cmd[2];
                                UpgradeSequence.homeY = cmd[3] << 1;
                                handled = 1;
                                break;
                            case 133:
                                UpgradeSequence.fromX = cmd[2];
                                UpgradeSequence.fromY = cmd[3] << 1;
                                handled = 1;
                                break;
                            case 134:
                                UpgradeSequence.startX = cmd[2];
                                UpgradeSequence.startY = cmd[3] << 1;
                                handled = 1;
                                break;
                            case 135:
                                UpgradeSequence.retreatX = cmd[2];
                                UpgradeSequence.retreatY = cmd[3] << 1;
                                handled = 1;
                                break;
                            default:
                                handled = 0;
                                break;
                        }
                        if (handled == 0 && !parseAuroraCommand(i, cmd)) {
                            GLLib.logError("Point from aurora (id = " + i + ") isnt parsed!");
                        }
                        break;
                    }
                case 34:
                    // Ids 141 to 161 pass their id, and id 161 also sets the last flag. Other ids
                    // pass -1, which makes applyAuroraEffect do nothing.
                    if (i >= 141 && i <= 161) {
                        applyAuroraEffect(cmd, i, false, i == 161);
                        break;
                    }
                    applyAuroraEffect(cmd, -1, false, i == 161);
                    break;
                case 35:
                    TimerActor.addUnitTemplate(new Point2(cmd[2], cmd[3] << 1));
                    break;
                case 36:
                    {
                        Point2 point = new Point2(cmd[2], cmd[3] << 1);
                        TrafficManager.getInstance().routesLow.add(point);
                        break;
                    }
                case 37:
                    // Id 137 adds an NPC spot with cmd[5]; any other id adds a spawn area built
                    // from the point and cmd[5] to cmd[7].
                    if (i == 137) {
                        NpcSpots.addSpot(new Point2(cmd[2], cmd[3] << 1), cmd[5]);
                        break;
                    }
                    AreaRegistry.add(new SpawnArea(new Point2(cmd[2], cmd[3] << 1), cmd[5],
                            cmd[6], cmd[7]));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing without a pending building. Otherwise it measures the offset if needed, takes
     * the last touch, and returns to TapSelectState with the camera locked.
     */
    public final void resumePlacement() {
        if (pendingBuilding != null) {
            updateCursorOffset();
            cameraX = InputManager.getLastX();
            cameraY = InputManager.getLastY();
            ScreenManager.getInstance().updateVisible();
            setScreen(new TapSelectState());
            getCamera();
            CameraController.setLocked(true);
        }
    }

    /**
     * Measures the finger-to-building offset only while it is still 0, from the building's
     * projected position and the last touch.
     */
    public final void updateCursorOffset() {
        if (dragOffsetX == 0 && pendingBuilding != null) {
            float[] screen = getCamera().project(pendingBuilding.getX(), pendingBuilding.getY(), pendingBuilding.getZ());
            dragOffsetX = InputManager.getLastX() - (int) screen[0];
            dragOffsetY = InputManager.getLastY() - (int) screen[1];
        }
    }

    /**
     * Ends dragging: the camera is unlocked, the neutral screen set, and the offset cleared so the
     * next drag measures it again.
     */
    public final void suspend() {
        getCamera();
        CameraController.setLocked(false);
        setScreen(new VideoBubbleScreen());
        dragOffsetX = 0;
        dragOffsetY = 0;
    }

    /**
     * Built from the end of the list, so the scenes come back in reverse order.
     */
    public final ArrayList<BattleScene> getBattleScenes() {
        ArrayList<BattleScene> list = new ArrayList<>();
        for (int i = buildings.size() - 1; i >= 0; i--) {
            if (buildings.get(i) instanceof BattleScene) {
                list.add((BattleScene) buildings.get(i));
            }
        }
        return list;
    }

    public final ArrayList<GameEntity> getDecorations() {
        return decorations;
    }

    /**
     * The first building with id 56, cast to StatusPanel (loadBuildingsFromScript creates
     * StatusPanel for that id), or null.
     */
    public final StatusPanel findHeadquarters() {
        new ArrayList<>();
        int size = buildings.size();
        StatusPanel monument;
        for (int i = 0; i < size; i++) {
            GameEntity entity = (Unit) buildings.get(i);
            if (entity.entityId == 56) {
                monument = (StatusPanel) entity;
                return monument;
            }
        }
        monument = null;
        return monument;
    }

    public final ArrayList<GameEntity> getBoards() {
        return cities;
    }

    public final Unit getPendingBuilding() {
        return pendingBuilding;
    }

    // Draws a border on unlocked tiles that touch a locked zone
    public final void drawHighlights() {
        // The mesh is made once and then released and re-acquired on every call, so each call
        // records the borders from scratch.
        com.solsatra.gllib.anim.Sprite sprite = SpriteLoader.getSprite(8);
        if (overlayMesh == null) {
            overlayMesh = new SpriteInstance(sprite, -1);
            overlayMesh.setTint(255, 255, 255, 180);
        }
        overlayMesh.release();
        overlayMesh.acquire();
        TileMap map = this.tileMap;
        BoardTile[][] tiles = map.tiles;
        int allUnlocked = 1;
        for (int row = 0; row < tiles.length; row++) {
            int col = 0;
            while (col < tiles[row].length) {
                BoardTile tile = tiles[row][col];
                int result;
                // A border is drawn on a busy zone's tile for each of the four sides whose
                // neighbour belongs to a non-busy zone, at the tile's height plus 3. The pair at
                // directionOffsets[2 * dir] shifts the frame toward that side.
                if (tile.owner != null) {
                    if (tile.owner.isBusy()) {
                        int dir = 0;
                        while (true) {
                            int[] directions = GameConfig.sideIndices;
                            if (dir >= 4) {
                                break;
                            }
                            BoardScreen neighbour = map.getNeighbour(tile, GameConfig.sideIndices[dir]).owner;
                            if (neighbour != null && !neighbour.isBusy()) {
                                int offset = dir << 1;
                                BatchRenderer.setDepthOffset(tile.coords[5] + 3);
                                float x = tile.coords[2] + GameConfig.directionOffsets[offset];
                                short y = tile.coords[3];
                                sprite.drawFrameScaled(197, x, GameConfig.directionOffsets[offset + 1] + y, 1.0F, 1.0F, 0.0F);
                                BatchRenderer.setDepthOffset(0.0F);
                            }
                            dir++;
                        }
                        // allUnlocked drops to 0 on the first tile of a non-busy zone and stays 0.
                        // When it ends at 1, no border can exist, and the recorded mesh is
                        // released after the flush.
                        result = allUnlocked;
                    } else {
                        result = 0;
                    }
                } else {
                    result = allUnlocked;
                }
                col++;
                allUnlocked = result;
            }
        }
        overlayMesh.flush();
        if (allUnlocked != 0) {
            overlayMesh.release();
        }
    }

    /**
     * Each listener gets the building's dragging flag along with the building.
     */
    public final void notifyObjectChanged(Unit building) {
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            listeners.get(i).onChanged(building.dragging, building);
        }
    }

    /**
     * Tells every listener that the building has left the world (ObjectEventListener.onRemoved).
     */
    public final void notifyListenersDone(Unit building) {
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            listeners.get(i).onRemoved(building);
        }
    }

    /**
     * Recomputes road connectivity, and does so only while the road network is dirty. Every
     * building starts with a road warning. During the walk only buildings that are not suspended
     * and stand next to a reached tile have their warning changed. The other buildings are settled by the calls after
     * the walk, and updateServiceStates has the last word on kinds 10 and 12.
     */
    public final void updateRoadConnections() {
        // Every building starts locked; the walk below unlocks the ones beside reached road.
        if (this.tileMap.renderer.dirty) {
            for (int i = 0; i < buildings.size(); i++) {
                ((Unit) buildings.get(i)).setLocked(true);
            }
            BoardController network = this.tileMap.renderer;
            int size = network.activeGems.size();
            TileMap map = network.world.tileMap;
            // Flag 2 marks tiles the walk may still enter: every active tile and its neighbours
            // get it, and the walk clears it on each tile it visits.
            for (int i = 0; i < size; i++) {
                BoardTile tile = network.activeGems.get(i);
                ArrayList<BoardTile> adjacent = TileMap.getNeighbours(tile);
                for (BoardTile neighbour : adjacent) {
                    neighbour.setFlag(2, true);
                }
                tile.setFlag(2, true);
            }
            network.connected.clear();
            network.bridges.clear();
            network.crossings.clear();
            network.roads.clear();
            // The walk runs on a copy of dirtyTiles, because branches are appended to the queue
            // while it is read.
            ArrayList queue = (ArrayList) dirtyTiles.clone();
            for (int i = 0; i < queue.size(); i++) {
                BoardTile tile = (BoardTile) queue.get(i);
                ArrayList branches = new ArrayList<>();
                int done = 0;
                // Follow single-path roads; on a fork, queue every branch
                while (done == 0) {
                    tile.setFlag(2, false);
                    // An enabled tile joins connected (and leaves unconnected) the first time it
                    // is reached, and is also filed as bridge, crossing or road by its flags.
                    if (tile.isEnabled()) {
                        BoardController roads = getTerrain();
                        if (!roads.connected.contains(tile)) {
                            roads.connected.add(tile);
                            roads.unconnected.remove(tile);
                            if (!roads.bridges.contains(tile) && tile.isMarkedDone()) {
                                roads.bridges.add(tile);
                            }
                            if (!roads.crossings.contains(tile) && tile.isGlowing()) {
                                roads.crossings.add(tile);
                            }
                            if (!roads.roads.contains(tile) && tile.isActive()) {
                                roads.roads.add(tile);
                            }
                        }
                    }
                    branches.clear();
                    int dir = 0;
                    while (true) {
                        int[] directions = GameConfig.sideIndices;
                        if (dir >= 4) {
                            break;
                        }
                        BoardTile next = this.tileMap.getNeighbour(tile, GameConfig.sideIndices[dir]);
                        if (next != null) {
                            Unit building = next.link;
                            if (building != null && !building.isSuspended()) {
                                // Kinds 10 and 12 keep the warning while inactive; other buildings
                                // lose it.
                                if (building.computeMask(26) != 10 && building.computeMask(26) != 12) {
                                    building.setLocked(false);
                                } else {
                                    building.setLocked(!building.isActive());
                                }
                            }
                            // Only flagged, enabled or active neighbours become branches, and each
                            // is listed once per step.
                            if ((next.isEnabled() || next.isActive()) && next.hasFlag(2) && !branches.contains(next)) {
                                branches.add(next);
                            }
                        }
                        dir++;
                    }
                    // With exactly one branch the walk follows it without queueing. With none or a
                    // fork, every branch is queued and this chain ends. A straight five-tile road
                    // is walked in one chain; a T junction queues both arms.
                    if (branches.size() == 1) {
                        tile = (BoardTile) branches.get(0);
                    } else {
                        for (int j = 0; j < branches.size(); j++) {
                            queue.add(branches.get(j));
                        }
                        done = 1;
                    }
                }
            }
            // Building links and service warnings are refreshed only after the walk, so they see
            // the final network, and dirty is cleared last.
            refreshBuildingLinks();
            updateServiceStates();
            this.tileMap.renderer.dirty = false;
        }
    }

    public final void adjustCameraForPlacement() {
        CameraController camera = CityManager.getInstance().cityView;
        // Reads as (not locked and not zoomed past the maximum) or not a large screen, so small
        // screens always zoom. The current angle is kept in scoreBase before the tween to zoomMax.
        if (!CameraController.getLocked() && !(camera.zoomAngle > CameraController.zoomMax) || !GameConfig.largeScreen) {
            scoreBase = camera.zoomAngle;
            camera.tweenZoom(scoreBase, CameraController.zoomMax, 500, 2);
        }
    }

    public final void resetRoadEditing() {
        int i = 0;
        BoardController network = tileMap.renderer;
        // Only an edited network is rolled back: the edits are undone, occupants cleared from the
        // active tiles, and roads, screen, income and points recomputed.
        if (network.dirty) {
            network.rollback();
            int size = network.activeGems.size();
            for (int j = 0; j < size; j++) {
                network.activeGems.get(j).occupant = null;
            }
            updateRoadConnections();
            setScreen(new VideoBubbleScreen());
            recalculateIncome(false);
            updateScores(false, true);
        }
        // All buildings return to full alpha and the tile render layer to 255, edited or not.
        int size = buildings.size();
        for (; i < size; i++) {
            ((Unit) buildings.get(i)).setAlphaValue(255);
        }
        TileManager.setRenderLayer(255);
    }

    /**
     * Sorts lazily: layer 0 when update has marked it, layers 1 and 2 after a widget was added to
     * them. Layer 3 is returned unsorted.
     */
    public final ArrayList<HitRegion>[] flushWidgets() {
        if (!widgetsSorted) {
            sortByDepth(widgetLayers[0]);
            widgetsSorted = true;
        }
        if (!layersSorted) {
            sortByDepth(widgetLayers[1]);
            sortByDepth(widgetLayers[2]);
            layersSorted = true;
        }
        return widgetLayers;
    }

    /**
     * Marks the mesh dirty before rebuilding it from the current markers.
     */
    public final void refreshFlocks() {
        routeMesh.dirty = true;
        routeMesh.buildMask(hudEntities);
    }

    /**
     * Every zone that is busy is marked done.
     */
    public final void updateUnlockedZones() {
        for (int i = 0; i < cities.size(); i++) {
            BoardScreen zone = (BoardScreen) cities.get(i);
            if (zone.isBusy()) {
                zone.markDone();
            }
        }
    }

    /**
     * Clears the static selection, which is shared by all worlds.
     */
    public final void clearSelected() {
        if (selectedEntity != null) {
            selectedEntity = null;
        }
    }

    /**
     * Stops the path and forgets its visited tiles, so the next startMoveAnimation builds a new
     * path.
     */
    public final void clearPath() {
        SequenceController path = this.selectionPath;
        path.active = false;
        path.visitedNodes.clear();
    }

    public final void initStatusTracker() {
        statusTracker.init(this);
    }

    public final SwitchableActor findSwitch() {
        return statusTracker;
    }

    // Bakes grass tufts for every zone and clouds over the locked ones
    public final void buildZoneDecor() {
        int size = cities.size();
        for (int i = 0; i < size; i++) {
            BoardScreen zone = (BoardScreen) cities.get(i);
            if (GameConfig.tutorialEnabled && DeviceProfile.grassEnabled) {
                zone.previewSprite.release();
            }
            // Seeding with the zone id makes the tufts and clouds come out the same on every
            // rebuild.
            MathUtil.seedRandom(zone.entityId);
            for (int j = 0; j < zone.cells.size(); j++) {
                BoardTile tile = zone.cells.get(j);
                if (tile != null && tile.hasNoStateFlags()) {
                    // The noise value picks a density of 0 to 3 per tile; higher values place
                    // nothing. The chance is (density + 1) * 8 percent, so 0 gives 8 percent and 3
                    // gives 32 percent.
                    int density = Noise.hash(4, tile.coords[0], tile.coords[1]);
                    if (density < 4) {
                        int roll = MathUtil.randomIntInRange(0, 100);
                        density++;
                        if (roll < density << 3) {
                            // In tutorial mode the shared decor counter skips tufts once it passes
                            // DeviceProfile.decorLimit and resets at bonusLimit, as spawnFlocks
                            // does with its own counter.
                            if (GameConfig.tutorialEnabled && ++BoardScreen.bonusCounter > DeviceProfile.decorLimit) {
                                if (BoardScreen.bonusCounter >= BoardScreen.bonusLimit) {
                                    BoardScreen.bonusCounter = 0;
                                }
                            } else {
                                zone.previewSprite.acquire();
                                float scale = MathUtil.randomIntInRange(8, 11) / 10.0F;
                                // Tiles with flag 8 still acquire the sprite batch but draw
                                // nothing.
                                if (!tile.hasFlag(8)) {
                                    BatchRenderer.addTranslate(tile.coords[2], tile.coords[3], tile.coords[5]);
                                    BatchRenderer.addRotateZ(45.0F);
                                    zone.previewSprite.sprites.drawFrameScaled(MathUtil.randomIntInRange(0, 5), 0.0F, 0.0F, scale, scale, 0.0F);
                                    BatchRenderer.popTransforms(2);
                                }
                            }
                        }
                    }
                }
            }
            zone.previewSprite.flush();
            // zone.cells is never empty, because a zone is created only when a tile names it.
            zone.previewSprite.depth = zone.cells.get(0).coords[5];
            BoardScreen current = (BoardScreen) cities.get(i);
            com.solsatra.gllib.anim.Sprite cloudSprite = SpriteLoader.getSprite(9);
            current.selectSprite = new SpriteInstance(cloudSprite, -1);
            // Only zones that are not busy get clouds: some tiles get one, raised 450 to 650 above
            // the tile, scaled 5 to 7 and randomly rotated.
            if (!current.isBusy()) {
                current.selectSprite.acquire();
                for (int j = 0; j < current.cells.size(); j++) {
                    BoardTile tile = current.cells.get(j);
                    if (MathUtil.randomIntInRange(0, 7) == 1) {
                        BatchRenderer.setDepthOffset(tile.coords[5] + MathUtil.randomIntInRange(450, 650));
                        float scale = MathUtil.randomIntInRange(500, 700) / 100.0F;
                        cloudSprite.drawFrameScaled(MathUtil.randomIntInRange(0, 2), tile.coords[2], tile.coords[3], scale, scale,
                                MathUtil.randomIntInRange(0, 360));
                    }
                }
                current.selectSprite.flush();
                BatchRenderer.setDepthOffset(0.0F);
            }
        }
    }

    /**
     * Seeds the totals with 0, 10 and 10, then adds every active building's faction value. One
     * active faction-1 building worth 5 gives {0, 15, 10}.
     */
    public final int[] getMoods() {
        bonusTotals[0] = 0;
        bonusTotals[1] = 10;
        bonusTotals[2] = 10;
        return computeBonuses(buildings);
    }

    /**
     * Strictly greater keeps the first index on ties. It returns -1 only when no total is above 0.
     */
    public final int getBestBonusIndex() {
        int[] totals = getMoods();
        int best = -1;
        int bestValue = 0;
        for (int i = 0; i < totals.length; i++) {
            if (totals[i] > bestValue) {
                bestValue = totals[i];
                best = i;
            }
        }
        return best;
    }

    /**
     * A fade-out is started only while the transition is in AttractState.
     */
    public final void finishTransition() {
        if (dialog == null ? false : dialog.currentState instanceof AttractState) {
            dialog.setState(new FadeOutState(dialog, true));
        }
    }

    /**
     * Draws the current screen into the offscreen texture at full screen size, then restores the
     * default target. The texture must exist, so enterLevel must have created it.
     */
    public final void renderToTexture() {
        rendered = true;
        BatchRenderer.setRenderTarget(offscreenTexture.getFrameBuffer());
        GLES20.glViewport(0, 0, screenWidth, screenHeight);
        currentScreen.draw();
        BatchRenderer.flush();
        BatchRenderer.setRenderTarget((FrameBuffer) null);
    }

    /**
     * Suspended buildings are neither counted nor listed. Others join every state list whose
     * excludedStates entry is false, so excludedStates must have at most three entries. The
     * entries are refreshed first: a building covered by a service stays out of that service's
     * uncovered list, which AccidentManager counts.
     */
    public final void classifyBuilding(Unit building) {
        boolean[] excluded = building.excludedStates;
        // State 4 fills all three entries before the building is filed.
        building.fillButtonStates(excluded, 4);
        if (!building.isSuspended()) {
            buildingCount++;
            for (int i = 0; i < excluded.length; i++) {
                if (!excluded[i]) {
                    ((ArrayList) buildingsByState[i]).add(building);
                }
            }
        }
    }

    /**
     * Active, unsuspended buildings of the faction (table 0 column 19); a kind of -1 matches every
     * kind.
     */
    public final ArrayList<Unit> findBuildings(int faction, int kind) {
        ArrayList<Unit> list = new ArrayList<>();
        int size = buildings.size();
        for (int i = 0; i < size; i++) {
            Unit building = (Unit) buildings.get(i);
            int buildingFaction = OdsTables.getIntValue(0, 19, building.entityId);
            int buildingKind = building.computeMask(26);
            if (buildingFaction == faction && building.isActive() && !building.isSuspended() && (kind == -1 || buildingKind == kind)) {
                list.add(building);
            }
        }
        return list;
    }

    /**
     * Moves the pending building to follow the finger. The finger minus the offset is unprojected,
     * snapped to a tile clamped at 0, and the tile tested for placement. The position is
     * unprojected again at the building's depth and then snapped, or searched outward when it
     * collides.
     */
    public final void moveSelectedTo(int sx, int sy) {
        if (pendingBuilding != null) {
            cameraX = sx - dragOffsetX;
            cameraY = sy - dragOffsetY;
            setPixelFromScreen(cameraX, cameraY);
            // Without a measured offset, the point moves left by (width - 1) * 64 pixels; a width
            // of 3 moves it 128. The shift binds after the minus.
            if (dragOffsetX == 0 && dragOffsetY == 0) {
                pixelX -= pendingBuilding.computeMask(1) - 1 << 6;
            }
            snapToTile(pixelX, pixelY);
            if (tileX < 0) {
                tileX = 0;
            }
            if (tileY < 0) {
                tileY = 0;
            }
            pendingBuilding.setTile(tileX, tileY);
            // A tile where the building cannot be placed sets its Z to -1, which also drops the
            // depth offset used just below.
            if (!pendingBuilding.canPlaceAt(tileX, tileY)) {
                pendingBuilding.setZ(-1.0F);
            }
            BatchRenderer.setDepthOffset(pendingBuilding.getZ());
            // Unprojected again because snapToTile overwrote pixelX and the depth offset now sits
            // at the building's Z.
            setPixelFromScreen(cameraX, cameraY);
            if (dragOffsetX == 0 && dragOffsetY == 0) {
                pixelX -= pendingBuilding.computeMask(1) - 1 << 6;
            }
            pendingBuilding.setPositionXY(pixelX, pixelY);
            snap: {
                // On a collision, 8 directions are tried at growing steps up to width * 16. When
                // any offset spot is free, the building snaps to the centre of the tile chosen
                // above. If none is free, it stays at the unprojected point.
                if (pendingBuilding.countCollisions(pendingBuilding.getX(), pendingBuilding.getY()) != 0) {
                    float startX = pendingBuilding.getX();
                    float startY = pendingBuilding.getY();
                    for (int step = 1; step < pendingBuilding.computeMask(1) * 16; step++) {
                        for (int k = 0; k < 16; k += 2) {
                            if (pendingBuilding.countCollisions(neighbourOffsets[k] * step + startX, neighbourOffsets[k + 1] * step + startY) == 0) {
                                setCursorFromTile(tileX, tileY, false);
                                pendingBuilding.setPositionXY(pixelX, pixelY);
                                pendingBuilding.setTile(tileX, tileY);
                                pendingBuilding.canPlaceAt(tileX, tileY);
                                break snap;
                            }
                        }
                    }
                    pendingBuilding.setPositionXY(startX, startY);
                } else {
                    setCursorFromTile(pendingBuilding.getTileX(), pendingBuilding.getTileY(), false);
                    pendingBuilding.setPositionXY(pixelX, pixelY);
                }
            }
            BatchRenderer.setDepthOffset(0.0F);
            // The depth offset is reset before the camera distance is updated.
            pendingBuilding.updateDistance(getCamera());
        }
    }

    /**
     * A new transition screen replaces any earlier one. reverse starts it in FadeOutState.
     */
    public final void startTransition(boolean reverse) {
        this.dialog = new TransitionScreen();
        TransitionScreen dialog = this.dialog;
        if (reverse) {
            dialog.setState(new FadeOutState(dialog, true));
        }
    }

    /**
     * Returns the shared empty tile for a negative or out-of-range tile.
     */
    public final BoardTile getTileAt(int col, int row) {
        return tileMap.getTile(col, row);
    }

    /**
     * The entity goes into every list its class maps to; kind-1 units go into bonusSources as
     * well.
     */
    public final void addEntity(GameEntity entity) {
        ArrayList<ArrayList<GameEntity>> lists = getEntityLists(entity);
        for (int i = 0; i < lists.size(); i++) {
            lists.get(i).add(entity);
        }
    }

    /**
     * Switches only buildings and zones that are in a scene.
     */
    public final void setHighlights(boolean active) {
        setEntitiesActive(buildings, active);
        setEntitiesActive(cities, active);
    }

    /**
     * highlightBuildings receives -1 as the mode and the given filter, for every building.
     */
    public final void highlightAll(int mode, int filter) {
        highlightBuildings(buildings, -1, filter);
    }

    /**
     * The entity always leaves the scene. List removal happens only once some class has been
     * registered, and a MovingPiece releases its pieces first.
     */
    public final void removeEntity(GameEntity entity) {
        entity.removeFromScene();
        if (entityListsByClass != null) {
            if (entity instanceof MovingPiece) {
                ((MovingPiece) entity).releasePieces();
            }
            ArrayList<ArrayList<GameEntity>> lists = getEntityLists(entity);
            int size = lists.size();
            for (int i = 0; i < size; i++) {
                lists.get(i).remove(entity);
            }
        }
    }

    /**
     * Static mode bakes the road model (model 157) into 45 batches, one per tile category, except
     * on low-memory devices. Dynamic mode builds 10 prop renderers from the first model id of each
     * propModelIds row and builds the props unless memory is low.
     */
    public final void buildRoadDecor(boolean alternate) {
        EffectLayers layers = this.weatherFx;
        if (!GameConfig.useDynamicProps) {
            if (!DeviceProfile.isLowMemory) {
                TileMap map = this.tileMap;
                ArrayList unassigned = new ArrayList<>();
                Skeleton model = ModelCache.getModelOrCopy(157, false);
                // There is one batch per entry of TileManager.getTiles(), so that list must not
                // exceed 45 entries.
                layers.roadMeshes = new RenderTargetHolder[45];
                for (int i = 0; i < layers.roadMeshes.length; i++) {
                    layers.roadMeshes[i] = new RenderTargetHolder(null, model.bones[0].material);
                }
                int length = model.bones.length;
                // Group model parts by the block they stand on
                for (int i = 0; i < length; i++) {
                    Vector3 position = model.bones[i].getPosition();
                    snapToTile(position.values[0], position.values[1]);
                    Category block = map.getTile(tileX, tileY).level;
                    if (block != null) {
                        block.indices.add(Integer.valueOf(i));
                    } else {
                        unassigned.add(Integer.valueOf(i));
                    }
                }
                ArrayList<Category> blocks = TileManager.getTiles();
                int size = blocks.size();
                for (int i = 0; i < size; i++) {
                    Category block = blocks.get(i);
                    ArrayList indices;
                    // A null category is skipped, except in the last slot, which then draws the
                    // bones without a category.
                    if (block != null) {
                        indices = block.indices;
                    } else {
                        if (i != size - 1) {
                            continue;
                        }
                        indices = unassigned;
                    }
                    BatchRenderer.beginRecording();
                    for (int j = 0; j < indices.size(); j++) {
                        model.drawBone((Integer) indices.get(j));
                    }
                    layers.roadMeshes[i].target = BatchRenderer.endRecording();
                }
            }
            layers.setAlternate(alternate);
            layers.build();
        } else {
            layers.setAlternate(alternate);
            layers.build();
            layers.propMeshes = new RenderTargetHolder[10];
            layers.props = new NodeRenderer[10];
            layers.propVisible = new boolean[10];
            for (int i = 0; i < layers.props.length; i++) {
                layers.props[i] = new NodeRenderer();
                layers.props[i].setNode(ModelCache.getModelOrCopy(EffectLayers.propModelIds[i][0], false));
                layers.props[i].nodeIndex = -1;
            }
            if (!DeviceProfile.isLowMemory) {
                layers.buildProps();
            }
        }
    }

    /**
     * Opcode 40 makes BattleScene-family buildings (5 Gauge, 4 DailyReward, 56 StatusPanel,
     * otherwise BattleScene). Opcode 41 makes BoardActor-family buildings by kind, then by type
     * id. Each one is snapped to a tile centre, given level cmd[8] and accident tracking. With
     * visible false it stays in the lists but off the scene.
     */
    public final void loadBuildingsFromScript(boolean visible) {
        for (int i = 0; i < scriptCommands.length; i++) {
            short[] cmd = scriptCommands[i];
            switch (cmd[0]) {
                case 40:
                    {
                        short typeId = cmd[5];
                        BattleScene building;
                        if (typeId == 5) {
                            building = new Gauge();
                            mainBuilding = (Gauge) building;
                        } else if (typeId == 4) {
                            building = new DailyReward();
                            secondaryBuilding = (DailyReward) building;
                        } else if (typeId == 56) {
                            // The Headquarters, as the catalogue builds it (MissionSlot).
                            building = new StatusPanel();
                        } else {
                            building = new BattleScene();
                        }
                        snapToTile(cmd[2], cmd[3] << 1);
                        setCursorFromTile(tileX, tileY, false);
                        building.entityId = typeId;
                        addEntity(building);
                        building.spawn(this, pixelX, pixelY, 0.0F);
                        building.attachTo(this);
                        building.setLevel(cmd[8]);
                        if (!visible) {
                            building.removeFromScene();
                        }
                        AccidentManager.getInstance().enableAccidentsFor(building);
                        break;
                    }
                case 41:
                    {
                        short typeId = cmd[5];
                        snapToTile(cmd[2], cmd[3] << 1);
                        setCursorFromTile(tileX, tileY, false);
                        int kind = OdsTables.getIntValue(0, 26, typeId);
                        BoardActor service;
                        // Kinds 10 and 12 take SpecialFollower and ChargeActor before any type
                        // id is checked.
                        if (kind == 10) {
                            service = new SpecialFollower();
                        } else if (kind == 12) {
                            service = new ChargeActor();
                        } else {
                            switch (typeId) {
                                case 53:
                                    service = new BonusScene();
                                    break;
                                case 54:
                                    service = new SkipPriceActor();
                                    playerCharacter = (SkipPriceActor) service;
                                    break;
                                case 55:
                                    service = new BoardLevel();
                                    secondaryCharacter = (BoardLevel) service;
                                    break;
                                default:
                                    service = new BoardActor();
                                    break;
                            }
                        }
                        service.entityId = typeId;
                        service.spawn(this, pixelX, pixelY, 0.0F);
                        addEntity(service);
                        service.attachTo(this);
                        service.setLevel(cmd[8]);
                        if (!visible) {
                            service.removeFromScene();
                        }
                        AccidentManager.getInstance().enableAccidentsFor(service);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Enters build mode only when it is not already on. Accidents are paused by pauser 10, traffic
     * and spawns stopped, floating items cleared, the active road tiles copied into filteredList
     * and tile effects snapshotted before setEditMode(true). It then resumes any pending
     * placement.
     */
    public final void resumeFromPause(boolean fromShop) {
        if (!paused) {
            AccidentManager.getInstance().pauseBy(10);
            TrafficManager.getInstance().stop();
            SpawnManager.getInstance().started = false;
            EventRewardDispatcher.getInstance();
            EventRewardDispatcher.clearFloatingItems();
            BoardController network = tileMap.renderer;
            network.filteredList = new ArrayList<>(network.activeGems);
            TileManager.snapshotEffects();
            setEditMode(true);
            BoardPlacementScreen.getInstance().onBack();
            BoardPlacementScreen.getInstance().fromShop = fromShop;
            ScreenManager.getInstance().updateVisible();
            CityManager.getInstance().resetLockCount();
            resumePlacement();
        }
    }

    /**
     * With keepConfirmed false, the building's confirmed flag is cleared. The neutral screen is
     * set even when nothing was pending.
     */
    public final void cancelPlacement(boolean keepConfirmed) {
        if (pendingBuilding != null) {
            pendingBuilding.changeState(new ActorScene(pendingBuilding));
            if (!keepConfirmed) {
                pendingBuilding.confirmed = false;
            }
            pendingBuilding = null;
        }
        setScreen(new VideoBubbleScreen());
    }

    /**
     * interactiveOnly gives a new list of the ornaments facing right; otherwise it returns the
     * live ornaments list, so changes to it change this world.
     */
    public final ArrayList<GameEntity> getHighlightList(boolean interactiveOnly) {
        ArrayList list;
        if (interactiveOnly) {
            list = new ArrayList<>();
            for (int i = 0; i < ornaments.size(); i++) {
                if (((TimerActor) ornaments.get(i)).facingRight) {
                    list.add(ornaments.get(i));
                }
            }
        } else {
            list = ornaments;
        }
        return list;
    }

    /**
     * Closes and clears an open dialog, sets placementMode to 1, then enters build mode.
     */
    public final void openDialog(boolean fromShop) {
        if (DialogScreen.getInstance().isActive()) {
            DialogScreen dialogScreen = DialogScreen.getInstance();
            dialogScreen.close();
            dialogScreen.clearState();
        }
        placementMode = 1;
        resumeFromPause(fromShop);
    }





    static {
        int[] directionOrder = {3, 0, 1, 2};
        int[] oppositeOrder = {2, 3, 0, 1};
        int charWPosUp = GameConfig.tileWidth;
        int charHPosUp = GameConfig.tileHeight;
        selectedEntity = null;
        sparkTimer = 0;
        sparkTimerLimit = 5;
        labelsVisible = true;
        overlaysVisible = true;
        flickerPhase = 0;
        flickerEnabled = true;
        // flickerPeriod must stay above 0, because updateEntities divides by it.
        flickerPeriod = 10;
        // The screen size is read when the class loads, so GLLib must know it before GameWorld is
        // first used.
        screenWidth = GLLib.getScreenWidth();
        screenHeight = GLLib.getScreenHeight();
        offscreenTexture = null;
    }
}
