/*
 * A Unit state where pressing and holding pays out repeated random rewards. isPressed starts a
 * hold and fires one payout; update fires another every 1000 ms while the pointer stays down and
 * stops on release. Each payout shows the number as floating text near the pointer and advances a
 * ProgressRing; when progress crosses the next segment, spawnCount grows and the attachment's
 * frame changes. The ring is shared through game.attachment, which onExit clears.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.render.ChildSprite;
import com.solsatra.android.GAND.render.ProgressRing;
import com.solsatra.android.GAND.screen.EmitterConfig;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;
import com.solsatra.gllib.math.MathUtil;

public final class SpawnState2 extends IdleScene {

    /**
     * Number of ring segments passed so far.
     */
    private int spawnCount;
    private ProgressRing renderer;
    /**
     * Number of segments the ring is split into, fixed at construction; onStart's local factor
     * shadows it.
     */
    private int factor;
    private int elapsed;
    private boolean active;

    public int bonus;

    public SpawnState2(Unit owner, ChildSprite progressRing) {
        super(owner);

        this.game.overlayStyle.addItem(progressRing, false, false);
        this.game.attachment = progressRing;
        this.renderer = progressRing.animation;

        this.factor = game.computeMask(1) + game.computeMask(2);
    }

    @Override
    public final void onStart() {
        this.renderer.startTween(200);
        this.game.setCooldown(200);

        // Base payout: a small random value minus 1, plus bonus.
        int reward = MathUtil.randomIntInRange(0, 4) - 1 + this.bonus;

        // progress step; a multiplied reward also enlarges the emitted text
        int factor = 1;

        // Each check takes a fresh random draw and runs only if the earlier ones failed, so triple
        // and zero payouts are rarer than their thresholds alone suggest.
        if (MathUtil.randomIntInRange(0, 100) < 15) {
            reward *= 2;
            factor = 2;
        } else if (MathUtil.randomIntInRange(0, 100) < 5) {
            reward *= 3;
            factor = 3;
        } else if (MathUtil.randomIntInRange(0, 100) < 10) {
            reward = 0;
            factor = 0;
        }

        int dx = 0;
        int dy = 0;

        // Up to 30 pixels of jitter with a random sign on each axis keeps repeated numbers from
        // overlapping.
        dx += (MathUtil.randomIntInRange(0, 30) * (MathUtil.randomIntInRange(0, 2) == 0 ? 1 : -1));
        dy += (MathUtil.randomIntInRange(0, 30) * (MathUtil.randomIntInRange(0, 2) == 0 ? 1 : -1));

        GameWorld.setPixelFromScreen(PointerInput.getPointerX(0) + dx, PointerInput.getPointerY(0) + dy);

        final EmitterConfig emitter = new EmitterConfig(GLLib.formatNumber(reward, TextManager.getLanguage()), GameWorld.pixelX, GameWorld.pixelY, true, FontManager.getPrimaryFontSprite());
        emitter.lifeMs = 1000;
        emitter.particleCount = 150;

        emitter.particleCount = 150;

        if (factor > 1) {
            emitter.scale = 1.2f;
            emitter.emitRate = 4;
        }

        ScreenManager.getInstance().addEffectNow(emitter);

        // Integer segment check: with 4 segments and a max of 99, a value of 30 gives 120/100 = 1
        // > 0 and bumps spawnCount, while 40 still gives 1. Only one segment is counted per call.
        this.renderer.increaseProgress(factor);
        if (this.renderer.progressValue * this.factor / (this.renderer.progressMax + 1) > this.spawnCount) {
            this.spawnCount++;
            this.game.attachment.frame = MathUtil.randomIntInRange(104, 104 + 3);
        }

    }

    @Override
    public final void update(int delta) {
        if (this.active) {
            this.elapsed += delta;

            // Releasing ends the hold and resets its timer, so the next press starts from zero.
            if (!PointerInput.isPointerHeldDown(PointerInput.activePointer)) {
                this.active = false;
                this.elapsed = 0;

                if (this.game.attachment != null) {
                    this.game.attachment.setHighlighted(false);
                }
            } else if (this.elapsed >= 1000) {
                // The timer resets after each payout, so a held press pays once per second.
                onStart();
                this.elapsed = 0;
            }
        }

        // onExit nulls the shared attachment, so this check keeps update from touching it
        // afterwards.
        if (this.game.attachment != null) {
            this.game.attachment.select(delta);
            this.game.attachment.placeAtDefaultAngle(this.game.getX(), this.game.getY(), this.game.getZ() + this.game.getBoundsHeight(), 200.0F);
        }
    }

    @Override
    public final boolean isPressed() {
        // Sets the hold flag, passes the press to the host and pays out at once, so the first
        // reward needs no wait.
        active = true;

        this.game.getHost().isPressed();

        if (this.game.attachment != null) {
            this.game.attachment.setHighlighted(true);
        }

        this.onStart();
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

    @Override
    public final void onExit() {

        // Cleared before super.onExit, which is why update checks for null.
        game.attachment = null;

        super.onExit();
    }
}
