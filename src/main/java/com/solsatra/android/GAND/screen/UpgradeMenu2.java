/*
 * Drives a sliding panel that shows resource counts, a level progress bar and boost timers, and
 * routes its button taps to other screens. It moves between closed (state 0), open (1), opening
 * (2) and closing (3) positions through transition, and refreshState settles the two sliding
 * states. rebuildItems fills two parallel lists: the counts on screen and the target counts read
 * from Resources2. onItemChanged moves a target, and each update step walks the shown counts
 * towards their targets and redraws the matching widgets through refreshItem. Static flags shared
 * by every instance make sure a count-up sound starts once and stops only after the related counts
 * have settled.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.TweenListener;
import com.solsatra.android.GAND.core.Vec2;
import com.solsatra.android.GAND.actor.Collectable;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.scene.BoardState;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.AnimationPlayer;
import com.solsatra.gllib.sound.SoundEngine;

import java.util.ArrayList;

import org.json.JSONObject;

public final class UpgradeMenu2 extends GroupNode implements TweenListener {
    /**
     * One flag per section, set by setSectionEnabled for types 1 to 5 at indices 0 to 4; the
     * static block starts indices 0 to 4 true and leaves index 5 false.
     */
    private static final boolean[] slotEnabled = new boolean[6];
    /**
     * Set once a shown count reaches its target; the next update then checks whether the count-up
     * sounds can stop.
     */
    private static boolean pendingRefresh;
    /**
     * Sound 29 is waiting to be stopped once every kind 3 and 4 count has settled.
     */
    private static boolean pendingWarn29;
    /**
     * Sound 31 is waiting to be stopped once every kind 0 and 1 count has settled.
     */
    private static boolean pendingWarn31;
    /**
     * True while sound 29 counts as already played, so onItemChanged does not start it again.
     */
    private static boolean warnedLevel29;
    /**
     * True while sound 31 counts as already played; set by onItemChanged and by a rise of the
     * storage bar.
     */
    private static boolean warnedLevel31;
    /**
     * Set by draw: true only while vsyncEnabled is on and the panel is fully open.
     */
    public static boolean touchLocked;
    /**
     * Copy of the last state, kept only while GameConfig.vsyncEnabled is on.
     */
    public static int lastState;
    private boolean bonusVisible = false;
    /**
     * Counts as currently shown; index i pairs with targetItems index i, and both lists are built
     * in the same order by addItem.
     */
    private ArrayList<DropTable> items = new ArrayList<>();
    /**
     * Counts the shown values move towards; each entry starts at the resource amount at build
     * time.
     */
    private ArrayList<DropTable> targetItems = new ArrayList<>();
    /**
     * Level the label and cost were last built for, so updateLevel rebuilds them only when
     * Progression reports a new level.
     */
    private int currentLevel;
    private boolean extraVisible = false;
    private boolean buttonsLocked = false;
    /**
     * Cost of currentLevel, the denominator of the level text and of bar 7.
     */
    private int maxValue;
    /**
     * Asks the next animating update to redraw the storage text and bar 10.
     */
    private boolean needsTextUpdate = true;
    private static boolean paused;
    /**
     * Keeps requestNext from switching to page 2 more than once until onPageLeave(2) clears it.
     */
    private boolean requestSent;
    /**
     * All 114 entries start at -1, and the constructor then fills indices 0, 1, 3 and 4.
     */
    private int[] slotMap = new int[114];
    public static int slotCount;
    /**
     * Gates the count stepping in update; nothing in this class changes it from true.
     */
    private boolean animating = true;
    /**
     * Whether the upgrade button shows its alternate image; set from quest 91 in transition and
     * changed by disableUpgrade and enableUpgrade.
     */
    boolean canUpgrade = true;
    /**
     * Position after onSuspend has lifted the panel out of place; transition slides or jumps here
     * to close.
     */
    private Vec2 closedPos = new Vec2();
    public ArrayList<AnimationPlayer> effects = new ArrayList<>();
    /**
     * Position recorded by onSuspend before lifting the panel; transition slides or jumps here to
     * open.
     */
    private Vec2 openPos = new Vec2();
    /**
     * 0 closed, 1 open, 2 opening, 3 closing; the sliding values become settled ones only through
     * refreshState.
     */
    public int state;
    public AnimationPlayer touchA = new AnimationPlayer();
    public AnimationPlayer touchB = new AnimationPlayer();
    /**
     * When set, update advances touchA and touchB and draw paints them around the panel while it
     * is open.
     */
    private boolean trackTouches;
    /**
     * Tween currently moving the panel; onComplete clears it, and transition stops a running one
     * before starting another.
     */
    private Tween tween;

    static {
        int i;
        // The loop stops at 5, so slotEnabled[5] keeps its default false.
        for (i = 0; i < 5; i++) {
            slotEnabled[i] = true;
        }
        slotCount = 6;
        touchLocked = false;
        lastState = -1;
        pendingRefresh = false;
        warnedLevel29 = false;
        warnedLevel31 = false;
        pendingWarn29 = false;
        pendingWarn31 = false;
    }

    /**
     * Marks every slotMap entry as -1 and then maps indices 3, 4, 0 and 1 to 17, 18, 20 and 16.
     */
    public UpgradeMenu2(int screenId, short[][] layoutSource) {
        super(screenId, layoutSource);
        for (int i = 0; i < this.slotMap.length; i++) {
            this.slotMap[i] = -1;
        }
        this.slotMap[3] = 17;
        this.slotMap[4] = 18;
        this.slotMap[0] = 20;
        this.slotMap[1] = 16;
    }

    /**
     * Adds a matching pair: a shown entry starting at 0 and a target at the current amount, so the
     * first updates count up from zero.
     */
    private void addItem(int type) {
        this.items.add(new DropTable(type, 0));
        this.targetItems.add(new DropTable(type, Resources2.getResourceAmount(type)));
    }

    /**
     * Scans from the end, so if a kind appears twice the entry added last is returned; returns
     * null when the kind is absent.
     */
    private static DropTable findItem(ArrayList<DropTable> list, int type) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).kind.getValue() == type) {
                return list.get(i);
            }
        }
        return null;
    }

    /**
     * The panel is the screen registered under id 81; the cast fails if that id holds another
     * type.
     */
    public static UpgradeMenu2 getInstance() {
        return (UpgradeMenu2) ScreenManager.getScreen(81);
    }

    /**
     * Returns true only when every one of the six flags is false; with the static defaults it
     * returns false until slots 0 to 4 are cleared.
     */
    public static boolean allSlotsEnabled() {
        for (int i = 0; i < 6; i++) {
            if (slotEnabled[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Static, so it reaches button 13 on the registered instance: the alternate image shows while
     * not paused and the selected look while paused.
     */
    public static void setPaused(boolean pause) {
        paused = pause;
        TextItemSprite btn = getInstance().getChildAsTextItem(13);
        btn.setUseAltImage(!paused);
        btn.setSelected(paused);
    }

    /**
     * Rebuilds the level label and cost only on a level change. It needs items to be filled first,
     * because the progress text reads items.get(0), which rebuildItems makes kind 0.
     */
    private void updateLevel() {
        int level = Progression.getLevel();
        if (level != this.currentLevel) {
            MessageBuilder label = TextManager.getTextHolder(16800).appendNumber(level, 1);
            getChildAsText(20).setItemsAndText(16800, label.parts, label.build());
            this.currentLevel = level;
            this.maxValue = Progression.getLevelCost(this.currentLevel);
        }
        // At level 99 the progress text is replaced with a fixed text entry instead of count and
        // cost.
        if (this.currentLevel == 99) {
            getChildAsText(15).setIndexText(16751);
            return;
        }
        DropTable dt = this.items.get(0);
        TextManager.formatAndSend(dt.count.getValue(), this.maxValue, getChildAsText(15));
    }

    @Override
    public final void fromJson(JSONObject data, int stack) {
        // Data is forwarded to the home city's current screen only while the player is in the home
        // city; otherwise it is ignored.
        if (CityManager.getInstance().currentCity == CityManager.getInstance().homeCity) {
            CityManager.getInstance().homeCity.currentScreen.onLoadData(data, stack);
        }
    }

    @Override
    public final void onComplete(Tween tw) {
        this.tween = null;
    }

    @Override
    public final void onHit(int id) {
        // Taps do nothing when no pointer hit (-1), in visit mode or while setLocked has locked
        // the buttons.
        if (id != -1 && !Progression.isVisitMode() && !this.buttonsLocked) {
            switch (id) {
                case 0:
                    MapScreen2.obtain().onBack();
                    return;
                case 1:
                    ((ItemSelectPopup) ScreenManager.getScreen(97)).onBack();
                    return;
                case 2:
                case 11:
                    // Cases 2, 11, 13 and 14 each report event 219 with the current amount of
                    // resource 1 before acting.
                    QuestManager.getInstance().triggerEvent(219, 1, Resources2.getResourceAmount(1));
                    if (!QuestManager.getInstance().getQuestById(91).completed) {
                        AchievementsScreen2.getInstance().onBack();
                    }
                    return;
                case 6:
                    setPageIndex(0);
                    return;
                case 13:
                    QuestManager.getInstance().triggerEvent(219, 1, Resources2.getResourceAmount(1));
                    IapMenuLayer.getInstance().openShop(0);
                    StatsReporter.trackSectionEvent(231680, 111829);
                    return;
                case 14:
                    QuestManager.getInstance().triggerEvent(219, 1, Resources2.getResourceAmount(1));
                    QuestManager.getInstance().dispatchEvent(113, 14, 0, 0, 0);
                    // The item grid opens only once quest 91 is completed or all its objectives
                    // are done; until then event 226 is raised instead.
                    if (!QuestManager.getInstance().getQuestById(91).completed && !QuestManager.getInstance().getQuestById(91).allObjectivesDone()) {
                        if (!QuestManager.getInstance().getQuestById(91).completed) {
                            QuestManager.getInstance().triggerEvent(226, 0, -1);
                        }
                        return;
                    }
                    ItemGridScreen.getItemGridScreen().onBack();
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public final void onBack() {
        transition(true, false);
    }

    public final void onItemEvent(Collectable i) {
        onItemChanged(i.type);
    }

    /**
     * Refreshes buttons 13 and 14 and the input registration first, then moves the panel. Opening
     * when already open returns early, and closing when already closed does nothing, because the
     * move block runs only if open or the state is not 0. With immediate set the position jumps
     * and the state settles at once; otherwise a tween starts and the state stays 2 or 3 until
     * refreshState sees the target y.
     */
    public final void transition(boolean open, boolean immediate) {
        TextItemSprite btn = getChildAsTextItem(13);
        btn.setActive(false);
        btn.setUseAltImage(!paused);
        btn.setSelected(paused);
        this.canUpgrade = QuestManager.getInstance().getQuestById(91).completed || QuestManager.getInstance().getQuestById(91).allObjectivesDone();
        getChildAsTextItem(14).setUseAltImage(this.canUpgrade);
        getChildAsTextItem(14).setSelected(!getChildAsTextItem(14).isActive());
        if (open) {
            // Closing only schedules the removal, so the listener may still get input until
            // InputManager acts on it.
            InputManager.addListener(this);
        } else {
            InputManager.scheduleRemoval(this);
        }
        int currentState = refreshState();
        // already open or already closed: nothing to do
        if (open && currentState == 1) {
            return;
        }
        if (open || currentState != 0) {
            // Stopping the old tween first keeps two tweens from moving the same position at once.
            if (this.tween != null && this.tween.running) {
                this.tween.running = false;
            }
            if (open && immediate) {
                this.position.copy(this.openPos);
                this.state = 1;
                if (GameConfig.vsyncEnabled) {
                    lastState = this.state;
                }
            } else if (!open && immediate) {
                this.position.copy(this.closedPos);
                this.state = 0;
                if (GameConfig.vsyncEnabled) {
                    lastState = this.state;
                }
            } else if (open) {
                // The tween writes into this.position, and onComplete on this object clears the
                // field when it ends.
                this.tween = GeomUtil.startTweenPoints(this.position, this.openPos, 0, 1000.0f, 0.0f, this);
                this.state = 2;
                if (GameConfig.vsyncEnabled) {
                    lastState = this.state;
                }
            } else if (!open) {
                this.tween = GeomUtil.startTweenPoints(this.position, this.closedPos, 0, 1000.0f, 0.0f, this);
                this.state = 3;
                if (GameConfig.vsyncEnabled) {
                    lastState = this.state;
                }
            }
        }
    }

    /**
     * Takes the current position as the open position, then lifts the panel by sprite 5's y plus
     * the fourth value fillBounds writes into GeomUtil.tmpInts, and takes that as the closed
     * position. The panel is left closed, and upgrades are disabled when storage 5 is full.
     */
    @Override
    public final void onSuspend() {
        this.state = 0;
        clearState();
        this.openPos.copy(this.position);
        AnimatedSprite s = getChildAsSprite(5);
        s.fillBounds(GeomUtil.tmpInts, 0, 0);
        setY(this.position.y - (s.getY() + GeomUtil.tmpInts[3]));
        this.closedPos.copy(this.position);
        if (Resources2.isStorageFull(5)) {
            disableUpgrade();
        }
    }

    @Override
    public final void update() {
        // Polls the first pointer every frame and passes its hit id to onHit, where -1 means
        // nothing was hit.
        onHit(getPointerId(0));
        super.update();
    }

    @Override
    public final void update(int delta, int slideX, int slideY) {
        if (GameConfig.vsyncEnabled) {
            // Keeps lastState in step with the position every frame while vsync mode is on.
            refreshState();
        }
        // The whole frame is skipped only while the tutorial, foliage sway and camera dragging are
        // all on together.
        if (!GameConfig.tutorialEnabled || !DeviceProfile.foliageSwayEnabled || !CameraController.getDragging()) {
            super.update(delta, slideX, slideY);
            if (this.trackTouches) {
                if (!this.touchB.isFinished()) {
                    this.touchB.update(delta);
                }
                this.touchA.update(delta);
                // Once a page has been left, child sprite 21 and text 22 are hidden.
                if (this.lastPage != -1) {
                    getChildAsSprite(21).setActive(false);
                    getChildAsText(22).setActive(false);
                }
            }
            if (pendingRefresh) {
                pendingRefresh = false;
                // Each flag stays true only if no item of its kinds is still below its target, so
                // a sound stops only after every related count has settled.
                boolean canPlaySoundWarning30 = true;
                boolean canPlaySoundWarning32 = true;
                int size = this.items.size();
                for (int i = 0; i < size; i++) {
                    DropTable dt = this.items.get(i);
                    DropTable trgDt = this.targetItems.get(i);
                    if (dt.count.getValue() < trgDt.count.getValue() && (dt.kind.getValue() == 3 || dt.kind.getValue() == 4)) {
                        canPlaySoundWarning30 = false;
                    } else if (dt.count.getValue() < trgDt.count.getValue() && (dt.kind.getValue() == 1 || dt.kind.getValue() == 0)) {
                        canPlaySoundWarning32 = false;
                    }
                    // Both outcomes are decided, so the rest of the scan cannot change them.
                    if (!canPlaySoundWarning30 && !canPlaySoundWarning32) {
                        break;
                    }
                }
                if (canPlaySoundWarning30 && pendingWarn29) {
                    SoundManager.stopSound(29, 500);
                    pendingWarn29 = false;
                    warnedLevel29 = false;
                }
                if (canPlaySoundWarning32 && pendingWarn31) {
                    SoundManager.stopSound(31, 500);
                    pendingWarn31 = false;
                    warnedLevel31 = false;
                }
            }
            if (this.animating) {
                updateLevel();
                // move each displayed count a step towards its target value
                for (int i = this.items.size() - 1; i >= 0; i--) {
                    DropTable dt = this.items.get(i);
                    DropTable trgDt = this.targetItems.get(i);
                    int a = dt.count.getValue();
                    int b = trgDt.count.getValue();
                    if (a != b) {
                        if (b > a) {
                            if (((b - a) * delta) / 100 == 0) {
                                dt.setCount(Math.min(b, a + 1));
                            } else {
                                dt.setCount(Math.min(b, ((b - a) * delta) / 100 + a));
                            }
                        } else if (b < a) {
                            if (((b - a) * delta) / 100 == 0) {
                                dt.setCount(Math.max(b, a - 1));
                            } else {
                                dt.setCount(Math.max(b, a - (((a - b) * delta) / 100)));
                            }
                        }
                        // Widgets are redrawn only when the shown value moved. Reaching the target
                        // queues the settle check and marks the sound of that kind to be stopped.
                        if (a != dt.count.getValue()) {
                            refreshItem(dt);
                            if (dt.count.getValue() == trgDt.count.getValue()) {
                                pendingRefresh = true;
                                if (dt.kind.getValue() == 3 || dt.kind.getValue() == 4) {
                                    pendingWarn29 = true;
                                }
                                if (dt.kind.getValue() == 1 || dt.kind.getValue() == 0) {
                                    pendingWarn31 = true;
                                }
                            }
                        }
                    }
                }
                if (this.needsTextUpdate) {
                    this.needsTextUpdate = false;
                    // Shows total stored against the amount of resource 5; an amount of 0 gives a
                    // float ratio of Infinity or NaN, not an exception.
                    int value = Resources2.getTotalStored();
                    int maxValue = Resources2.getResourceAmount(5);
                    if (GameConfig.dynamicLighting) {
                        getChildAsText(19).setText(GLLib.formatNumber(value, TextManager.getLanguage()));
                        getChildAsBar(10).setFillRatio(((float) value) / ((float) maxValue));
                    } else {
                        TextManager.formatAndSend(value, maxValue, getChildAsText(19));
                        BlinkingBar btParen = getChildAsBar(10);
                        float frBef = btParen.fillRatio;
                        float frAfter = ((float) value) / ((float) maxValue);
                        // In this mode a rising storage bar plays sound 31 once and queues its
                        // stop, so the sound ends after the counts settle.
                        if (frAfter > frBef && !warnedLevel31 && !SoundEngine.isPlaying(31)) {
                            SoundManager.playSound(31, GLLib.getScreenWidth() >> 1);
                            warnedLevel31 = true;
                            pendingWarn31 = true;
                            pendingRefresh = true;
                        }
                        btParen.setFillRatio(frAfter);
                    }
                }
            }
            // Walking backwards lets finished effects be removed without skipping the next one.
            for (int i = this.effects.size() - 1; i >= 0; i--) {
                if (this.effects.get(i).isFinished()) {
                    this.effects.remove(i);
                } else {
                    this.effects.get(i).update(delta);
                }
            }
            // Boost displays show only in the home city; each swaps the animation of its sprite
            // and shows a countdown from timer 1 or 2.
            this.bonusVisible = QuestManager.hasBoostOne()
                    && CityManager.getInstance().currentCity == CityManager.getInstance().homeCity;
            this.extraVisible = QuestManager.hasBoostTwo()
                    && CityManager.getInstance().currentCity == CityManager.getInstance().homeCity;
            getChildAsSprite(26).setActive(this.bonusVisible);
            getChildAsSprite(28).setActive(this.bonusVisible);
            getChildAsText(27).setActive(this.bonusVisible);
            if (this.bonusVisible) {
                getChildAsSprite(5).setAnimId(301);
            } else {
                getChildAsSprite(5).setAnimId(109);
            }
            getChildAsSprite(23).setActive(this.extraVisible);
            getChildAsSprite(24).setActive(this.extraVisible);
            getChildAsText(25).setActive(this.extraVisible);
            if (this.extraVisible) {
                getChildAsSprite(12).setAnimId(300);
            } else {
                getChildAsSprite(12).setAnimId(106);
            }
            if (this.bonusVisible) {
                getChildAsText(27).setText(TextManager.formatClock(TimerManager.getInstance().getRemainingTime(1)));
            }
            if (this.extraVisible) {
                getChildAsText(25).setText(TextManager.formatClock(TimerManager.getInstance().getRemainingTime(2)));
            }
        }
    }

    /**
     * Redraws every item's widgets from the counts shown now, without stepping them.
     */
    public final void refreshAllItems() {
        for (int i = this.items.size() - 1; i >= 0; i--) {
            refreshItem(this.items.get(i));
        }
    }

    /**
     * Sets the buttons first: 13 inactive, and 14 active only outside visit mode in the home city,
     * with its alternate image needing canUpgrade too. Kinds 1 and 2 share text 16 and bar 9 as a
     * count over a capacity, so each reads the other with findItem. Kinds 3 and 4 are labelled
     * numbers.
     */
    private void refreshItem(DropTable dt) {
        boolean enabled = true;
        getChildAsTextItem(13).setActive(false);
        getChildAsTextItem(14).setActive(!Progression.isVisitMode()
                && CityManager.getInstance().currentCity == CityManager.getInstance().homeCity);
        TextItemSprite q = getChildAsTextItem(14);
        if (Progression.isVisitMode() || CityManager.getInstance().currentCity != CityManager.getInstance().homeCity) {
            enabled = false;
        } else if (!this.canUpgrade) {
            enabled = false;
        }
        q.setUseAltImage(enabled);
        getChildAsTextItem(14).setSelected(!getChildAsTextItem(14).isActive());
        switch (dt.kind.getValue()) {
            case 0:
                updateLevel();
                // The level bar fills as the kind 0 count over the level cost, for example 30 of
                // 120 gives 0.25.
                getChildAsBar(7).setFillRatio(((float) dt.count.getValue()) / ((float) this.maxValue));
                return;
            case 1:
                DropTable otherItem2 = findItem(this.items, 2);
                if (GameConfig.dynamicLighting) {
                    getChildAsText(16).setText(String.valueOf(dt.count.getValue()));
                } else {
                    TextManager.formatAndSend(dt.count.getValue(), otherItem2.count.getValue(), getChildAsText(16));
                }
                getChildAsBar(9).setFillRatio(((float) dt.count.getValue()) / ((float) otherItem2.count.getValue()));
                return;
            case 2:
                DropTable otherItem1 = findItem(this.items, 1);
                if (GameConfig.dynamicLighting) {
                    getChildAsText(16).setText(String.valueOf(otherItem1.count.getValue()));
                } else {
                    TextManager.formatAndSend(otherItem1.count.getValue(), dt.count.getValue(), getChildAsText(16));
                }
                getChildAsBar(9).setFillRatio(((float) otherItem1.count.getValue()) / ((float) dt.count.getValue()));
                return;
            case 3: {
                MessageBuilder label = TextManager.getTextHolder(16800).appendNumber(dt.count.getValue(), 1);
                getChildAsText(17).setItemsAndText(16800, label.parts, label.build());
                return;
            }
            case 4: {
                MessageBuilder label = TextManager.getTextHolder(16800).appendNumber(dt.count.getValue(), 1);
                getChildAsText(18).setItemsAndText(16800, label.parts, label.build());
                return;
            }
            default:
                return;
        }
    }

    /**
     * A type without a target only asks for a storage text refresh. Otherwise a rising amount
     * plays sound 29 for kinds 3 and 4 or sound 31 for kinds 0 and 1, unless already warned or
     * playing, and then the target moves so that update animates the shown count towards it.
     */
    public final void onItemChanged(int type) {
        DropTable dt = findItem(this.targetItems, type);
        if (dt == null) {
            this.needsTextUpdate = true;
            return;
        }
        int value = Resources2.getResourceAmount(type);
        if (value != dt.count.getValue()) {
            if (value > dt.count.getValue()) {
                if (dt.kind.getValue() == 3 || dt.kind.getValue() == 4) {
                    if (!warnedLevel29 && !SoundEngine.isPlaying(29)) {
                        // Passes half the screen width, for example 360 on a 720-wide screen.
                        SoundManager.playSound(29, GLLib.getScreenWidth() >> 1);
                        warnedLevel29 = true;
                    }
                } else if ((dt.kind.getValue() == 1 || dt.kind.getValue() == 0) && !warnedLevel31 && !SoundEngine.isPlaying(31)) {
                    SoundManager.playSound(31, GLLib.getScreenWidth() >> 1);
                    warnedLevel31 = true;
                }
            }
            dt.setCount(Resources2.getResourceAmount(type));
        }
    }

    /**
     * Returns false without drawing while the board was paused with foliage sway, during the
     * tutorial drag case, or while closed.
     */
    @Override
    public final boolean draw(float slideX, float slideY) {
        if (BoardState.wasPaused && DeviceProfile.foliageSwayEnabled) {
            return false;
        }
        if (GameConfig.tutorialEnabled && DeviceProfile.foliageSwayEnabled && CameraController.getDragging()) {
            return false;
        }
        if (this.state == 0) {
            return false;
        }
        boolean drawTouchB = false;
        // Touch animations are drawn only while tracking and fully open: touchA below the panel's
        // children and touchB above them.
        if (this.trackTouches && refreshState() == 1) {
            drawTouchB = true;
        }
        if (drawTouchB) {
            this.touchA.draw2();
        }
        for (int i = 0; i < this.effects.size(); i++) {
            if (!this.effects.get(i).isFinished()) {
                this.effects.get(i).draw2();
            }
        }
        if (GameConfig.vsyncEnabled && this.state == 1) {
            touchLocked = true;
        } else {
            touchLocked = false;
        }
        boolean ok = super.draw(slideX, slideY);
        if (drawTouchB) {
            this.touchB.draw2();
        }
        return ok;
    }

    @Override
    public final void onPageLeave(int pg) {
        if (pg == 2) {
            this.requestSent = false;
        }
    }

    /**
     * Rebuilds both lists in the fixed order 0, 3, 4, 1, 2; updateLevel depends on kind 0 being
     * first.
     */
    public final void rebuildItems() {
        this.targetItems.clear();
        this.items.clear();
        addItem(0);
        addItem(3);
        addItem(4);
        addItem(1);
        addItem(2);
        updateLevel();
        this.needsTextUpdate = true;
    }

    /**
     * Locking blocks onHit and dims buttons 13 and 14; unlocking restores button 14's image from
     * visit mode, home city and canUpgrade.
     */
    public final void setLocked(boolean locked) {
        this.buttonsLocked = locked;
        TextItemSprite btn = getChildAsTextItem(14);
        TextItemSprite xBtn = getChildAsTextItem(13);
        btn.setSelected(this.buttonsLocked);
        btn.setUseAltImage(!this.buttonsLocked);
        xBtn.setSelected(this.buttonsLocked);
        xBtn.setUseAltImage(!this.buttonsLocked);
        if (!locked) {
            getChildAsTextItem(14).setUseAltImage(!Progression.isVisitMode()
                    && CityManager.getInstance().currentCity == CityManager.getInstance().homeCity
                    && this.canUpgrade);
            getChildAsTextItem(14).setSelected(!getChildAsTextItem(14).isActive());
        }
    }

    /**
     * Turns the main widgets on or off together; the upgrade button's alternate image also needs
     * canUpgrade outside visit mode.
     */
    public final void setAllEnabled(boolean enabled) {
        getChildAsTextItem(0).setActive(enabled);
        getChildAsBar(7).setActive(enabled);
        getChildAsTextItem(1).setActive(enabled);
        getChildAsBar(9).setActive(enabled);
        getChildAsSprite(12).setActive(enabled);
        getChildAsTextItem(2).setActive(enabled);
        getChildAsBar(10).setActive(enabled);
        getChildAsTextItem(11).setActive(enabled);
        getChildAsSprite(8).setActive(enabled);
        getChildAsTextItem(14).setActive(enabled);
        boolean q = !Progression.isVisitMode() && enabled && this.canUpgrade;
        getChildAsTextItem(14).setUseAltImage(q);
        getChildAsTextItem(14).setSelected(!getChildAsTextItem(14).isActive());
        getChildAsText(15).setActive(enabled);
        getChildAsText(16).setActive(enabled);
        getChildAsText(20).setActive(enabled);
        getChildAsText(16).setActive(enabled);
        getChildAsText(19).setActive(enabled);
    }

    /**
     * Also hides button 14, not just its alternate image.
     */
    public final void disableUpgrade() {
        this.canUpgrade = false;
        getChildAsTextItem(14).setActive(false);
    }

    /**
     * Sets canUpgrade to true; the button image changes only on the next refresh that reads it.
     */
    public final void enableUpgrade(boolean canUpgrade) {
        this.canUpgrade = true;
    }

    /**
     * Turns on every section widget, including sprites 3 to 6 and texts 17 and 18, but keeps
     * button 13 inactive; button 14's image follows visit mode, home city and canUpgrade.
     */
    public final void enableAll(boolean loading) {
        boolean enabled = true;
        getChildAsTextItem(0).setActive(true);
        getChildAsBar(7).setActive(true);
        getChildAsTextItem(1).setActive(true);
        getChildAsBar(9).setActive(true);
        getChildAsSprite(12).setActive(true);
        getChildAsTextItem(2).setActive(true);
        getChildAsBar(10).setActive(true);
        getChildAsTextItem(11).setActive(true);
        getChildAsSprite(8).setActive(true);
        getChildAsTextItem(14).setActive(true);
        TextItemSprite q = getChildAsTextItem(14);
        if (Progression.isVisitMode() || CityManager.getInstance().currentCity != CityManager.getInstance().homeCity) {
            enabled = false;
        } else if (!this.canUpgrade) {
            enabled = false;
        }
        q.setUseAltImage(enabled);
        getChildAsTextItem(14).setSelected(!getChildAsTextItem(14).isActive());
        getChildAsText(15).setActive(true);
        getChildAsText(16).setActive(true);
        getChildAsText(20).setActive(true);
        getChildAsText(16).setActive(true);
        getChildAsText(19).setActive(true);
        getChildAsSprite(3).setActive(true);
        getChildAsSprite(5).setActive(true);
        getChildAsText(17).setActive(true);
        getChildAsSprite(4).setActive(true);
        getChildAsTextItem(13).setActive(false);
        getChildAsSprite(6).setActive(true);
        getChildAsText(18).setActive(true);
    }

    /**
     * Types 1 to 5 toggle one section each and record it at slotEnabled[type − 1]. In vsync mode
     * only enabling type 4 turns page switching on; the other types turn it off.
     */
    public final void setSectionEnabled(Integer itemType, boolean enabled) {
        boolean visible = true;
        switch (itemType.intValue()) {
            case 1:
                getChildAsText(15).setActive(enabled);
                getChildAsBar(7).setActive(enabled);
                getChildAsTextItem(0).setActive(enabled);
                getChildAsBar(7).setActive(enabled);
                getChildAsSprite(8).setActive(enabled);
                getChildAsText(20).setActive(enabled);
                slotEnabled[0] = enabled;
                if (GameConfig.vsyncEnabled) {
                    pageSwitchEnabled = false;
                    return;
                }
                return;
            case 2:
                getChildAsText(16).setActive(enabled);
                getChildAsBar(9).setActive(enabled);
                getChildAsTextItem(1).setActive(enabled);
                getChildAsBar(9).setActive(enabled);
                getChildAsSprite(12).setActive(enabled);
                getChildAsBar(9).setActive(enabled);
                slotEnabled[1] = enabled;
                if (GameConfig.vsyncEnabled) {
                    pageSwitchEnabled = false;
                    return;
                }
                return;
            case 3:
                getChildAsSprite(3).setActive(enabled);
                getChildAsSprite(5).setActive(enabled);
                getChildAsText(17).setActive(enabled);
                slotEnabled[2] = enabled;
                if (GameConfig.vsyncEnabled) {
                    pageSwitchEnabled = false;
                    return;
                }
                return;
            case 4:
                getChildAsTextItem(11).setActive(enabled);
                getChildAsBar(10).setActive(enabled);
                getChildAsTextItem(2).setActive(enabled);
                // Button 14 is set active three times here, and the last setting decides: active
                // only outside visit mode and in the home city.
                TextItemSprite q = getChildAsTextItem(14);
                if (!enabled || CityManager.getInstance().currentCity != CityManager.getInstance().homeCity) {
                    visible = false;
                }
                q.setActive(visible);
                getChildAsText(19).setActive(enabled);
                slotEnabled[3] = enabled;
                q = getChildAsTextItem(14);
                visible = !Progression.isVisitMode()
                        && CityManager.getInstance().currentCity == CityManager.getInstance().homeCity;
                q.setActive(visible);
                q = getChildAsTextItem(14);
                visible = !Progression.isVisitMode()
                        && CityManager.getInstance().currentCity == CityManager.getInstance().homeCity
                        && this.canUpgrade;
                q.setUseAltImage(visible);
                getChildAsTextItem(14).setSelected(!getChildAsTextItem(14).isActive());
                if (GameConfig.vsyncEnabled) {
                    if (enabled) {
                        pageSwitchEnabled = true;
                        return;
                    } else {
                        pageSwitchEnabled = false;
                        return;
                    }
                }
                return;
            case 5:
                getChildAsSprite(4).setActive(enabled);
                getChildAsTextItem(13).setActive(false);
                getChildAsSprite(6).setActive(enabled);
                getChildAsText(18).setActive(enabled);
                slotEnabled[4] = enabled;
                if (GameConfig.vsyncEnabled) {
                    pageSwitchEnabled = false;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Tracking can only be turned on after touchA has animation data; turning it off always works.
     */
    public final void setTrackTouches(boolean tr) {
        if (tr && this.touchA.data == null) {
            return;
        }
        this.trackTouches = tr;
    }

    /**
     * Marks the panel closed without moving it or stopping a tween.
     */
    public final void resetState(int newState) {
        this.state = 0;
    }

    @Override
    public final void resume() {
        // Resuming closes the panel at once, with no slide.
        transition(false, true);
    }

    // Settles a sliding state once the panel has reached its open or closed position.
    public final int refreshState() {
        // Uses exact float equality, so a sliding state settles only when the tween puts y exactly
        // on the target.
        if (this.state == 2 && getY() == this.openPos.y) {
            this.state = 1;
            if (GameConfig.vsyncEnabled) {
                lastState = this.state;
            }
        }
        if (this.state == 3 && getY() == this.closedPos.y) {
            this.state = 0;
            if (GameConfig.vsyncEnabled) {
                lastState = this.state;
            }
        }
        return this.state;
    }

    /**
     * Switches to page 2 once per visit; onPageLeave for page 2 allows it again.
     */
    public final void requestNext() {
        if (!this.requestSent) {
            this.requestSent = true;
            setPageIndex(2);
        }
    }
}
