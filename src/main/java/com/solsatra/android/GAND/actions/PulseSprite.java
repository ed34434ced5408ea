/*
 * Shows a spinning, bobbing model over its first target tile that starts to blink as its timer
 * nears expiry. select handles the spin, the bob between the tile height and 25 above it, and the
 * blink timing. onExpired resets the blink, tells the host through SpawnStage and restarts the
 * timer. A finished tween removes the sprite through MatchController, so the host must be both. On
 * a captured tile, select, setTargets and prepareLayout all raise the base height by the z of the
 * link's node position 7.
 */
package com.solsatra.android.GAND.actions;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.render.NodeRenderer;
import com.solsatra.android.GAND.stage.MatchController;
import com.solsatra.android.GAND.stage.SpawnStage;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.timer.Timer;
import com.solsatra.gllib.timer.TimerCallback;
import com.solsatra.gllib.timer.TimerManager;

public final class PulseSprite extends BaseSkill implements TimerCallback {
    public Timer timer;
    private int elapsedMs;
    private boolean fading;
    private boolean fadeStarted;
    private int toggleInterval = 700;

    public PulseSprite(GameWorld world, BoardTile[] tiles) {
        super(world, tiles, 6);
        this.setActive(true);
        this.mainLayer = new NodeRenderer();
        this.mainLayer.setNode(ModelCache.getModel(OdsTables.getLowShort(4, 0, 10)));
        this.mainLayer.node.setScale(1.0f, 1.0f, 1.0f);
        ModelCache.setAlpha(this.mainLayer.node, 200);
        this.baseSize = 8.0f;
        this.sizeStart[0] = 8.0f;
        this.sizeEnd[0] = 15.0f;
        this.radius = 20;
        // The timer gets a random length between 10000 and 25000; it is cancelled at once and
        // reset by activate.
        this.timer = TimerManager.createTimer(MathUtil.randomIntInRange(10000, 25000), -1, false, this);
        this.timer.cancel();
        this.prepareLayout();
        this.initParticles();
    }

    @Override
    public final void onTick(Timer source) {
    }

    @Override
    public final void updateEntity() {
        this.playParticles();
        super.updateEntity();
    }

    @Override
    public final void select(int dt) {
        super.select(dt);
        BoardTile tile = this.targets[0];
        int baseZ = tile.coords[5];
        if (tile.isCaptured()) {
            baseZ = (int)(baseZ + tile.link.getNodePosition(7)[2]);
        }
        if (this.animating) {
            this.mainLayer.alpha = (int)this.tweenAlpha[0];
        }
        // The spin is 80 degrees per second, wrapped at 360; dt 50 adds 4 degrees.
        this.setRotationZ(((float)dt * 80.0f / 1000.0f + this.getRotationZ()) % 360.0f);
        // bob up and down between the tile height and 25 units above it
        if (this.getZ() >= baseZ + 25) {
            this.direction = -1;
        }
        if (this.getZ() <= baseZ) {
            this.direction = 1;
        }
        // This uses integer arithmetic: dt 50 moves 50 × 43 / 1000 = 2 units in the current
        // direction.
        this.setZ(this.getZ() + this.direction * (dt * 43 / 1000));
        // blink while the timer runs out, faster once it is nearly expired
        if (this.fadeStarted || this.fading) {
            // Visible phases last 700, or 300 once fading is set; hidden phases last 200. fading
            // is set at a toggle once 3000 or less remains.
            this.elapsedMs += dt;
            if (this.elapsedMs >= this.toggleInterval) {
                this.elapsedMs = 0;
                if (this.mainLayer.alpha == 0) {
                    this.mainLayer.alpha = 255;
                    this.toggleInterval = this.fading ? 300 : 700;
                } else {
                    this.mainLayer.alpha = 0;
                    this.toggleInterval = 200;
                }
                if (!this.fading && this.timer.getRemaining() <= 3000) {
                    this.fading = true;
                }
            }
        } else if (this.timer.getRemaining() <= 10000) {
            // Blinking begins once 10000 or less remains on the timer.
            this.fadeStarted = true;
        }
    }

    @Override
    public final void onExpired(Timer source) {
        // The blink state returns to its start values before the host is told, so the next timer
        // run starts visible and unblinking.
        this.fadeStarted = false;
        this.fading = false;
        this.elapsedMs = 0;
        this.toggleInterval = 700;
        this.mainLayer.alpha = 255;
        ((SpawnStage)this.getHost()).onExpired(this);
        this.initParticles();
        this.timer.restart();
    }

    @Override
    public final void onComplete(Tween source) {
        GameWorld service = CityManager.getInstance().currentCity;
        ((MatchController)this.getHost()).removeAction(service, this);
        this.spawnSpriteEffect();
        SoundManager.playSound(83, GLLib.getScreenWidth() >> 1);
    }

    @Override
    public final void setTargets(BoardTile[] nodes) {
        this.targets = nodes;
        BoardTile tile = this.targets[0];
        int baseZ = tile.coords[5];
        if (tile.isCaptured()) {
            baseZ = (int)(baseZ + tile.link.getNodePosition(7)[2]);
        }
        this.setPosition((float)tile.coords[2], (float)(tile.coords[3] + 64), baseZ);
    }

    @Override
    public final void prepareLayout() {
        BoardTile tile = this.targets[0];
        this.mainLayer.translate(tile.coords[2], tile.coords[3], tile.coords[5]);
        float z = tile.coords[5];
        if (tile.isCaptured()) {
            z += tile.link.getNodePosition(7)[2];
        }
        this.setPosition((float)tile.coords[2], (float)(tile.coords[3] + 64), z);
    }

    @Override
    public final void activate(GameWorld returnSrc) {
        super.activate(returnSrc);
        this.timer.reset();
    }
}
