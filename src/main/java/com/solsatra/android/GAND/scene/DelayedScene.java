/*
 * Runs a unit's idle behaviour until outside code sets waiting; then, while the host stage is not
 * paused, it counts frame deltas up to delayMs. At that point input is switched off and the unit's
 * sprite fades out through a tween. When that fade tween reports completion, the unit is passed to
 * the host with onElementAdded. The unit's effect, if present, is updated and drawn alongside the
 * base idle work. The three input queries only report true while a host exists and the scene is
 * enabled.
 */
package com.solsatra.android.GAND.scene;

import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.android.GAND.render.RenderLayers;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.render.TweenedSprite;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.TweenListener;

public final class DelayedScene extends IdleScene implements TweenListener {
    /**
     * Milliseconds that elapsed must reach before the fade starts; defaults to 2000.
     */
    public int delayMs;
    /**
     * Must be set true from outside to start the countdown; cleared when the delay passes, so the
     * fade starts only once per arming.
     */
    public boolean waiting;
    /**
     * Sum of update deltas since arming; reset in onEnter.
     */
    private int elapsed;
    /**
     * Gates isPressed, isReleased and isHeld; cleared as the fade begins.
     */
    public boolean enabled;
    /**
     * Compared by identity in onComplete and cleared when that tween finishes.
     */
    public Tween pendingPopup;
    /**
     * True while the fade tween runs, which stops the countdown; any completed tween clears it.
     */
    public boolean delayActive;
    private Tween delayTween;

    public DelayedScene(final Unit unit) {
        super(unit);
        this.delayMs = 2000;
        this.enabled = true;
    }

    @Override
    public final void update(final int delta) {
        final GameStage host = this.game.getHost();
        // With no host the scene still updates; a paused host freezes everything, including the
        // base update.
        if (host == null || !host.paused) {
            // After the delay, fade the unit out and hand it to its host.
            if (!this.delayActive && this.waiting) {
                this.elapsed += delta;
                // With 16 ms frames and the default 2000 ms, this passes on the 125th counted
                // frame.
                if (this.elapsed >= this.delayMs) {
                    this.enabled = false;
                    this.waiting = false;
                    final Sprite renderObject;
                    // Without a sprite, input stays off but no tween starts, so onElementAdded is
                    // never reached.
                    if ((renderObject = this.game.sprite) != null) {
                        // The render object must be a TweenedSprite. It fades from 1 to 0
                        // over 300 ms.
                        this.delayTween = ((TweenedSprite)renderObject).startTween(1.0f, 0.0f, 300, this);
                        this.delayActive = true;
                    }
                }
            }
            if (this.game.hasEffect) {
                this.game.effect.update(delta);
            }
            super.update(delta);
        }
    }

    @Override
    public final void onComplete(final Tween tween) {
        this.delayActive = false;
        // Tweens are told apart by reference; only the fade tween leads to the host handoff.
        if (tween == this.pendingPopup) {
            this.pendingPopup = null;
        }
        else if (tween == this.delayTween) {
            this.delayTween = null;
            final GameStage host = this.game.getHost();
            if (host != null) {
                host.onElementAdded(this.game);
            }
        }
    }

    @Override
    public final void draw() {
        if (this.game.hasEffect) {
            // The effect is queued on render layer 119 before the unit's own drawing.
            RenderLayers.addDrawable(this.game.effect, 119);
        }
        super.draw();
    }

    @Override
    public final boolean isPressed() {
        final GameStage host = this.game.getHost();
        return host != null && this.enabled && host.isPressed();
    }

    @Override
    public final boolean isReleased() {
        final GameStage host = this.game.getHost();
        return host != null && this.enabled && host.isReleased();
    }

    @Override
    public final boolean isHeld() {
        final GameStage host = this.game.getHost();
        // Holding depends on the host accepting this unit, not on a host-side hold state.
        return host != null && this.enabled && host.canAcceptElement(this.game);
    }

    @Override
    public final void onEnter() {
        this.elapsed = 0;
        super.onEnter();
    }
}
