package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.AnimationListener;
import com.solsatra.gllib.anim.AnimationPlayer;
import com.solsatra.gllib.math.MathUtil;

/**
 * BonusTile — one tile on the BonusScene board.
 *
 * <p>A tile starts showing its back-face (child[1]). Once revealed the
 * back-face is hidden and the value label (child[3]) is shown.
 *
 * <p>Implements {@link AnimationListener} to hide child[2] when its animation finishes.
 */
public final class BonusTile extends GroupNode implements AnimationListener {

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    /** Text label showing the revealed value. */
    TextLabel valueLabel;

    /** Back-face sprite. */
    private AnimatedSprite backFace;

    /** true once the card has been revealed. */
    boolean revealed = false;

    /** Node whose position this tile follows. */
    public EmptyWidget target;

    /** true once the value label has been hidden again. */
    boolean hideDone = false;

    // =========================================================================
    // Constructor (public)
    // =========================================================================

    public BonusTile(int id, short[][] data) {
        super(id, data);
    }

    /** Clone constructor: caches backFace + valueLabel refs. */
    private BonusTile(BonusTile other, boolean withChildren) {
        super(other, withChildren);
        // Only clones cache these two fields; a tile built by the public constructor has them
        // null, so reset and reveal need a clone.
        backFace   = getChildAsM(1);
        valueLabel = getTextLabel(3);

        // Randomly pick one of the 4 card-back artwork variants
        int pick = MathUtil.randomIntInRange(0, 3) + 146;
        backFace.setAnimId(pick);
    }

    // =========================================================================
    // Static helpers
    // =========================================================================

    public static BonusTile getInstance() {
        return (BonusTile) ScreenManager.getScreen(45);
    }

    // =========================================================================
    // AnimationListener
    // =========================================================================

    /**
     * Hides child[2] once its animation has finished.
     */
    @Override
    public final void onAnimationEnd(AnimationPlayer player, int animId) {
        // Child[2] gets this tile as its listener in BonusScene.onPageLeave(0).
        getChildAsM(2).setActive(false);
    }

    // =========================================================================
    // GroupNode / Widget overrides
    // =========================================================================

    @Override
    public final Widget setHighlighted(boolean withChildren) {
        // Returns a new clone instead of changing highlight; BonusScene's tiles come from this.
        return new BonusTile(this, withChildren);
    }

    @Override
    public final void update(int dt, int ox, int oy) {
        // target must be set before the first update; the tile copies its position every frame.
        setOffsetX(target.getX());
        setOffsetY(target.getY());
        super.update(dt, ox, oy);
    }

    // =========================================================================
    // Game logic
    // =========================================================================

    /**
     * Un-reveals the card: shows the back-face, hides the value label.
     */
    public final void reset() {
        backFace.setActive(true);
        valueLabel.setActive(false);
        revealed = false;
        // Clearing hideDone lets BonusScene.onTick hide the label again next round.
        hideDone = false;
    }

    /**
     * Reveals the card showing the given value and plays animation 29 on child[2].
     *
     * @param i value index shown in the label
     */
    public final void reveal(int i) {
        backFace.setActive(false);
        // Picks option i of text 16765, the same text id BonusScene uses for its result.
        valueLabel.selectOption(16765, i);
        valueLabel.setActive(true);
        revealed = true;

        AnimatedSprite flip = getChildAsM(2);
        flip.onFocusLost();
        flip.setActive(true);
        // Same half-extra-width shift as BonusScene.onPageLeave, so both effects line up on
        // screen.
        int startX = getX() + (GLLib.getScreenWidth() - GameConfig.designWidth >> 1);
        int startY = getY();
        flip.startEffect(startX, startY, 29, 1);
    }
}
