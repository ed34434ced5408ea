/*
 * Plays a staged intro sequence whose data lives in levelData. On entry it registers levelData for
 * input and places an animated marker at each pending task, with elevation taken from the snapped
 * tile. It then starts camera tweens from per-stage tables and attaches a timed bonus scene to the
 * building found from table value 52. Each update advances timed stages, makes the sprite and
 * camera follow a path in stages 13 and 14, and switches to CityScreen once exiting. onExit grants
 * bonuses, refills spawns, restarts traffic, hands input to the city screen and drops the
 * singleton.
 */
package com.solsatra.android.GAND.state;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.EventRewardDispatcher;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpawnManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.accident.TileManager;
import com.solsatra.android.GAND.accident.TrafficManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.ScaledSprite;
import com.solsatra.android.GAND.scene.TimedBonusScene2;
import com.solsatra.android.GAND.scene.TimedScene;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screens.StageScreen;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.BatchRenderer;

import java.util.ArrayList;

public final class LevelState extends GameState {
    StageScreen levelData;

    /**
     * Cleared in onExit, so the next getInstance builds a fresh instance.
     */
    private static LevelState instance = null;

    public static synchronized LevelState getInstance() {
        if (instance == null) {
            instance = new LevelState();
        }
        return instance;
    }

    @Override
    public final void onEnter() {
        InputManager.addListener(levelData);

        StageScreen levels = levelData;
        // A new list is made on every entry, so markers from an earlier run are not kept.
        levels.entities = new ArrayList<>();
        CityManager cityXfer = CityManager.getInstance();
        GameWorld home = cityXfer.currentCity;
        TileMap map = home.tileMap;

        int taskCount = StageScreen.pendingTasks.size();
        for (int ti = 0; ti < taskCount; ++ti) {
            ScaledSprite ds = new ScaledSprite();
            ds.setSprite(SpriteLoader.getSprite(6));

            int ox = StageScreen.pendingTasks.get(ti).x;
            int oy = StageScreen.pendingTasks.get(ti).y;
            // snapToTile stores its result in the static fields GameWorld.tileX and tileY, which
            // are read on the next line. The marker keeps the unsnapped ox and oy, but its z comes
            // from coords[5] of the snapped tile.
            GameWorld.snapToTile(ox, oy);
            BoardTile tile = map.getTile(GameWorld.tileX, GameWorld.tileY);

            int px = ox;
            int py = oy;
            short elev = tile.coords[5];

            ds.x = px;
            ds.y = py;
            ds.z = elev;
            ds.play(92, -1);
            levels.entities.add(ds);

            // The scale passed is the excess over 1. For example, a rotateFactor of 1.5 gives
            // setScale(0.5), and at exactly 1.0 no scale is set.
            if (GameConfig.rotateFactor != 1.0f) {
                ds.setScale(GameConfig.rotateFactor - 1.0f);
            }

            StageScreen.notifyNeighbours(tile);
        }
        levels.createSprite();

        GameWorld world = cityXfer.currentCity;
        GameWorld.hideLabels(true);

        CameraController camera = GameWorld.getCamera();
        // Every camera table is indexed by levels.stage, so the stage must be a valid index into
        // each of them.
        camera.setTarget(StageScreen.lastSlot, StageScreen.bufferCount, 0.0f);
        camera.setPan(StageScreen.lastSlot, StageScreen.bufferCount);
        camera.panTo(StageScreen.startX, StageScreen.startY,
            StageScreen.stageDurations[levels.stage], 0, 3);
        camera.tweenYaw(camera.yaw, StageScreen.gzLevels[levels.stage],
            StageScreen.gzDelays[levels.stage], 0);
        camera.tweenZoom(70.0f, StageScreen.haLevels[levels.stage],
            StageScreen.haDelaysA[levels.stage], 3);
        // Screens 480 pixels wide use the alternative scale table.
        if (GLLib.getScreenWidth() == 480) {
            camera.tweenScale(0.3f, StageScreen.lpLevelsAlt[levels.stage],
                StageScreen.haDelaysB[levels.stage], 1);
        } else if (GameConfig.showMinimap) {
            camera.tweenScale(0.3f, StageScreen.lpLevels[levels.stage],
                StageScreen.haDelaysC[levels.stage], 1);
        } else {
            camera.tweenScale(0.3f, StageScreen.lpLevels[levels.stage],
                StageScreen.haDelaysB[levels.stage], 1);
        }

        levels.player = world.findBuildingById(OdsTables.getTableInt(52));
        TimedScene scene = new TimedBonusScene2(levels.player, true);
        levels.player.changeState(scene);
        // The scene gets startTime 1 and one update with 0 elapsed right away, before the first
        // frame is drawn.
        scene.startTime = 1L;
        scene.update(0);

        SoundManager.playSound(90, GLLib.getScreenWidth() >> 1);
        // Uses the same id 108490 that startState passed to startEventTimer.
        StatsReporter.sendEventDuration(108490);
    }

    @Override
    public final void onTick() {
        StageScreen ss = levelData;

        // While fadeAlpha[0] is above 1, the overlay is drawn at that alpha, truncated to int.
        // Once it drops to 1 or below, the overlay image is released and the reference nulled, so
        // the release happens once.
        if (ss.fadeAlpha[0] > 1.0f) {
            ss.overlay.alpha = (int) ss.fadeAlpha[0];
            RenderLayers.addDrawable(ss.overlay, 120);
        } else {
            if (ss.overlay != null) {
                ss.overlay.image.release(false);
                ss.overlay = null;
            }
        }
        if (ss.sprite != null) {
            RenderLayers.addDrawable(ss.sprite, 108);
        }
        if (ss.entities != null) {
            int count = ss.entities.size();
            for (int i = 0; i < count; ++i) {
                RenderLayers.addDrawable(ss.entities.get(i), 107);
            }
        }

        // Stage drawables are queued before the base pass so they are flushed with it. The
        // darkening below is drawn afterwards, over everything.
        super.onTick();

        // Darken the whole screen by the current fade amount
        StageScreen s = levelData;
        if (s.alphas[0] > 1.0f) {
            BatchRenderer.setColor(0, 0, 0, (int) s.alphas[0]);
            BatchRenderer.fillRect(0.0f, 0.0f, GLLib.getScreenWidth(), GLLib.getScreenHeight());
        }
    }

    @Override
    public final void onExit() {
        StageScreen.clearCache();
        CityManager cityXfer = CityManager.getInstance();
        GameWorld world = cityXfer.currentCity;

        // Order on exit: start bonus, one spawn refill, item bonuses, then traffic restart, all
        // for the current city.
        EventRewardDispatcher er = EventRewardDispatcher.getInstance();
        EventRewardDispatcher.grantStartBonus(world);
        SpawnManager.getInstance().refillOnce(world, false);
        er = EventRewardDispatcher.getInstance();
        er.applyBonusesForItems(world);
        TrafficManager.getInstance().start();

        // levelData is scheduled for removal from input and the current screen of the world takes
        // its place.
        InputManager.scheduleRemoval(levelData);
        InputManager.addListener(world.currentScreen);
        instance = null;
    }

    @Override
    final void prepareLoad() {
    }

    @Override
    final void update(int elapsed) {
        InputManager.update();

        ScreenManager.update(elapsed);
        TileManager.updateVisibility();
        CityManager cityXfer = CityManager.getInstance();

        cityXfer.currentCity.update(elapsed);
        cityXfer.cityView.viewDirty = false;
        cityXfer.cityView.update(elapsed);
        cityXfer.cityView.updateEyePosition();

        StageScreen levels = levelData;
        // Only stages 0, 6, 8, 9 and 13 and above advance automatically by duration, and only
        // while not exiting. For example, stage 6 with stageElapsed at or above stageDurations[6]
        // calls nextStage.
        if (!levels.exiting &&
            (levels.stage == 0 ||
            levels.stage == 6 ||
            levels.stage >= 13 ||
            levels.stage == 8 ||
            levels.stage == 9 )  )  {
            if (levels.stageElapsed >= StageScreen.stageDurations[levels.stage]) {
                levels.nextStage();
            }
        }
        // Elapsed time is added after the check, so the check sees the total from before this
        // tick.
        levels.stageElapsed += elapsed;
        if (levels.sprite != null) {
            levels.sprite.select(elapsed);
        }
        // In stages 13 and 14, after scrollDone, the sprite takes its rotation, scale and position
        // from the path. The city camera targets the path point plus the HUD offsets.
        if (levels.stage >= 13 && levels.stage < 15 && levels.scrollDone) {
            levels.sprite.rotate(levels.rotations[0]);
            levels.sprite.scaleLayer(levels.offsetsY[0]);
            levels.sprite.setPosition(levels.path.x, levels.path.y, levels.offsetsX[0]);
            CityManager.getInstance().cityView.setTarget(
                levels.path.x + StageScreen.hudOffsetX,
                levels.path.y + StageScreen.hudOffsetY,
                levels.offsetsX[0]);
        }
        // While exiting, every update requests the switch again; the switch itself happens at the
        // end of the StateManager tick.
        if (levelData.exiting) {
            StateManager.getInstance().requestSwitch(CityScreen.getInstance());
            saveFlag = true;
        }
        SoundManager.update();
    }
}
