package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.AchievementTracker;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.core.AnalyticsTracker;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.TextArg;
import com.solsatra.android.GAND.notice.NoticeManager;
import com.solsatra.android.GAND.notice.TierEntry;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.AnimationListener;
import com.solsatra.gllib.anim.AnimationPlayer;
import com.solsatra.gllib.timer.Timer;
import com.solsatra.gllib.timer.TimerCallback;
import com.solsatra.gllib.timer.TimerManager;

import java.util.ArrayList;

/**
 * BonusScene — the bonus round screen.
 *
 * <p>States:
 * <pre>
 *   0 — the progress bar fills toward its target
 *   1 — the hint rows are shown
 *   2 — a child sprite fades in or out
 *   3 — the player picks tiles on the board
 *   4 — the remaining tiles are revealed
 *   5 — the result is shown
 * </pre>
 */
public final class BonusScene extends SoundControlPanel implements AnimationListener, TimerCallback {

    // -----------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------

    // Parent indices
    private static final int PARENT_RANKS_PANEL = 21;
    private static final int PARENT_BOARD       = 28;

    // Child indices
    private static final int SPRITE_CHARGE    = 3;
    private static final int TEXT_HISTORY     = 31;
    private static final int TEXT_RESULT      = 32;

    // Animation IDs used by the fade step
    private static final int ANIM_FADE_IN_REV  = 143;
    private static final int ANIM_FADE_OUT_REV = 144;

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    /** Value shown in the result text at the end of the round */
    public int level;

    /** Score reported when the round ends */
    public int score;

    /** Current state (see class comment) */
    public int state;

    /** Time accumulator for hint timing */
    public int timer;

    /** Picks granted by the hints; also decides how many hints are shown */
    public int pairCount;

    /** Additional picks */
    public int extraCount;

    /** Tiles picked so far */
    public int matchCount;

    /** Values handed out to revealed tiles, in order */
    public ArrayList<Integer> pool = new ArrayList<>(5);

    /** Tile index stepped through by the hide sequence in onTick */
    public int revealCursor;

    /** Index of the next tile revealed by onPageLeave(0) */
    public static int revealIndex = 0;

    /** Current progress value applied to the fill bar */
    public float progress;

    /** Target progress value */
    public float progressTarget;

    /** Whether the first hint has been shown */
    public boolean hintShown;

    /** Progress values at which the next rank row is shown */
    public float[] thresholds = { 0f, 0f, 0f };

    private boolean hint2Shown;

    /** Index of the child sprite being faded (-1 = none) */
    public int recoilAnimIndex;

    /** Current opacity for the fade (0..255) */
    public int recoilAlpha;

    /** True = fade in, false = fade out */
    public boolean recoilFadeIn;

    /** Number of thresholds crossed so far */
    public int thresholdIndex = 0;

    /** Ticks waited before the hide sequence starts */
    public int waitCounter = 0;

    /** Ticks to wait before the hide sequence starts */
    private int maxWait;

    /** Container holding the BonusTile children */
    public LayoutContainer tilePanel;


    // =========================================================================
    // Constructor
    // =========================================================================

    public BonusScene(int id, short[][] c) {
        super(id, c);

        tilePanel = getLayout(PARENT_BOARD);
        tilePanel.alignMode = 2;
        // apply fade effect (start=-1, end=75)
        setEffects(-1, 75);
    }

    // =========================================================================
    // Static helpers
    // =========================================================================

    public static BonusScene getInstance() {
        return (BonusScene) ScreenManager.getScreen(43);
    }

    // =========================================================================
    // Private state-machine helpers
    // =========================================================================

    /**
     * Advances the progress fill bar toward its target.
     * Returns true while still animating.
     */
    private boolean advanceProgress(int dt) {
        // Once the target is reached this keeps returning false, so update leaves state 0. Channel
        // 79 is set to 500 on every such call.
        if (progress >= progressTarget) {
            SoundManager.setChannelVolume(79, 500);
            return false;
        }

        BlinkingBar bar = getChildAsBar(16);
        // The bar fills the whole target in 2800 ms whatever the target is. For example, target
        // 0.9 with dt 28 gives 0.009 per call, so 100 calls.
        float slice = progressTarget * dt / 2800f;
        progress += slice;
        // Clamped so the fill never passes the target. A huge dt, as in onHit, lands exactly on
        // it.
        if (!(progress < progressTarget)) {
            progress = progressTarget;
        }

        // Show the next rank row for every threshold that has been crossed
        while (true) {
            // Each pass shows one rank row for one crossed threshold. A large step can cross
            // several thresholds in a single call.
            if (thresholdIndex >= thresholds.length || progress < thresholds[thresholdIndex]) break;
            // A page that is still running is finished before the next one is selected.
            if (currentPage != -1) {
                finishPage(-1);
            }
            selectPage(0, thresholdIndex);
            ArrayList<GroupNode> ranks = getLayout(PARENT_RANKS_PANEL).children;
            // When pairCount is nonzero, ranks child 0 is the hint row used by updateHints, so the
            // rank rows start at index 1.
            int idx = (pairCount == 0 ? 0 : 1) + thresholdIndex;
            ranks.get(idx).setPageIndex(0);
            ++thresholdIndex;
            // thresholds holds three entries; this stops the loop after the last one.
            if (thresholdIndex == 3) break;
        }

        // progress is used directly as the fill ratio.
        bar.setFillRatio(progress);
        return true;
    }

    /**
     * Shows the hint rows at 1s intervals.
     * Returns true while a hint sequence is active.
     */
    private boolean updateHints(int dt) {
        // With no picks from hints, state 1 ends at once.
        if (pairCount == 0) return false;

        timer += dt;
        // A hint appears only after more than 1000 ms have built up. Resetting timer makes the
        // next step wait another full second.
        if (timer > 1000) {
            if (!hintShown) {
                hintShown = true;
                ChoiceGroup parent = (ChoiceGroup) getLayout(PARENT_RANKS_PANEL).children.get(0);
                parent.setActive(true);
                parent.setPageIndex(0);
                selectPage(0, 3);
                timer = 0;
            } else {
                if (hint2Shown) return false;
                // With exactly one pick, state 1 ends a second after the first hint; no second
                // hint is shown.
                if (pairCount == 1) return false;

                // Show second hint, overwrite text
                ChoiceGroup parent = (ChoiceGroup) getLayout(PARENT_RANKS_PANEL).children.get(0);
                // The second hint reuses the same row and only overwrites its texts.
                parent.getTextLabel(2).setText("+2");
                parent.getTextLabel(3).setText("2");
                parent.setPageIndex(0);
                selectPage(0, 4);
                hint2Shown = true;
                timer = 0;
            }
        }
        return true;
    }

    /**
     * Animates the fade on the current child sprite.
     * Returns true while animating.
     */
    private boolean updateFade(int dt) {
        // -1 means no fade is pending, so state 2 ends on its first call.
        if (recoilAnimIndex == -1) return false;

        AnimatedSprite sprite = getChildAsM(recoilAnimIndex);
        if (recoilFadeIn) {
            sprite.setAnimId(ANIM_FADE_IN_REV);
            // 255 per 1000 ms, so a full fade takes about a second. For example, dt 16 gives
            // 16*255/1000 = 4 in integer math.
            recoilAlpha += dt * 255 / 1000;
            if (recoilAlpha > 255) {
                recoilAlpha = 255;
                recoilAnimIndex = -1;
                return false;
            }
        } else {
            recoilAlpha -= dt * 255 / 1000;
            if (recoilAlpha < 0) {
                // A finished fade-out leaves the sprite fully opaque again, now on
                // ANIM_FADE_OUT_REV.
                recoilAlpha = 255;
                sprite.setAlpha(recoilAlpha);
                recoilAnimIndex = -1;
                sprite.setAnimId(ANIM_FADE_OUT_REV);
                return false;
            }
        }
        sprite.setAlpha(recoilAlpha);
        return true;
    }

    // =========================================================================
    // Round logic helpers
    // =========================================================================

    /**
     * Called when the player has used all picks — hooks this screen onto the
     * first unrevealed tile and moves to state 4.
     */
    private void finishRound() {
        getChildAsJ(SPRITE_CHARGE).setHighlighted2(false);
        getChildAsJ(SPRITE_CHARGE).setSelected(true);
        // Only the first unrevealed tile in list order gets this screen as its pending listener.
        // If every tile is already revealed, none does, and state still becomes 4.
        ArrayList<GroupNode> tiles = tilePanel.children;
        int i = 0;
        while (i < tiles.size()) {
            BonusTile tile = (BonusTile) tiles.get(i);
            if (!tile.revealed) {
                AnimatedSprite key = tile.getChildAsM(2);
                key.pendingListener = this;
                break;
            }
            ++i;
        }
        state = 4;
    }

    // =========================================================================
    // AnimationListener
    // =========================================================================

    @Override
    public final void onAnimationEnd(AnimationPlayer player, int animId) {
        // 28 is the effect started on TEXT_HISTORY in onPageLeave(1); its end fills in the result
        // text. Any other animation reaching here moves to page 1.
        if (animId == 28) {
            MessageBuilder mb = TextManager.getTextHolder(16765).appendNumber(level, 1);
            ArrayList<TextArg> args = mb.parts;
            String text = mb.build();
            getTextLabel(TEXT_RESULT).setItemsAndText(16765, args, text);
        } else {
            setPageIndex(1);
        }
    }

    // =========================================================================
    // TimerCallback
    // =========================================================================

    @Override
    public final void onExpired(Timer timer) {
        // Same close path as tapping after the round in onHit.
        resume();
        if (OnlineManager.isShopEnabled()) {
            ScreenManager.getInstance().queueLaunch(ResultPopup.getInstance());
        }
    }

    @Override
    public final void onTick(Timer timer) {
        // With maxWait 5 from onSuspend, the first 6 ticks only count. After that, one tile is
        // visited per tick.
        if (waitCounter <= maxWait) {
            waitCounter++;
        } else if (revealCursor < tilePanel.children.size()) {
            BonusTile tile = (BonusTile) tilePanel.children.get(revealCursor);
            // Only revealed tiles whose label is still showing get hidden; each tile is hidden
            // once.
            if (!tile.hideDone && tile.revealed) {
                tile.valueLabel.setActive(false);
                tile.hideDone = true;
            }
            revealCursor++;
        }
    }

    // -----------------------------------------------------------------------
    // Result / teardown
    // -----------------------------------------------------------------------

    @Override
    public final void resume() {
        AchievementTracker.getInstance().setCount(7, score);
        QuestManager.getInstance().dispatchEvent(132, 0, 0, 0, 0);

        super.resume();
        MainMenu.getInstance().onBack();
        AccidentManager.getInstance().resumeBy(8);
        // Rows added by addChoiceRow are removed here, so a later round starts with an empty ranks
        // panel.
        getLayout(PARENT_RANKS_PANEL).clearChildren();

        NoticeManager noticeManager = NoticeManager.getInstance();
        TierEntry entry = new TierEntry();
        entry.kills = score;
        noticeManager.dispatchTo(4, entry);
        AnalyticsTracker.onSessionStart();
        CityManager.getInstance().currentCity.playerCharacter.skipModel.paused = false;
    }

    // =========================================================================
    // GroupNode page lifecycle override
    // =========================================================================

    @Override
    public final void onPageLeave(int pageIndex) {
        if (pageIndex == 0) {
            // revealIndex is static and moves on one tile per leave of page 0. It must stay below
            // the tile count, or ArrayList.get throws.
            BonusTile tile = (BonusTile) tilePanel.children.get(revealIndex);
            AnimatedSprite key = tile.getChildAsM(2);
            key.onFocusLost();
            key.setActive(true);
            // Shifts by half the extra screen width, since >> binds looser than -. For example,
            // screen 1280 and design 1024 give +128.
            int tx = tile.getX() + (GLLib.getScreenWidth() - GameConfig.designWidth >> 1);
            int ty = tile.getY();
            key.startEffect(tx, ty, 30, 1);
            // The tile receives the animation end and hides child[2].
            key.pendingListener = tile;
            revealIndex++;
        } else if (pageIndex == 1) {
            tilePanel.setActive(false);
            state = 5;
            getTextLabel(TEXT_RESULT).setActive(true);
            Timer timer = TimerManager.createTimer(2000, -1, false, this);
            timer.cancel();
            AnimatedSprite sprite = getChildAsM(TEXT_HISTORY);
            sprite.setActive(true);
            sprite.startEffect(getX(), getY(), 28, 1);
            // The end of effect 28 comes back to onAnimationEnd with id 28.
            sprite.pendingListener = this;
        }
    }

    @Override
    public final void onHit(int soundId) {
        switch (soundId) {
            case 3:
                if (state != 3) {
                    // Huge time steps finish each intro step at once. updateHints still advances
                    // only one hint per call. update changes state on later frames, once each
                    // helper returns false.
                    if (state < 3) {
                        // skip the intro animations
                        advanceProgress(100000);
                        updateHints(10000);
                        updateFade(10000);
                        finishPage(-1);
                    }
                } else {
                    // Tests the total picks granted, not the picks left.
                    if (pairCount + extraCount > 0) {
                        // reveal all remaining tiles at once
                        SoundManager.playSound(95, GLLib.getScreenWidth() >> 1);
                        // Must run before the reveals; afterwards no tile would be unrevealed to
                        // receive the listener.
                        finishRound();
                        ArrayList<GroupNode> tiles = tilePanel.children;
                        for (int i = 0; i < tiles.size(); ++i) {
                            BonusTile tile = (BonusTile) tiles.get(i);
                            if (!tile.revealed) {
                                // pool must hold a value for every unrevealed tile; values are
                                // consumed from the front.
                                tile.reveal(pool.remove(0).intValue());
                            }
                        }
                        getChildAsJ(SPRITE_CHARGE).setValue(7, getChildAsJ(SPRITE_CHARGE).data[9]);
                    } else {
                        resume();
                        if (OnlineManager.isShopEnabled()) {
                            ScreenManager.getInstance().queueLaunch(ResultPopup.getInstance());
                        }
                    }
                }
                break;
        }
    }

    // =========================================================================
    // onBack / pointer events
    // =========================================================================

    @Override
    public final void onBack() {
        super.onBack();
        lockInput();
    }

    @Override
    public final boolean onTouchUp(float x, float y) {
        if (state == 3) {
            float mx = InputManager.getPointerX();
            float my = InputManager.getPointerY();
            ArrayList<GroupNode> tiles = tilePanel.children;
            for (int i = 0; i < tiles.size(); ++i) {
                BonusTile tile = (BonusTile) tiles.get(i);
                AnimatedSprite front = tile.getChildAsM(1);
                int tx = (int) tile.position.x;
                int ty = (int) tile.position.y;
                // Hit testing uses the InputManager pointer, not x and y. Revealed tiles ignore taps.
                if (front.containsRect(tx, ty, (int) mx, (int) my) && !tile.revealed) {
                    ++matchCount;
                    SoundManager.playSound(95, GLLib.getScreenWidth() >> 1);
                    if (matchCount >= extraCount + pairCount) {
                        // Called before reveal, so the tapped tile still counts as unrevealed when
                        // finishRound searches.
                        finishRound();
                    }
                    tile.reveal(pool.remove(0).intValue());
                    // One pick per tap.
                    break;
                }
            }
        }
        // The tap is always passed on and always reported as handled.
        super.onTouchUp(x, y);
        return true;
    }

    // =========================================================================
    // update
    // =========================================================================

    @Override
    public final void update(int dt, int ox, int oy) {
        switch (state) {
            case 0:
                if (!advanceProgress(dt)) {
                    state++;
                }
                break;

            case 1:
                if (!updateHints(dt)) {
                    state++;
                }
                break;

            case 2:
                if (!updateFade(dt)) {
                    state++;
                    // Entering state 3 highlights the charge sprite; from here on, touches drive
                    // the round.
                    getChildAsJ(SPRITE_CHARGE).setHighlighted2(true);
                }
                break;

            default:
                break;
        }
        super.update(dt, ox, oy);
    }

    // =========================================================================
    // addChoiceRow — spawn a new ChoiceGroup row onto the ranks panel
    // =========================================================================

    /**
     * Adds one ChoiceGroup row to the ranks panel, placed along the progress bar.
     * A ratio below 1 shows the row's child[1].
     *
     * @param jaValue value shown in text child[2]
     * @param laValue value shown in text child[3]
     * @param target  total that laValue is measured against
     * @return laValue / target
     */
    public float addChoiceRow(int jaValue, int laValue, int target) {
        BlinkingBar bar = getChildAsBar(16);

        // clone the template ChoiceGroup
        ChoiceGroup hint = (ChoiceGroup) ChoiceGroup.getInstance().setHighlighted(true);

        MessageBuilder mb2 = TextManager.getTextHolder(16802).appendNumber(jaValue, 1);
        ArrayList<TextArg> args2 = mb2.parts;
        String text2 = mb2.build();
        hint.getTextLabel(2).setItemsAndText(16802, args2, text2);

        MessageBuilder mb3 = TextManager.getTextHolder(16800).appendNumber(laValue, 1);
        ArrayList<TextArg> args3 = mb3.parts;
        String text3 = mb3.build();
        hint.getTextLabel(3).setItemsAndText(16800, args3, text3);

        // target must be nonzero; float division by zero gives Infinity or NaN.
        float ratio = (float) laValue / (float) target;

        if (ratio < 1.0f) {
            hint.getChildAsM(1).setActive(true);
        }

        // Position the new row along the bar according to the ratio
        int px = (int) (bar.getX() - (GLLib.getScreenWidth() - GameConfig.designWidth) * 1.5f
                + bar.data[6]
                * ratio);
        int py = bar.getY();
        // Rows are indexed in the order they are added, which advanceProgress relies on.
        getLayout(PARENT_RANKS_PANEL).addChild(hint, px, py);

        return ratio;
    }

    // =========================================================================
    // onSuspend
    // =========================================================================

    @Override
    public final void onSuspend() {
        getChildAsJ(SPRITE_CHARGE).setHighlighted2(true);
        // Per-round counters reset here. maxWait 5 makes onTick wait 6 ticks before hiding labels.
        revealCursor = 0;
        matchCount = 0;
        waitCounter = 0;
        maxWait = 5;
    }

}
