/*
 * Holds ten MarketState slots behind a board actor, one of which is active: the first whose table
 * entry from 21 upward is positive. attach builds the slots and sets their modes from that index,
 * and select forwards to every slot. readTagData and saveToTags store the index, extraTurns and
 * each slot under matching keys. A hit reports quest events and then either opens the reward panel
 * with every slot laid out or plays a sound with floating text.
 */
package com.solsatra.android.GAND.actor;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.board.MarketState;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.render.Sprite;
import com.solsatra.android.GAND.scene.BaseActionState;
import com.solsatra.android.GAND.scene.OwnerBehavior;
import com.solsatra.android.GAND.screen.EmitterConfig;
import com.solsatra.android.GAND.screen.GroupNode;
import com.solsatra.android.GAND.screen.HintOverlay;
import com.solsatra.android.GAND.screen.LayoutContainer;
import com.solsatra.android.GAND.screen.ResultScreen;
import com.solsatra.android.GAND.screen.ScreenManager;
import com.solsatra.android.GAND.screen.ShopScreen;
import com.solsatra.gllib.GLLib;

public final class BoardLevel extends BoardActor {

    /**
     * Reads the current city's secondaryCharacter, the field readTagData sets on its scene.
     */
    public static BoardLevel current() {
        return CityManager.getInstance().currentCity.secondaryCharacter;
    }

    public int activeIndex;
    public MarketState[] cells;
    public int extraTurns;

    public BoardLevel() {
        this.cells = new MarketState[10];
        this.activeIndex = -1;
        this.extraTurns = 0;
    }

    /**
     * cells are created only in attach, so attach must have run before this.
     */
    @Override
    public final void select(int value) {
        super.select(value);
        for (int i = 0; i < 10; ++i)
            cells[i].select(value);
    }

    /**
     * Finds the active slot once, then builds fresh slots on every call: earlier slots get mode 2,
     * the active one 1 and later ones 0. Example: entries 21 and 22 are zero and 23 is 5, so
     * activeIndex is 2, slots 0 and 1 get mode 2, slot 2 gets mode 1 and slots 3 to 9 get mode 0.
     * If no entry is positive, activeIndex stays -1 and all ten slots get mode 0.
     */
    @Override
    public final void attach(GameWorld world2, float x, float y, float z) {
        super.attach(world2, x, y, z);

        if (this.activeIndex == -1) {
            for (int i = 0; i < 10; ++i) {
                int value = OdsTables.getTableInt(21 + i);
                if (value > 0) {
                    this.activeIndex = i;
                    break;
                }
            }
        }

        for (int i = 0; i < 10; ++i) {
            this.cells[i] = new MarketState();
            if (i < this.activeIndex) {
                this.cells[i].setMode(2);
            } else if (i == this.activeIndex) {
                this.cells[i].setMode(1);
            } else {
                this.cells[i].setMode(0);
            }
        }
    }

    /**
     * Reads the index under 10056 and extraTurns under 10057, both defaulting to 0. Each slot's
     * sub-record at 10058 + i supplies its mode and deadline, defaulting to the slot's current
     * values; slots in modes 3 and 4 also rebuild a drop table and a current value. The slots must
     * already exist, and the keys mirror saveToTags.
     */
    @Override
    public final void readTagData(RecordStore t, boolean a) {
        this.activeIndex = t.get(10056).getInt(0);
        this.extraTurns = t.get(10057).getInt(0);
        super.readTagData(t, a);

        if (this.extraTurns > 0) {
            drawHighlight();
        }

        for (int i = 0; i < 10; ++i) {
            MarketState c = this.cells[i];
            RecordStore t2 = t.get(i + 10058).getRecords();

            c.mode = t2.get(27157).getInt(c.mode);
            c.deadline = t2.get(27158).getLong(c.deadline);

            if (c.mode == 3 || c.mode == 4) {
                c.dropTable = new DropTable(0, 0);
                c.dropTable.loadState(t2.get(27159).getRecords());

                c.setCurrentValue(t2.get(27160).getInt(0));
            }
        }

        this.scene.secondaryCharacter = this;
    }

    @Override
    public final boolean isHeld() {
        onHit();
        return true;
    }

    @Override
    public final BaseActionState createView() {
        return new OwnerBehavior(this);
    }

    @Override
    public final RecordStore saveToTags() {
        RecordStore t = super.saveToTags();
        t.put(10056, new Variant(this.activeIndex));
        t.put(10057, new Variant(this.extraTurns));

        for (int i = 0; i < 10; ++i) {
            MarketState c = this.cells[i];
            RecordStore t2 = new RecordStore();

            t2.put(27157, new Variant(c.mode));
            t2.put(27158, new Variant(c.deadline));

            if (c.mode == 3 || c.mode == 4) {
                t2.put(27159, new Variant(c.dropTable.saveState()));
                t2.put(27160, new Variant(c.currentValue.getValue()));
            }

            t.put(10058 + i, new Variant(t2));
        }

        return t;
    }

    /**
     * The same OwnerBehavior instance is made current and also queued.
     */
    @Override
    public final void initComponents() {
        this.setLevel(1);
        this.removeFromQueue();

        OwnerBehavior c = new OwnerBehavior(this);
        changeState(c);
        enqueueState(c);
    }

    /**
     * With activeIndex -1 this reads entry 20.
     */
    public final int getSlotValue() {
        return OdsTables.getTableInt(21 + this.activeIndex);
    }

    /**
     * Lays out the slots in the result screen's layout 1, two per column. Even slots go at y 0 and
     * odd slots one panel height below, and x grows by one panel width before each even slot after
     * the first. Example: slots 0 and 1 sit at x 0, and slots 2 and 3 at one width. Each slot's
     * panel is built twice, once to measure and once to add. When quest 35 is completed, a hint is
     * anchored on child 4 of the first child, which is cast to ShopScreen.
     */
    public final void showRewardPanel() {
        final LayoutContainer shop = ResultScreen.getInstance().getLayout(1);
        shop.clearChildren();
        shop.alignMode = 3;

        int x = 0;

        // Slots are laid out in two rows, advancing one column every second slot
        for (int i = 0; i < 10; i++) {
            final GroupNode t = this.cells[i].buildPanel();
            if (i % 2 == 0 && i > 0) {
                x += t.getWidth();
            }

            shop.addChild(this.cells[i].buildPanel(), x, (i % 2 == 0) ? 0 : t.getHeight());
        }

        if (QuestManager.getInstance().getQuestById(35).completed) {
            ShopScreen shopScreen = (ShopScreen) shop.children.get(0);
            HintOverlay.getInstance().showAnchored(shop, shopScreen, shopScreen.getChildAsJ(4));
        }
    }

    /**
     * Places sprite 7, 528 on the overlay at the level's screen position for its render mode,
     * truncated to whole numbers.
     */
    public void drawHighlight() {
        float[] pos = this.toScreenCoords(getRenderMode());

        Sprite spr = new Sprite(7, 528);
        spr.translate((int) pos[0], (int) pos[1], (int) pos[2]);

        this.overlayStyle.addItem(spr, false, false);
    }

    /**
     * Sends event 104 with the entity id and event 219 with resource 1's amount before choosing
     * the branch.
     */
    @Override
    public final void onHit() {
        QuestManager.getInstance().dispatchEvent(100 + 4, this.entityId, 0, 0, 0);
        QuestManager.getInstance().triggerEvent(219, 1, Resources2.getResourceAmount(1));

        // Quest 35 claimed or completed opens the reward panel. Otherwise a sound plays at half of
        // GLLib.getScreenWidth() and a floating text appears at the level.
        if (QuestManager.getInstance().getQuestById(35).allObjectivesDone()
                || QuestManager.getInstance().getQuestById(35).completed) {
            ResultScreen.getInstance().onBack();
            this.showRewardPanel();
        } else {
            SoundManager.playSound(94, GLLib.getScreenWidth() >> 1);
            ScreenManager.getInstance().addEffect(new EmitterConfig(
                    TextManager.getTextHolder(16513).appendNumber(700, 1).build(), this.getX(),
                    this.getY(), true, FontManager.getPrimaryFontSprite()));
        }
    }
}
