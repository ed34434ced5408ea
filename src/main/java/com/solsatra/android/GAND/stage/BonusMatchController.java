package com.solsatra.android.GAND.stage;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.core.Vec3;
import com.solsatra.android.GAND.entity.GameEntity;
import com.solsatra.android.GAND.render.ScaledSprite;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.render.TweenedSprite;
import com.solsatra.android.GAND.scene.DelayedScene;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.AnimationPlayer;
import com.solsatra.gllib.math.MathUtil;

/**
 * CollectStage that swaps each incoming element for a selectable building card. The card pops in
 * after a random delay that lengthens with every element offered.
 */
public final class BonusMatchController extends CollectStage {
    private int maxScore;
    private int minScore;

    public BonusMatchController(int evid) {
        super(evid);
        introAnimation = 108;
    }

    @Override
    public final void reset(GameWorld board) {
        // Extra cards lose their slot index and state before the base reset runs.
        for (int a = 0; a < getExtraElements().size(); a++) {
            Unit card = (Unit) getExtraElements().get(a);
            card.lastIndex = -1;
            card.resetState();
        }
        super.reset(board);
    }

    @Override
    protected final void attachTo(Sprite overlay, Unit card) {
        super.attachTo(overlay, card);
        // The overlay starts invisible, and applyEffect tweens it from scale 0 to 1 over 300 ms.
        overlay.setBaseScale(0.0f);
        overlay.scale = 0.0f;
    }

    @Override
    protected final void applyEffect(Unit card) {
        super.applyEffect(card);
        DelayedScene animator = (DelayedScene) card.getCurrentState();
        // With the initial bounds, the delay falls between 5000 and 7000 ms.
        animator.delayMs = MathUtil.randomIntInRange(minScore, maxScore);
        animator.waiting = true;
        Sprite tl = animator.game.sprite;
        // Without a tween layer, the card still waits out its delay but gets no pop-in tween.
        if (tl != null) {
            animator.pendingPopup = ((TweenedSprite) tl).startTween(0.0f, 1.0f, 300, animator);
            animator.delayActive = true;
            animator.enabled = true;
        }
        card.resetState();
        card.hasEffect = true;
        card.effect = new ScaledSprite();
        card.effect.setData(SpriteLoader.getSprite(8));
        card.effect.play(53, -1);
        card.effect.setScale(1.5f);
        Vec3 position = card.position;
        AnimationPlayer animation = card.effect;
        // The animation sits at the card position, truncated to whole units.
        int x = (int) position.x;
        int y = (int) position.y;
        int z = (int) position.z;
        animation.x = x;
        animation.y = y;
        animation.z = z;
    }

    @Override
    protected final void initLayout() {
        super.initLayout();
        // The delay window goes back to 5000–7000 ms on every layout init.
        this.minScore = 5000;
        this.maxScore = 7000;
    }

    @Override
    public final boolean canAcceptElement(GameEntity c) {
        int a;
        ((Unit) c).resetState();
        // Each call pushes existing cards and the window back by 500 ms, even when the base check
        // rejects the element. After two calls, new delays fall in 6000–8000 ms.
        for (a = 0; a < getExtraElements().size(); a++) {
            DelayedScene anim = (DelayedScene) getExtraElements().get(a).getCurrentState();
            anim.delayMs += 500;
        }
        this.minScore += 500;
        this.maxScore += 500;
        if (!super.canAcceptElement(c)) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean startPlay() {
        return super.startPlay();
    }

    @Override
    protected final void playRewardSound() {
        // The sound plays at half the current volume.
        SoundManager.playSound(83, GLLib.getScreenWidth() >> 1);
    }

    @Override
    public final void onElementAdded(GameEntity element) {
        CityManager cityMGR = CityManager.getInstance();
        Unit unit = (Unit) element;
        unit.resetState();
        Unit card = pickSelectable(cityMGR.currentCity.buildings);
        if (card == null) {
            // With no selectable building, the incoming unit itself becomes the card.
            card = unit;
        }
        // The overlay is taken from the incoming unit before it is detached and unregistered.
        Sprite overlay = unit.sprite;
        detach(element);
        unregisterElement(element);
        card.overlayStyle.setVisible(true);
        addExtraElement(card);
        element.lastIndex = -1;
        linkElement(card);
        attachTo(overlay, card);
        applyEffect(card);
        registerElement(card);
    }
}
