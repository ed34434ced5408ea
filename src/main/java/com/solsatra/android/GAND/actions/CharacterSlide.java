package com.solsatra.android.GAND.actions;

import com.solsatra.android.GAND.board.BoardTile;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.stage.GameStage;
import com.solsatra.gllib.anim.AnimationListener;
import com.solsatra.gllib.anim.AnimationPlayer;

/**
 * Character that moves over the board next to a tile.
 * 
 * Sequence: 0 inactive -> 1 approaching -> 2 stopped -> 3 sliding -> 4 hit, leaving the
 * board -> 5 done; 6 fading out.
 */
public final class CharacterSlide extends BaseSkill implements AnimationListener {
    /**
     * The state order matches the class comment. setState compares against CHAR_STOPPED to decide
     * when to spawn the ghost glow.
     */
    private static final int CHAR_INIT = 0;
    private static final int CHAR_APPROACHING = 1;
    private static final int CHAR_STOPPED = 2;
    private static final int CHAR_SLIDING = 3;
    private static final int CHAR_HIT = 4;
    private static final int CHAR_DONE = 5;
    private static final int CHAR_FADING = 6;

    private int side, animIdle;
    private int animMove, animHit, animDone, angle;
    private float offsetX1 = 0.0F, offsetY1 = 0.0F;
    private float offsetX2 = 0.0F, offsetY2 = 0.0F;
    private int steps = 0;

    // sequence positions
    private Vec2 posCurrent = new Vec2();
    private Vec2 posStart = new Vec2(); // end of the approach
    private Vec2 posMid = new Vec2(); // end of the slide
    private Vec2 posEnd = new Vec2(); // position after leaving the board

    private int state = CHAR_INIT;
    private Tween tweenA, tweenB, tweenC, tweenD;

    public CharacterSlide(GameWorld host, BoardTile[] tiles, int side, int steps) {
        super(host, tiles, 8);

        this.steps = steps;
        this.side = side;

        applyToAllTargets(host, true);

        // change size
        sizeStart[0] = 0.0F;
        sizeEnd[0] = 0.0F;

        mainLayer = null;

        // based on side choose icons and glow rotation
        if (this.side == 3) {
            animIdle = 65;
            animMove = 67;
            animHit = 71;
            animDone = 69;
            angle = 180;
        } else {
            animIdle = 67;
            animMove = 65;
            animHit = 69;
            animDone = 71;
            angle = 270;
        }

        // create sprite instance
        createSprite(0, 0, animIdle);

        // With no steps there is no approach, so the character starts stopped and setState spawns
        // the ghost glow at once.
        if (steps == 0) {
            setState(CHAR_STOPPED);
        }
    }

    /**
     * Prepare offsets.
     */
    @Override
    public void prepareLayout() {
        float ox = 0.0F, oy = 0.0F;
        int dx = 0, dy = 0;

        // Each step is 24 units along a diagonal. For side 3 with steps 2 and getMaxCount() 5,
        // offsetX1 is 48 and offsetY1 is -48, while offsetX2 is 72 and offsetY2 is -72. Sides
        // other than 3 and 0 keep zero offsets and shifts.
        if (side == 3) {
            ox = -16.0F;
            oy = -48.0F;
            offsetX1 = steps * 24;
            offsetY1 = -steps * 24;
            offsetX2 = (getHost().getMaxCount() - steps) * 24;
            offsetY2 = -(getHost().getMaxCount() - steps) * 24;
            dx = 96;
            dy = 72;
        }

        if (side == 0) {
            ox = -8.0F;
            oy = -56.0F;
            offsetX1 = -steps * 24;
            offsetY1 = -steps * 24;
            offsetX2 = -(getHost().getMaxCount() - steps) * 24;
            offsetY2 = -(getHost().getMaxCount() - steps) * 24;
            dx = -112;
            dy = 48;
        }

        float tx = targets[0].coords[2];
        float ty = targets[0].coords[3];
        float tz = targets[0].coords[5];

        // end of the approach
        posStart.set(tx + ox, ty + oy);

        // initial position + shift
        posCurrent.set(tx + ox + offsetX1, ty + oy + offsetY1);

        // end of the slide
        posMid.set(tx + dx, ty + dy);

        // position when leaving the board
        posEnd.set(posMid.x + offsetX2, posMid.y + offsetY2);

        setPosition(posCurrent.x, posCurrent.y, tz);
    }

    /**
     * Arrive at the end of the approach.
     */
    public void startApproach() {
        // 400 per step. For example, 3 steps take 1200.
        tweenA = GeomUtil.startTweenPoints(posCurrent, posStart, 0, steps * 400, 0, this);

        // change icon
        updateIcon(animMove);

        setState(CHAR_APPROACHING);
    }

    /**
     * Slide towards the middle position when activated while stopped.
     */
    @Override
    public void setActive(boolean b) {
        // The slide starts only on a change from inactive to active while stopped. active is
        // assigned afterwards, so the check sees the old value.
        if (b && !active && state == CHAR_STOPPED) {
            tweenB = GeomUtil.startTweenPoints(posCurrent, posMid, 0, 1300, 0, this);
            setState(CHAR_SLIDING);
        }
        active = b;
    }

    /**
     * Fade out and stop.
     */
    public void finishLeave() {
        if (tweenB != null) {
            tweenB.running = false;
        }
        // Fades from tweenAlpha to alphaTarget over 1000. When it ends, onComplete reports the phase
        // with false.
        tweenC = GeomUtil.startTweenArrays(tweenAlpha, alphaTarget, 0, 1000, 0, this);
        removeGlow();
        setState(CHAR_FADING);
        // The state is already CHAR_FADING here, so this call cannot start a slide.
        setActive(false);
    }

    /**
     * Return to the end of the approach and stop.
     */
    public void snapBack() {
        posCurrent.set(posStart.x, posStart.y);
        setPositionXY(posCurrent.x, posCurrent.y);

        // restore alpha means to undo fading
        tweenAlpha[0] = 255.0F;
        sprite.tint = 255;
        setState(CHAR_STOPPED);
    }

    /**
     * Change internal state.
     */
    private void setState(int layer) {
        // create "ghost" effect
        if (layer == CHAR_STOPPED && state != CHAR_STOPPED) {
            spawnGlowDefault(posCurrent.x, posCurrent.y, targets[0].coords[5]);
        }

        state = layer;
    }

    @Override
    public void select(int delta) {
        super.select(delta);

        setPositionXY(posCurrent.x, posCurrent.y);

        // The sprite animation advances only while moving or hit. It stays frozen when stopped,
        // done or fading.
        boolean idle = ((state == CHAR_SLIDING
                || state == CHAR_APPROACHING
                || state == CHAR_HIT));

        if (idle) {
            updateSprite(delta);
        }

        // update alpha tween if on fading phase
        if (state == CHAR_FADING) {
            sprite.tint = (int) tweenAlpha[0];
        }
    }

    @Override
    public void updateEntity() {
        // draw sprite
        if (visible) {
            playSprite();
        }
    }

    /**
     * Passes touches to the host only while stopped.
     */
    @Override
    public boolean isPressed() {
        return state == CHAR_STOPPED ? getHost().isPressed() : false;
    }

    @Override
    public boolean isHeld() {
        return false;
    }

    @Override
    public void onAnimationEnd(AnimationPlayer ap, int layer) {
        // forget the glow once its animation ends
        if (ap == glow) {
            glow = null;
        }
    }

    @Override
    public void onComplete(Tween wn) {
        // The slide ends by sending the character off the board over the remaining steps. It then
        // tells the host, passing the slide tween, before forgetting it.
        if (tweenB == wn) {
            // slide finished: update glow and leave the board
            removeGlow();
            super.spawnGlowWithLayer(posCurrent.x, posCurrent.y,
                    targets[0].coords[5], 55, 1);
            glow.setTint(0, 255, 255);
            glow.rotation = angle;
            glow.setListener(this);

            // move off the board
            tweenD = GeomUtil.startTweenPoints(posCurrent, posEnd, 0, (getHost().getMaxCount() - steps) * 400, 0, this);

            setActive(false);
            updateIcon(animHit);

            setState(CHAR_HIT);

            // inform the host
            GameStage gs = getHost();
            gs.onComplete(wn);
            tweenB = null;
        } else if (tweenD == wn) {
            // character exited outside
            getHost().enterPhase(GameStage.EVENT_WON, true);
            tweenD = null;

            updateIcon(animDone);
            setState(CHAR_DONE);
        } else if (tweenC == wn) {
            // character faded out
            getHost().enterPhase(GameStage.EVENT_WON, false);
            tweenC = null;
        } else if (tweenA == wn) {
            // approach finished
            tweenA = null;
            updateIcon(animIdle);
            setState(CHAR_STOPPED);
        }
    }

    @Override
    public void spawnGlowDefault(float x, float y, float z) {
        // The default glow uses 51. The glow at the end of the slide uses 55 on layer 1.
        super.spawnGlow(x, y, z, 51);
        glow.setTint(0, 255, 255);
        glow.rotation = angle;
        glow.setListener(this);
    }

    @Override
    public void activate(GameWorld cw) {
        super.activate(cw);
        // Re-activating clears the running flag of every tween still held.
        if (tweenB != null) {
            tweenB.running = false;
        }
        if (tweenA != null) {
            tweenA.running = false;
        }
        if (tweenC != null) {
            tweenC.running = false;
        }
    }
}
