/*
 * Marks a board tile with a mesh that drops into place and then offers the surrounding tiles as a
 * touch area. setTile picks the tile, and startSelection raises the mesh 50 above it, tweening its
 * height down and its alpha up over 300 in state ST_ANIM. When the rise tween completes,
 * onComplete settles the mesh, spawns a particle effect and waits TIMER in ST_DLY. Then, if
 * requested, setActive(true) adds a glow, gathers the tile and its neighbours into the hit tester
 * and registers it with the scene. A successful isHeld switches to ST_GLOW, and any other
 * completed tween removes the marker from the city and hands it to the host.
 */
package com.solsatra.android.GAND.actions;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.TileMap;
import com.solsatra.android.GAND.board.ActorManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.effect.ActorCallback;
import com.solsatra.android.GAND.behavior.ActorListener;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.listener.TileHitTester;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.particle.ParticleEmitter;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Vector3;
import com.solsatra.gllib.camera.Skeleton;

import java.util.ArrayList;

/**
 * Selection marker that appears on board tiles.
 */
public final class SelectionMarker extends BaseSkill {
    /**
     * targetX[0] holds the mesh height that the rise tween moves, and targetY[0] the height it
     * ends at; they are one-element arrays because the tween writes into arrays.
     */
    private float[] targetX = { 0 }, targetY = { 0 };

    /**
     * Length of the ST_DLY pause, counted in the same units as the delta passed to select.
     */
    private static final int TIMER = 500;
    private static final int ST_ANIM = 0;  // rising and fading in
    private static final int ST_DLY = 1;   // delay after landing
    private static final int ST_MIN = 2;   // idle
    private static final int ST_GLOW = 3;  // fading with glow

    private int delayElapsed;
    /**
     * ST_MIN has no case in select, so an idle marker does no per-frame work.
     */
    private int state = ST_MIN;
    private Tween twRise;
    /**
     * Set by startSelection; when true, the end of the delay activates the marker once and then
     * clears the flag.
     */
    private boolean toGhost;
    private ArrayList<BoardTile> highlightTiles = new ArrayList<>();

    public SelectionMarker(int type) {
        super(0);
        NodeRenderer mob = new NodeRenderer();
        mainLayer = mob;
        Skeleton mdl = ModelCache.getModel(OdsTables.getLowShort(4, 0, 8));
        mob.setNode(mdl);
        mdl.setScale(GameConfig.edgeMargin, GameConfig.edgeMargin, GameConfig.edgeMargin);
        // Rotation and nodeIndex are randomised per marker.
        mob.rotate(MathUtil.randomIntInRange(0, 360));
        mob.nodeIndex = MathUtil.randomIntInRange(0, 3);
        radius = 20;
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        if (active) {
            // glow over the marked tile
            BoardTile tile = targets[0];
            // Requires setTile to have run first, since targets[0] is read here; the glow sits 10
            // above the tile height.
            spawnGlowDefault(tile.coords[2], tile.coords[3], tile.coords[5] + 10);

            // build list of highlighted tiles
            highlightTiles.clear();
            ArrayList<BoardTile> ix = highlightTiles;
            BoardTile t1 = targets[0];
            TileMap map = CityManager.getInstance().currentCity.tileMap;
            BoardTile ton;

            // neighbours in the four side directions
            int i;
            for (i = 0; i < 4; i++) {
                // Only non-empty tiles are kept, so the list holds at most nine entries: up to
                // four side neighbours, up to four from directions 4 to 7, and the marked tile
                // last.
                if (!(ton = map.getDirectionalTile(t1, GameConfig.sideIndices[i])).isEmpty())
                    ix.add(ton);
            }

            // neighbours in directions 4..7
            for (i = 4; i <= 7; i++) {
                if (!(ton = map.getDirectionalTile(t1, i)).isEmpty())
                    ix.add(ton);
            }

            // the marked tile itself
            ix.add(t1);

            // hit tester covers the collected tiles
            TileHitTester bb = getMainComponent();
            // The tester keeps a reference to highlightTiles, not a copy, so the next activation's clear and
            // refill also changes the tester's tiles.
            bb.tiles = highlightTiles;
            bb.updateBounds();

            // add as interactive object
            scene.addActiveWidget(getMainComponent());
            scene.addWidgetToLayer(getMainComponent(), 0, false);

            state = ST_MIN;
        } else {
            activate(CityManager.getInstance().currentCity);
        }
    }

    @Override
    public void updateEntity() {
        if (visible) {
            RenderLayers.addDrawable(mainLayer, 108);
        }
    }

    @Override
    public void select(int delta) {
        updateVisibility();
        switch (state) {
            case ST_ANIM -> {
                // While rising, the mesh keeps its x and y and takes its z and alpha from the two
                // tweens each frame.
                NodeRenderer mob = mainLayer;
                Skeleton mdl = mob.node;
                mob.alpha = (int) tweenAlpha[0];
                mob.translate(mdl.translation.values[0], mdl.translation.values[1], targetX[0]);
            }

            case ST_DLY -> {
                delayElapsed += delta;
                // Example: with a delta of 16 per frame, the count reaches 512 on the 32nd frame
                // and the marker goes idle.
                if (delayElapsed >= TIMER) {
                    state = ST_MIN;
                    if (toGhost) {
                        setActive(true);
                        toGhost = false;
                    }
                }
            }

            case ST_GLOW -> {
                // In this state tweenAlpha drives both the mesh alpha and the glow tint.
                mainLayer.alpha = (int) tweenAlpha[0];
                glow.tint = (int) tweenAlpha[0];
            }
        }
    }

    @Override
    public void onComplete(Tween w) {
        // Only the rise tween is kept in twRise, and the alpha tween started with it has no
        // listener, so any other tween arriving here is taken as the end of the marker.
        if (twRise == w) {
            twRise = null;

            // settle the mesh on the tile
            NodeRenderer mob = mainLayer;
            Vector3 pos = mob.node.translation;
            // Snaps z to the tile height and alpha to full, whatever values the tweens last wrote.
            mob.translate(pos.values[0], pos.values[1], targets[0].coords[5]);
            mob.alpha = 255;

            // add effect over target tile
            BoardTile t1 = targets[0];
            int n_tx = OdsTables.getIntValue(46, 0, 9);
            // The particle effect is created at the tile's x, y and height and added to the
            // particle controller.
            ParticleEmitter actor = ActorManager.createActor(n_tx, new ActorCallback(n_tx),
                    new Vector3(t1.coords[2], t1.coords[3], t1.coords[5]));
            actor.observer = new ActorListener(n_tx);
            particleController.addActor(actor);

            // Resetting delayElapsed starts the ST_DLY count from zero.
            delayElapsed = 0;
            state = ST_DLY;
        } else {
            // removed from the city and handed back to the host
            animating = false;
            // The marker is deactivated and removed from the city before the host receives it, and
            // the host is told of the tween only after enqueueing it.
            setActive(false);
            CityManager.getInstance().currentCity.removeEntity(this);

            GameStage tw = getHost();
            if (tw != null) {
                tw.enqueue(this);
                tw.onComplete(w);
                // state is reset only when a host exists to take the marker back.
                state = ST_MIN;
            }
        }
    }

    @Override
    public boolean isHeld() {
        if (super.isHeld()) {
            // Only a successful hold in the base class switches to the glow fade.
            state = ST_GLOW;
            return true;
        }
        return false;
    }

    /**
     * Associate with a given tile.
     */
    public void setTile(BoardTile bt) {
        // Replaces any earlier targets with this single tile and places the marker at coords[2],
        // coords[3] and coords[5] as x, y and z.
        targets = new BoardTile[] { bt };
        setPosition((float) bt.coords[2], (float) bt.coords[3], (float) bt.coords[5]);
    }

    /**
     * Start enter animation.
     */
    public void startSelection(boolean toGhost) {
        this.toGhost = toGhost;

        NodeRenderer mob = mainLayer;
        Vector3 v4 = mob.node.translation;
        applyToAllTargets(CityManager.getInstance().currentCity, true);
        active = finished = true;
        // play sound
        SoundManager.playSound(85, GLLib.getScreenWidth() >> 1);
        // The mesh starts 50 above the tile and targetY[0] is the tile height, so the 300-long
        // tween lowers it by 50.
        targetX[0] = targets[0].coords[5] + 50;
        targetY[0] = targets[0].coords[5];
        mob.translate(v4.values[0], v4.values[1], targetX[0]);

        twRise = GeomUtil.startTweenArrays(targetX, targetY, 0, 300.0F, 0.0F, this);
        // start alpha tween
        tweenAlpha[0] = 0.0F;
        alphaTarget[0] = 255.0F;
        mob.alpha = (int) tweenAlpha[0];
        GeomUtil.startTweenArrays(tweenAlpha, alphaTarget, 0, 300.0F, 0.0F, null);

        queueOwnTargets();
        // ST_ANIM makes select copy the tweened height and alpha into the mesh every frame.
        state = ST_ANIM;
    }
}
