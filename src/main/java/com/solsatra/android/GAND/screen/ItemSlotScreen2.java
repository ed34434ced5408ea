/*
 * A splash screen that lays out centred rows of item models and steps through timed phases, driven
 * by the package-visible state field. The timer and the fade tween both call runStateStep, which
 * acts on the current state and sets the next. Each phase therefore ends by restarting the timer
 * or starting a fade that leads to the next step. States 0, 6 and 7 are handled but never assigned
 * here, so a run begins with one of them set from outside. State 6 shows items of filterKind
 * flagged 0, then those flagged 1, while state 7 shows items whose table 22 column changed between
 * the last two levels. Every path ends in resume, which resets state to -1 and asks ScreenManager
 * for the next event.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.ModelCache;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.SpriteLoader;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.camera.Skeleton;
import com.solsatra.gllib.anim.AnimationPlayer;
import com.solsatra.gllib.anim.Sprite;
import com.solsatra.gllib.timer.Timer;
import com.solsatra.gllib.timer.TimerCallback;

import java.util.ArrayList;

/**
 * Splash screen that presents unlocked items in timed steps.
 *
 * <p>The {@link #state} field drives a state machine; each state corresponds to a case
 * in {@link #runStateStep()}. State transitions happen in {@link #onComplete(Tween)} and
 * {@link #onExpired(Timer)} callbacks which both delegate to {@link #runStateStep()}.
 */
public final class ItemSlotScreen2 extends GroupNode implements TimerCallback
{
    // ── State machine ─────────────────────────────────────────────────────────
    /**
     * Current state machine position. {@code -1} = idle.
     */
    int state = -1;

    /** Fades the screen alpha from 255 to 0 over 1.5 seconds. */
    private Tween fader;

    /** Level read from progression when entering state 6. */
    private int stage;

    // Timer that advances the state machine.
    com.solsatra.gllib.timer.Timer timer;

    // ── State ──────────────────────────────────────────────────────────────────
    /** IDs of unlocked items for the current phase of the animation. */
    private ArrayList<Integer> itemIds = new ArrayList<>();

    /** Fader alpha [255.0 → 0.0]. Boxed as float[] for Tween API. */
    private float[] fadeAlpha = {255};

    /** Target alpha for fade-out [0]. Boxed as float[] for Tween API. */
    private float[] targetAlpha = {0};

    private boolean pending = false;

    /** Whether the highlight animation is drawn. */
    private boolean highlightVisible = false;

    /** Animation drawn behind the screen's widgets, centered on child 0. */
    private AnimationPlayer highlight;

    /** Number of children present after construction; children beyond this are runtime copies. */
    private int slotCount;

    /** Key values passed to each item's effect widget; index 3 is the item width. */
    private float[] layout = {0, 0, 0, GameConfig.smoothingRadius, GameConfig.smoothingRadius, GameConfig.smoothingRadius};

    /** Value of ODS column 24 that selects the items shown. */
    int filterKind;

    // ── Constructors ──────────────────────────────────────────────────────────

    public ItemSlotScreen2(int descriptorId, short[][] widgetDescs)
    {
        super(descriptorId, widgetDescs);
        // initialize runs after the base constructor, so children is already filled when slotCount
        // is taken.
        initialize();
    }

    private ItemSlotScreen2(ItemSlotScreen2 src, boolean deep)
    {
        super(src, deep);
        initialize();
    }

    // ── Initialization ────────────────────────────────────────────────────────

    private void initialize()
    {
        // Children present before any copies are added; onBack truncates back to this count.
        slotCount = children.length;
        highlight = new AnimationPlayer();
        highlight.setData(SpriteLoader.getSprite(8));
        AnimatedSprite anim = getSprite(0);
        int[] bounds = new int[4];
        anim.fillBounds(bounds, 0, 0);
        // The highlight is centred on child 0's bounds, read as left, top, right, bottom; bounds
        // 100, 50, 300, 150 give centre 200, 100.
        int centerX = bounds[0] + (bounds[2] - bounds[0]) / 2;
        int centerY = bounds[1] + (bounds[3] - bounds[1]) / 2;
        highlight.setPosition(centerX, centerY);

        // fadeAlpha serves as both start and end here; every later fade restarts the tween with
        // targetAlpha as its end.
        fader = new Tween(fadeAlpha, fadeAlpha, 3, 0, 1500.0f, 0.0f, this);
        // One timer with this screen as callback drives all timed steps; each step sets its
        // duration and restarts it.
        timer = com.solsatra.gllib.timer.TimerManager.createTimer(1500, 1500, false, this);
    }

    public static ItemSlotScreen2 obtainInstance()
    {
        return (ItemSlotScreen2) ScreenManager.getScreen(50);
    }

    // ── Scene visibility ──────────────────────────────────────────────────────

    @Override
    public void resume()
    {
        // With state at -1, any later callback falls to the default case, which calls resume
        // again.
        state       = -1;
        pending     = false;
        highlightVisible = false;
        itemIds.clear();
        super.resume();
        // Ends the sequence by asking ScreenManager for the next event.
        ScreenManager.getInstance().nextEvent();
    }

    @Override
    public void onBack()
    {
        // Drops the copies made by layoutItems and case 8, and makes the screen opaque again
        // before the base handling.
        truncateChildren(slotCount);
        fadeAlpha[0] = 255;
        super.onBack();
    }

    // ── Update & Render ───────────────────────────────────────────────────────

    @Override
    public void update(int dt, int x, int y)
    {
        // Only a running fade advances; once it stops, fadeAlpha[0] keeps its last value until a
        // step resets it.
        if (fader.running)
        {
            fader.update(dt);
        }
        // The tween writes into fadeAlpha[0]; pushing it every frame makes the fade show as the
        // screen's alpha.
        setAlpha((int) fadeAlpha[0]);
        super.update(dt, x, y);
    }

    @Override
    public boolean draw(float x, float y)
    {
        // The highlight is drawn before the widgets so it sits behind them; -1 is passed as the
        // frame when there is no data or no animation index.
        if (highlightVisible)
        {
            Sprite sprite = highlight.data;
            AnimationPlayer player = highlight;
            sprite.drawFrameOrigin(
                player.data != null && player.index != -1 ? player.data.getFrameAt(player.index, player.frame) : -1,
                highlight.x,
                highlight.y);
        }
        return super.draw(x, y);
    }

    /**
     * Ticks are ignored; only the timer's expiry moves the state machine.
     */
    @Override
    public void onTick(Timer t) {}

    /**
     * Fade finished: advance the state machine.
     */
    @Override
    public void onComplete(Tween tween)
    {
        runStateStep();
    }

    /**
     * Timer expired: advance the state machine.
     */
    @Override
    public void onExpired(com.solsatra.gllib.timer.Timer t)
    {
        runStateStep();
    }

    /**
     * Replaces itemIds with every row among the first 74 whose column 24 equals filterKind and
     * whose column 26 is 1, and reports whether any matched.
     */
    private boolean hasMatchingItems()
    {
        itemIds.clear();
        for (int i = 0; i < 74; i++)
        {
            int kind = OdsTables.getIntValue(0, 24, i);
            int flag = OdsTables.getIntValue(0, 26, i);
            if (kind == filterKind && flag == 1)
            {
                itemIds.add(i);
            }
        }
        return !itemIds.isEmpty();
    }

    /**
     * Executes the per-state action for the current {@link #state} and sets the next state.
     * Called from both {@link #onComplete(Tween)} and {@link #onExpired(Timer)}.
     */
    private void runStateStep()
    {

        switch (state)
        {
            // Case 0 sets state to 2, which has no case, so the expiry after 900 ms falls to the
            // default and resumes.
            case 0:
                state = 2;
                getLabel(3).startTyping(10);
                getLabel(3).setIndexText(16497);
                getLabel(3).setActive(true);
                // buildingLevel is checked against 0 to 99 before the table 21 read; stage is the
                // value last stored in case 6, so stage 5 reads row 3.
                int buildingLevel = stage - 2;
                int buildingId = buildingLevel >= 0 && buildingLevel <= 99 ? OdsTables.getIntValue(21, 1, buildingLevel) : -1;
                if (buildingId > 0)
                {
                    // Sprite 2 takes its image and animation from DropTable entry 4 and is placed
                    // at half the screen width.
                    getSprite(2).setImageId(DropTable.getSlotCount(4));
                    getSprite(2).setAnimId(DropTable.getBaseAmount(4));
                    getSprite(2).setOffsetX(GLLib.getScreenWidth() / 2);
                    getSprite(2).setActive(true);
                }
                timer.setDuration(900);
                timer.restart();
                highlightVisible = true;
                break;

            // Reached after the final fade begun in state 11; ends the sequence.
            case 5:
                resume();
                break;
            // Case 6 first collects items of filterKind whose column 26 is 0 and goes to state 9
            // to fade them out before the flag-1 items. With none, it goes straight to the flag-1
            // items in state 11; with neither, it resumes and returns before any layout.
            case 6:
                // Clears copies left from an earlier pass before new ones are made.
                onBack();
                stage = Progression.getLevel();
                itemIds.clear();
                for (int i = 0; i < 74; i++)
                {
                    int kind = OdsTables.getIntValue(0, 24, i);
                    int flag = OdsTables.getIntValue(0, 26, i);
                    if (kind == filterKind && flag == 0)
                    {
                        itemIds.add(i);
                    }
                }
                boolean hasItems = !itemIds.isEmpty();
                if (hasItems)
                {
                    state = 9;
                }
                else
                {
                    if (hasMatchingItems())
                    {
                        state = 11;
                    }
                    else
                    {
                        resume();
                        return;
                    }
                }
                // When state is 11, hasMatchingItems has already refilled itemIds, so this lays
                // out the flag-1 items.
                layoutItems(true);
                getLabel(3).setIndexText(16499);
                getLabel(3).setActive(true);
                getSprite(0).setActive(true);
                // After 1500 ms, the timer runs this method again with state 9 or 11.
                timer.setDuration(1500);
                timer.restart();
                break;

            // Case 7 fades out first; the fade's completion runs case 8.
            case 7:
                state        = 8;
                // Reset to 255 so every fade starts fully opaque, even after an earlier fade ended
                // at 0.
                fadeAlpha[0] = (float) 255;
                fader.start(fadeAlpha, targetAlpha, 3, 0, 1500.0f, 0.0f, this);
                fader.play();
                break;

            // Case 8 handles each of the 20 columns whose table 22 value differs between rows
            // prevLevel - 1 and prevLevel. For each, it lists the first of the 74 items whose
            // column 104 names that column.
            case 8:
                onBack();
                itemIds.clear();
                int prevLevel = stage - 1;
                boolean hasPrevItems = false;
                // prevLevel must be 1 to 99 so both rows read fall within 0 to 99; for stage 5,
                // rows 3 and 4 are compared.
                if (prevLevel > 0 && prevLevel <= 99)
                {
                    for (int col = 0; col < 20; col++)
                    {
                        int prevVal = OdsTables.getIntValue(22, prevLevel - 1, col);
                        int currVal = OdsTables.getIntValue(22, prevLevel, col);
                        if (prevVal != currVal)
                        {
                            // Find the first item for this column
                            for (int i = 0; i < 74; i++)
                            {
                                if (OdsTables.getIntValue(0, 104, i) == col)
                                {
                                    int assoc = OdsTables.getIntValue(0, 24, i);
                                    // An item with column 24 of -1 is always included; otherwise
                                    // it needs an active building with that id in the current
                                    // city.
                                    if (assoc != -1)
                                    {
                                        // Item tied to a building: include it only if the building is available
                                        Unit b = CityManager.getInstance().currentCity.findBuildingById(assoc);
                                        if (b != null && b.isActive())
                                        {
                                            itemIds.add(i);
                                        }
                                    }
                                    else
                                    {
                                        itemIds.add(i);
                                    }
                                    // Only the first item naming a column is checked, even when it
                                    // is then left out.
                                    break;
                                }
                            }
                        }
                    }
                    hasPrevItems = !itemIds.isEmpty();
                }
                if (hasPrevItems)
                {
                    layoutItems(false);
                    // Icons are not laid out here; instead sprite 4 marks the items whose column
                    // holds 0 in row stage - 2.
                    AnimatedSprite anim = getSprite(4);

                    int itemWidth = (int) layout[3];
                    int spacing   = 10;
                    // Same centring as layoutItems, so each marker lines up with its item's model.
                    int totalW    = itemIds.size() * itemWidth + (itemIds.size() - 1) * spacing;
                    int startX    = (GLLib.getScreenWidth() / 2) - totalW / 2 + itemWidth / 2;
                    int y         = getChildEffect(1).getY();

                    int x = startX;
                    for (int i = 0; i < itemIds.size(); i++)
                    {
                        int itemIndex = itemIds.get(i);
                        int col = OdsTables.getIntValue(0, 104, itemIndex);
                        int currVal = OdsTables.getIntValue(22, stage - 1 - 1, col);
                        if (currVal == 0)
                        {
                            // The first marker reuses sprite 4 itself; later ones are copies added
                            // as children, which onBack removes.
                            if (i == 0)
                            {
                                anim.setOffsetX(x);
                                anim.setOffsetY(y);
                                anim.setActive(true);
                            }
                            else
                            {
                                AnimatedSprite newSprite = (AnimatedSprite) anim.setHighlighted(false);
                                newSprite.setOffsetX(x);
                                newSprite.setOffsetY(y);
                                newSprite.setActive(true);
                                addChild(newSprite);
                            }
                        }
                        // x advances for every item, marked or not, so markers stay aligned with
                        // the models.
                        x += itemWidth + spacing;
                    }
                    getLabel(3).setIndexText(16499);
                    getLabel(3).setActive(true);
                    getSprite(0).setActive(true);
                    // The next expiry runs case 11, whose fade leads to state 5 and resume.
                    state        = 11;
                    fadeAlpha[0] = (float) 255;
                    // Switch to timer action state: onExpired → runStateStep
                    timer.setDuration(1500);
                    timer.restart();
                }
                else
                {
                    // With no changed items, the sequence ends at once.
                    resume();
                }
                break;

            // Fades out the flag-0 items; completion runs case 10.
            case 9:
                state        = 10;
                fadeAlpha[0] = (float) 255;
                fader.start(fadeAlpha, targetAlpha, 3, 0, 1500.0f, 0.0f, this);
                fader.play();
                break;

            case 10:
                // Swaps the flag-0 items for the flag-1 items, or ends if there are none.
                onBack();
                boolean currHasMatchingItems = hasMatchingItems();

                if (currHasMatchingItems)
                {
                    layoutItems(true);
                    getLabel(3).setIndexText(16499);
                    getLabel(3).setActive(true);
                    getSprite(0).setActive(true);
                    state        = 11;
                    fadeAlpha[0] = (float) 255;
                    // Switch to timer action state: onExpired → runStateStep
                    timer.setDuration(1500);
                    timer.restart();
                }
                else
                {
                    resume();
                }
                break;

            // Final fade; its completion runs state 5, which resumes.
            case 11:
                state        = 5;
                fadeAlpha[0] = (float) 255;
                fader.start(fadeAlpha, targetAlpha, 3, 0, 1500.0f, 0.0f, this);
                fader.play();
                break;

            // Any other state, including -1 and 2, ends the sequence.
            default:
                resume();
                break;
        }
    }

    /**
     * The copy runs initialize again, so it gets its own highlight, fade tween and timer.
     */
    @Override
    public Widget setHighlighted(boolean deep)
    {
        return new ItemSlotScreen2(this, deep);
    }

    /**
     * Lays itemIds out as a centred row at child 1's Y; with layout[3] at 90, three items and an
     * 800-wide screen, totalW is 290 and the centres fall at 300, 400 and 500.
     */
    private void layoutItems(boolean includeIcons)
    {
        AnimatedSprite anim = getSprite(4);
        EffectWidget child1 = getChildEffect(1);

        int itemWidth = (int) layout[3];
        int spacing = 10;
        int totalW = itemIds.size() * itemWidth + (itemIds.size() - 1) * spacing;
        int startX = (GLLib.getScreenWidth() / 2) - totalW / 2 + itemWidth / 2;
        int y = child1.getY();

        int x = startX;
        for (int i = 0; i < itemIds.size(); i++)
        {
            AnimatedSprite spr;
            EffectWidget ch1;
            // Item 0 uses children 1 and 4 in place; each later item gets copies made by
            // setHighlighted(false), added as children so onBack can truncate them.
            if (i == 0)
            {
                spr = anim;
                ch1 = child1;
            }
            else
            {
                ch1 = (EffectWidget) child1.setHighlighted(false);
                spr = (AnimatedSprite) anim.setHighlighted(false);
            }
            int itemIndex = itemIds.get(i).intValue();
            ch1.setPosition(x, y);
            // The model comes from the low short of column 33, and renderTo gets the sprite flag
            // from column 16 and the tag from column 25, as in DraggableItemSlot.setItem.
            Skeleton hm = ModelCache.getModel(OdsTables.getLowShort(0, 33, itemIndex));
            ch1.setModelObject(hm);
            ch1.flagB = Unit.isUnlocked(itemIndex);
            ch1.setKeys(layout);
            ch1.clearDepth = true;
            ch1.needsRefresh = true;
            ch1.renderTo(hm, OdsTables.getIntValue(0, 16, itemIndex) == 1, OdsTables.getIntValue(0, 25, itemIndex));
            ch1.setActive(true);

            if (i != 0)
            {
                addChild(ch1);
            }
            // Icons get only an X offset; their Y stays as sprite 4 already had it.
            if (includeIcons)
            {
                spr.setOffsetX(x);
                spr.setActive(true);
                if (i != 0)
                {
                    addChild(spr);
                }
            }
            x += itemWidth + spacing;
        }
    }
}
