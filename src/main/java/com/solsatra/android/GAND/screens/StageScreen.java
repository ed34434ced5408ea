/*
 * Runs a fixed sequence of cutscene stages numbered 0 to 17, and every per-stage table is indexed
 * by the stage number. nextStage advances the index, starts camera zoom, yaw and scale tweens from
 * the tables and performs that stage's own action, such as showing dialog slots, panning to the
 * player, fading the alpha arrays or rebuilding the home city. Taps drive progress: onTouchUp
 * either advances at once or compresses the rest of the stage and arms a timer, and that timer's
 * onExpired calls nextStage. Static fields hold scene coordinates shared with other code, and
 * createSprite must run before any stage that reads sprite.
 */
package com.solsatra.android.GAND.screens;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.PathRouter;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TouchHandler;
import com.solsatra.android.GAND.actor.DailyReward;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.board.tutorial.TutorialState;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Point2;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.render.ImageRenderer;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.ScaledSprite;
import com.solsatra.android.GAND.screen.HermesGiftDialog;
import com.solsatra.android.GAND.screen.HintOverlay;
import com.solsatra.android.GAND.screen.PlayScreen;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.timer.Timer;
import com.solsatra.gllib.timer.TimerCallback;
import com.solsatra.gllib.timer.TimerManager;

import java.util.ArrayList;

/**
 * Cutscene sequencer driven by touch input and timers.
 */
public final class StageScreen implements TimerCallback, TouchHandler {

    /**
     * Copied from GameConfig once, when the class loads, and added to the center coordinates when
     * stages 7 and 9 move the camera.
     */
    public static int hudOffsetX = GameConfig.offsetX;
    public static int hudOffsetY = GameConfig.offsetY;

    /**
     * Per-stage tables, each 18 entries long and indexed by stage 0 to 17: gzLevels hold yaw
     * targets, haLevels zoom targets, lpLevels and lpLevelsAlt scale targets, and the delay arrays
     * the matching tween durations.
     */
    public static final int[] gzLevels = { 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 85, 90, 90, 90, 90 };
    public static final int[] gzDelays = { 7000, 5000, 5000, 5000, 5000, 5000, 1500, 0, 1000, 1700, 5000, 7000, 5000, 7000, 1000, 1500, 500, 1500 };
    public static final int[] haLevels = { 38, 35, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33 };
    public static final int[] haDelaysA = { 7000, 5000, 5000, 5000, 5000, 5000, 1500, 0, 1000, 1700, 5000, 7000, 5000, 7000, 1000, 1500, 500, 1500 };
    public static final int[] haDelaysB = { 7000, 5000, 5000, 5000, 5000, 5000, 1500, 0, 1000, 1700, 5000, 7000, 5000, 7000, 1000, 1500, 500, 1500 };
    public static final int[] haDelaysC = { 5000, 3000, 3000, 3000, 3000, 3000, 1500, 0, 1000, 1500, 3000, 5000, 3000, 5000, 1000, 1500, 500, 1000 };
    public static final float[] lpLevels = { 0.45f, 0.55f, 0.55f, 0.55f, 0.55f, 0.55f, 0.46f, 0.46f, 0.46f, 0.46f, 0.46f, 0.46f, 0.46f, 0.59f, 0.59f, 0.59f, 0.4f, 0.4f };
    public static final float[] lpLevelsAlt = { 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f };
    /**
     * How long each stage runs before a tap advances it instead of compressing it; stage 7 uses
     * Integer.MAX_VALUE because a tap on the unit ends that stage.
     */
    public static final int[] stageDurations = { 7000, 3000, 3000, 3000, 3000, 5000, 1500, Integer.MAX_VALUE, 2000,
            1700, 5000, 7000, 5000, 7000, 1000, 1500, 1500, 1500 };

    /**
     * Scene coordinates shared with other code: the center is where the sprite and camera focus,
     * startX and startY are the stage 0 pan target, and targetX and targetY are where the stage 13
     * path tween ends.
     */
    public static int centerX, centerY;
    public static int targetX, targetY;
    public static int startX, startY;
    public static int offsetX, offsetY;
    public static int lastSlot;
    public static ArrayList<Point2> pendingTasks = new ArrayList<>();

    public static int bufferCount;

    public boolean scrollDone;
    /**
     * Set while a compressed stage waits for its timer, so further taps are ignored until
     * nextStage clears it.
     */
    private boolean transitioning;
    /**
     * Starts at 12288 and grows by one each time a slot is shown.
     */
    private int nextRenderId = 12288;

    /**
     * Current stage index; nextStage resets stageElapsed to zero.
     */
    public int stage = 0;
    public int stageElapsed = 0;
    public Unit player;
    public Vec2 path;
    public NodeRenderer sprite;
    public ArrayList<ScaledSprite> entities;
    public boolean exiting = false;

    /**
     * Single-element arrays, so the GeomUtil tween helpers can write new values into them in
     * place.
     */
    public float[] fadeAlpha = { 255.0f };
    public float[] alphas = { 0.0f };
    public float[] rotations = { 0.0f };
    public float[] offsetsY = { 0.0f };
    public float[] offsetsX = { 0.0f };

    public ImageRenderer overlay;

    public StageScreen() {
        // Starts moving fadeAlpha from 255 toward 0 as soon as the screen is created.
        GeomUtil.startTweenArrays(this.fadeAlpha, new float[] { 0.0f }, 0, 1000.0f, 0.0f, null);
    }

    public static void clearCache() {
        HermesGiftDialog.getInstance().resetSelection();
    }

    @Override
    public final void onTick(Timer timer) {
    }

    /**
     * Acts only on an enabled tile: it takes the tile group around the open tile that findOpenTile
     * returns and registers every tile of that group in the current city.
     */
    public static void notifyNeighbours(BoardTile tile) {
        GameWorld world = CityManager.getInstance().currentCity;
        if (tile.isEnabled()) {
            TileMap tileMap = world.tileMap;
            BoardTile[] tiles = tileMap.getTileGroup(tileMap.findOpenTile(tile));
            for (BoardTile t : tiles) {
                t.setRegistered(world, true);
            }
        }
    }

    @Override
    public final void onExpired(Timer timer) {
        // Fires when the timer armed by the compressed stage in onTouchUp runs out.
        nextStage();
    }

    @Override
    public final boolean onTouchDown(float x, float y) {
        // Marks dialog button 5 as selected while the finger is down; onTouchUp clears it again.
        HermesGiftDialog.getInstance().getButton(5).setSelected2(true);
        return false;
    }

    @Override
    public final boolean onTouchMove(float x, float y) {
        return false;
    }

    @Override
    public final boolean onTouchUp(float x, float y) {
        if (HermesGiftDialog.getInstance().running && !DeviceProfile.colorGradingEnabled) {
            SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
        }
        HermesGiftDialog.getInstance().getButton(5).setSelected2(false);

        if (stage == 7) {
            // A tap on the unit completes this stage
            GameWorld.findEntityAtScreen();
            // The tap counts if it hits either the unit's body sprite or its main component, each
            // tested against the active pointer and the tile that findEntityAtScreen leaves in
            // GameWorld.tileX and tileY.
            if (player.bodySprite.onTap(PointerInput.getPointerX(PointerInput.activePointer),
                    PointerInput.getPointerY(PointerInput.activePointer), GameWorld.tileX, GameWorld.tileY)
                    || player.getMainComponent().onTap(PointerInput.getPointerX(PointerInput.activePointer),
                            PointerInput.getPointerY(PointerInput.activePointer),
                            GameWorld.tileX, GameWorld.tileY)) {
                player.getCurrentState().isPressed();
                BoardTile tile = CityManager.getInstance().currentCity.tileMap.getTile(player.getTileX(), player.getTileY());
                // Adds the unit to the level of the tile it stands on before the hint overlay
                // resumes and the stage advances.
                tile.level.addEntity(player);
                HintOverlay.getInstance().resume();
                nextStage();
            }
        } else if (stage == 4) {
            // Stage 4 advances on any tap, without compression.
            nextStage();
        } else if (!this.exiting && !transitioning) {
            // Once a stage has run past its duration, a tap ends it at once; otherwise the rest of
            // the stage is compressed.
            if (this.stageElapsed > stageDurations[this.stage]) {
                nextStage();
            } else {
                // Skip ahead: only a fifth of the remaining stage time is left
                int accelDuration = (stageDurations[this.stage] - this.stageElapsed) / 5;
                // Example: stage 0 lasts 7000, so at 2000 elapsed accelDuration is 1000 and
                // stageElapsed becomes 6000.
                this.stageElapsed = stageDurations[this.stage] - accelDuration;

                CameraController camera = CityManager.getInstance().cityView;

                // Zoom and yaw are tweened only below stage 13 and never in stages 6 or 9, the
                // same rule nextStage uses.
                if (this.stage < 13 && this.stage != 9 && this.stage != 6) {
                    camera.tweenZoom(camera.zoomAngle, haLevels[this.stage], accelDuration, 0);
                    camera.tweenYaw(camera.yaw, gzLevels[this.stage], accelDuration, 0);
                }

                // Screens 480 pixels wide use lpLevelsAlt, which is 0.6 for every stage.
                if (GLLib.getScreenWidth() == 480) {
                    camera.tweenScale(camera.getScale(), lpLevelsAlt[this.stage], accelDuration, 0);
                } else {
                    camera.tweenScale(camera.getScale(), lpLevels[this.stage], accelDuration, 0);
                }

                // Blocks further taps until the timer calls nextStage.
                transitioning = true;
                if (this.stage == 0) {
                    camera.panTo(startX, startY, accelDuration, 0, 0);
                } else if (this.stage == 9) {
                    camera.panTo(centerX, centerY, accelDuration, 0, 0);
                } else if (this.stage == 6) {
                    // A null property becomes an empty string, so the indexOf checks still run and
                    // the pan relative to the player is taken.
                    String device = GLLib.getSystemProperty("microedition.device");
                    if (device == null)
                        device = "";
                    if (device.indexOf("E610") < 0 && device.indexOf("E612") < 0 && device.indexOf("E612f") < 0 && device.indexOf("E611") < 0) {
                        // Pans to 470 units above the player; a device name containing any of the
                        // listed identifiers gets the fixed coordinates instead.
                        camera.panTo(player.getX(), player.getY() - 470.0f, accelDuration, 0, 0);
                    } else {
                        camera.panTo(13180.0f, 13200.0f, accelDuration, 0, 0);
                    }
                }

                // Integer division makes accelDuration zero when fewer than 5 ms remain, and the
                // stage then advances at once rather than arming a timer.
                if (accelDuration > 0) {
                    TimerManager.createTimer(accelDuration, accelDuration, false, this);
                } else {
                    nextStage();
                }
            }
        }
        // Every touch-up is reported as handled, whichever branch ran.
        return true;
    }

    public void createSprite() {
        this.sprite = new NodeRenderer();
        this.sprite.setNodeByIndex(OdsTables.getLowShort(1, 0, 5));
        this.sprite.nodeIndex = -1;
        // snapToTile fills GameWorld.tileX and tileY, which the next line reads, so it must come
        // first; the tile's coords[5] becomes the sprite's third coordinate.
        GameWorld.snapToTile(centerX, centerY);
        BoardTile tile = CityManager.getInstance().currentCity.tileMap.getTile(GameWorld.tileX, GameWorld.tileY);
        this.sprite.translate(centerX, centerY, tile.coords[5]);
        this.sprite.rotate(0.0f);
        // Stages 7, 9 and 13 later read this node's third translation value.
        this.sprite.node.setScale(1.5f, 1.5f, 1.5f);
        notifyNeighbours(tile);
    }

    public void nextStage() {
        this.stage++;
        this.transitioning = false;
        this.stageElapsed = 0;
        CameraController camera = GameWorld.getCamera();

        if (this.stage < 13 && this.stage != 9 && this.stage != 6) {
            camera.tweenZoom(camera.zoomAngle, haLevels[this.stage], haDelaysA[this.stage], 0);
            camera.tweenYaw(camera.yaw, gzLevels[this.stage], gzDelays[this.stage], 0);
        }

        // Scale durations come from haDelaysB, except when the minimap is shown on other widths,
        // where the shorter haDelaysC is used; stage 1 then tweens over 3000 instead of 5000.
        if (GLLib.getScreenWidth() == 480) {
            camera.tweenScale(camera.getScale(), lpLevelsAlt[this.stage], haDelaysB[this.stage], 0);
        } else if (GameConfig.showMinimap) {
            camera.tweenScale(camera.getScale(), lpLevels[this.stage], haDelaysC[this.stage], 0);
        } else {
            camera.tweenScale(camera.getScale(), lpLevels[this.stage], haDelaysB[this.stage], 0);
        }

        if (this.stage == 1) {
            // Entering stage 1 clears SoundManager.pendingStop.
            SoundManager.pendingStop = false;
        }

        switch (this.stage) {
            // Stages 1 and 10 also queue the dialog and enable autoAlign, then fall into the slot
            // code shared with stages 2 to 5, 11 and 12.
            case 1:
            case 10:
                ScreenManager.getInstance().queueLaunch(HermesGiftDialog.getInstance());
                HermesGiftDialog.getInstance().autoAlign = true;
                // falls through
            case 2:
            case 3:
            case 4:
            case 5:
            case 11:
            case 12:
                if (!HermesGiftDialog.getInstance().running) {
                    ScreenManager.getInstance().queueLaunch(HermesGiftDialog.getInstance());
                }
                // Stages 1 to 5 show ids 12288 to 12292, so stage 10 shows 12293.
                HermesGiftDialog.getInstance().showSlot(nextRenderId);
                nextRenderId++;
                break;

            case 6:
                {
                    // Stage 6 closes the dialog and pans over 700; the fixed target used for the
                    // listed devices has Y 13670 here, while the compressed pan in onTouchUp uses
                    // 13200.
                    HermesGiftDialog.getInstance().close();
                    String device = GLLib.getSystemProperty("microedition.device");
                    if (device == null)
                        device = "";
                    if (device.indexOf("E610") < 0 && device.indexOf("E612") < 0 && device.indexOf("E612f") < 0 && device.indexOf("E611") < 0) {
                        camera.panTo(player.getX(), player.getY() - 470.0f, 700, 0, 0);
                        break;
                    }
                    camera.panTo(13180.0f, 13670.0f, 700, 0, 0);
                    break;
                }

            case 7:
                {
                    // Stage 7 shows the hint 200 to the right of the player at half its height,
                    // removes PlayScreen if it is running and makes the player non-interactive,
                    // then shares the stage 9 camera move.
                    HintOverlay hint = HintOverlay.getInstance();
                    hint.resume();
                    hint.showAtPoint(player.getX() + 200.0f, player.getY(), player.getHeight() / 2.0f, 0);
                    hint.visible = true;
                    if (PlayScreen.getInstance().running) {
                        PlayScreen.getInstance().setRunningState(false);
                        ScreenManager.removeScene(PlayScreen.getInstance());
                    }
                    player.setInteractive(false);
                }
                // falls through
            case 9:
                // Moves the camera to the center plus the HUD offset, at the sprite's height, over
                // this stage's duration.
                camera.animateTo(centerX + hudOffsetX, centerY + hudOffsetY, sprite.node.translation.values[2],
                        stageDurations[this.stage], 0, 0);
                break;

            case 13:
                // Stage 13 starts the sprite's exit: offsetsX runs from the sprite's height toward
                // 650, offsetsY toward -50 with a chained second tween, rotations toward 15 and
                // path from the center to the target.
                offsetsX[0] = sprite.node.translation.values[2];
                GeomUtil.startTweenArrays(offsetsX, new float[] { 650.0f }, 0, 5000.0f, 0, null);
                offsetsY[0] = 0.0f;
                GeomUtil.startTweenArrays(offsetsY, new float[] { -50.0f }, 0, 3500.0f, 0, null)
                        .chain(GeomUtil.startTweenArraysFlag(offsetsY, new float[] { -50.0f }, 0, 4500.0f, 0, null, false));
                GeomUtil.startTweenArrays(rotations, new float[] { 15.0f }, 0, 3500.0f, 500.0f, null);
                path = new Vec2(centerX, centerY);
                GeomUtil.startTweenPoints(path, new Vec2(targetX, targetY), 1, 10000.0f, 2500.0f, null);
                this.scrollDone = true;
                SoundManager.playSound(87, GLLib.getScreenWidth() >> 1);
                break;
            case 14:
                // Fades alphas up to 255 over stage 14's duration of 1000.
                GeomUtil.startTweenArrays(this.alphas, new float[] { 255.0f }, 0, stageDurations[this.stage], 0, null);
                break;

            case 15:
                {
                    // Stops every camera tween except zoom before the dialog plays.
                    camera.stopYawTween();
                    camera.stopDistanceTween();
                    camera.stopScaleTween();
                    camera.stopPan();
                    HermesGiftDialog.getInstance().play(true);
                    if (GameConfig.preloadAssets) {
                        // Reset every grid cell to the empty tile
                        TileMap tileMap = CityManager.getInstance().currentCity.tileMap;
                        for (int y = 0; y < tileMap.height; y++) {
                            for (int x = 0; x < tileMap.width; x++) {
                                tileMap.tiles[x][y] = TileMap.emptyTile;
                            }
                        }
                    }
                    // Drops the entity list and passes 500 for sound 87, the sound that stage 13
                    // started.
                    this.entities = null;
                    SoundManager.setChannelVolume(87, 500);
                }
                break;

            case 16:
                {
                    // Fades alphas back to 0 over stageDurations[14], which is 1000, mirroring the
                    // stage 14 fade-in.
                    GeomUtil.startTweenArrays(this.alphas, new float[] { 0.0f }, 0, stageDurations[this.stage - 2], 0, null);
                    // With sfxActive set, loads city data 1 again, centers on it, makes it the
                    // home city, enters, resets and resumes its level and marks all saves dirty.
                    if (GameConfig.sfxActive) {
                        TutorialState.clearEntries();
                        CityManager.getInstance();
                        GameWorld newCity = CityManager.loadCityData(false, 1);
                        CityManager.getInstance().centerOnCity(newCity);
                        if (!GameConfig.tapToSkip) {
                            CityManager.getInstance().ensureTileMapView();
                        }
                        CityManager.getInstance().homeCity = newCity;
                        newCity.enterLevel(false, 0, true);
                        newCity.resetLevel();
                        newCity.resumeLevel();
                        SaveManager.markAllDirty();
                    }
                    // Runs whether or not the city was rebuilt: returns to the home city and
                    // spawns movers.
                    CityManager.getInstance().returnToHomeCity();
                    PathRouter.getInstance().spawnMovers();
                    GameWorld currentCity = CityManager.getInstance().currentCity;
                    GameWorld.hideLabels(true);
                    DailyReward housePortal = currentCity.secondaryBuilding;
                    // Every camera tween is stopped before scale, pan and target are set at the
                    // secondary building, so the camera starts from these fixed values.
                    camera.stopScaleTween();
                    camera.stopPan();
                    camera.stopDistanceTween();
                    camera.stopZoomTween();
                    camera.stopYawTween();
                    camera.setScale(CameraController.zoomMin);
                    camera.setPan(housePortal.getX(), housePortal.getY());
                    camera.setTarget(housePortal.getX(), housePortal.getY(), 0.0f);
                }
                break;

            case 17:
                // Marks the sequence as exiting, which makes onTouchUp skip its compression
                // branch.
                this.exiting = true;
                break;

            default:
                break;
        }
    }
}
