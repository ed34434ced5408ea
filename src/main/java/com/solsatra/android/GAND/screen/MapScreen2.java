/*
 * A popup that shows what the next level with any news will bring. onBack clears both rows and
 * panels and fills level and cost info when GameConfig.anisotropicEnabled is set. It then scans
 * levels upward from the current one, filling the unlock row with PopupPanel copies through
 * addUnlocks and an award row with IconWidget copies through addAwards. The scan stops at the
 * first level that yields anything. While rows are being filled, the static unlocking flag makes
 * LinearLayout.addChild shift children. refreshing, set by resume and onBack, makes
 * LinearLayout.draw ignore the clip.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Progression;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.actor.Unit;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.gllib.PointerInput;

public final class MapScreen2 extends GroupNode {
    /**
     * Set true by resume and onBack and not cleared in this class; while it is true,
     * LinearLayout.draw draws every child.
     */
    public static boolean refreshing = false;
    /**
     * True only while addUnlocks runs, so that LinearLayout.addChild shifts the horizontal unlock
     * row left.
     */
    public static boolean unlocking = false;
    public static boolean awarding = false;
    /**
     * Cleared in onBack and set by addUnlocks, which returns it. It therefore reports whether any
     * unlock has been added since the last onBack reset.
     */
    private boolean hasUnlocks;
    private LinearLayout unlockRow;
    private LinearLayout awardRow;
    private ScrollContainer unlockPanel;
    private ScrollContainer awardPanel;
    /**
     * Height of sprite 1 at construction. It is restored as the sprite's alt height at the start
     * of onBack and when only awards are shown.
     */
    private int baseY;

    public MapScreen2(int id, short[][] layout) {
        super(id, layout);
        this.unlockRow = new LinearLayout(0);
        this.awardRow = new LinearLayout(0);
        this.unlockPanel = this.getScrollChild(3);
        this.awardPanel = this.getScrollChild(4);
        final AnimatedSprite sprite = this.getChildSprite(1);
        this.baseY = sprite.getHeight();
        this.setEffects(24, -1);
        this.markLocked();
    }

    private MapScreen2(final MapScreen2 mapScreen2, final boolean flag) {
        super(mapScreen2, flag);
    }

    /**
     * Clears parent, then adds an IconWidget copy in two cases. The first covers each of 20
     * indices whose OdsTables value rises from targetLevel - 2 to targetLevel - 1 and that maps
     * through Progression.findLevelIndex to a level needing no unit (-1) or an active home-city
     * building. The second covers each of 74 entries whose table-0 values match 3 and targetLevel.
     * Returns true when any icon was added.
     */
    private boolean addAwards(final int targetLevel, final LinearLayout parent, final ScrollContainer scrollView) {
        parent.onFocusLost();
        MapScreen2.awarding = true;
        int count = 0;
        int flag = 0;
        for (int i = 0; i < 20; ++i) {
            final int previous = OdsTables.getIntValue(22, targetLevel - 2, i);
            final int current = OdsTables.getIntValue(22, targetLevel - 1, i);
            if (previous < current) {
                final int level = Progression.findLevelIndex(i);
                if (level != -1) {
                    final int unitIndex = OdsTables.getIntValue(0, 24, level);
                    // Requires the building to exist and be active; the lookup runs twice for
                    // this.
                    if (unitIndex == -1 || (CityManager.getInstance().homeCity.findBuildingById(unitIndex) != null && CityManager.getInstance().homeCity.findBuildingById(unitIndex).isActive())) {
                        flag = 1;
                        ++count;
                        final IconWidget iconWidget = (IconWidget) IconWidget.getInstance().setHighlighted(true);
                        iconWidget.setItem(level, false);
                        parent.addChild(iconWidget);
                    }
                }
            }
        }
        for (int j = 0; j < 74; ++j) {
            if (OdsTables.getIntValue(0, 26, j) == 3 && OdsTables.getIntValue(0, 41, j) == targetLevel) {
                flag = 1;
                ++count;
                final IconWidget iconWidget2 = (IconWidget) IconWidget.getInstance().setHighlighted(true);
                iconWidget2.setItem(j, false);
                parent.addChild(iconWidget2);
            }
        }
        // One to three icons are centered on frame 6 by shifting the scroll panel left by half
        // their total width. For example, frame X 400, icon width 80 and two icons give 400 - 80 =
        // 320.
        if (count <= 3 && count > 0) {
            scrollView.setOffsetX(this.getFrame(6).getX() - count * IconWidget.getInstance().getSizedView(0).data[6] / 2);
        }
        scrollView.setPageContent(1, parent);
        scrollView.setSpacing(parent.getWidth(), parent.getHeight());
        scrollView.computeBounds();
        MapScreen2.awarding = false;
        return flag != 0;
    }

    /**
     * Clears parent, then adds a PopupPanel copy bound to each of the 114 entries whose table-44
     * value equals targetLevel and whose unlock index names an existing, active home-city
     * building. Centering and scroll setup match addAwards.
     */
    private boolean addUnlocks(final int targetLevel, final LinearLayout parent, final ScrollContainer scrollView) {
        parent.onFocusLost();
        MapScreen2.unlocking = true;
        int count = 0;
        for (int i = 0; i < 114; ++i) {
            if (OdsTables.getIntValue(44, 8, i) == targetLevel) {
                final int unlockIndex = Resources2.findUnlockIndex(i);
                if (unlockIndex != -1) {
                    final Unit unit = CityManager.getInstance().homeCity.findBuildingById(unlockIndex);
                    if (unit != null && unit.isActive()) {
                        final PopupPanel popupPanel = (PopupPanel) PopupPanel.obtain().setHighlighted(true);
                        popupPanel.getItemView(0).bindItem(i, 0);
                        parent.addChild(popupPanel);
                        this.hasUnlocks = true;
                        ++count;
                    }
                }
            }
        }
        if (count <= 3 && count > 0) {
            scrollView.setOffsetX(this.getFrame(6).getX() - count * PopupPanel.obtain().getSizedView(1).data[6] / 2);
        }
        scrollView.setPageContent(1, parent);
        scrollView.setSpacing(parent.getWidth(), parent.getHeight());
        scrollView.computeBounds();
        MapScreen2.unlocking = false;
        return this.hasUnlocks;
    }

    public static MapScreen2 obtain() {
        // Fetches screen 98 from ScreenManager and casts it.
        return (MapScreen2) ScreenManager.getScreen(98);
    }

    @Override
    public final Widget setHighlighted(final boolean flag) {
        return new MapScreen2(this, flag);
    }

    @Override
    public final void resume() {
        super.resume();
        MapScreen2.refreshing = true;
    }

    /**
     * isPointerOutside is true outside sprite 1. Then the popup resumes; a press
     * inside locks input instead. The touch is always reported as handled.
     */
    @Override
    public final boolean onTouchDown(final float x, final float y) {
        if (this.isPointerOutside()) {
            this.resume();
        } else {
            this.lockInput();
        }
        return true;
    }

    @Override
    public final void onBack() {
        super.onBack();
        MapScreen2.refreshing = true;
        // Level 99 skips the scan and shows text 16722 instead, trimming sprite 1 to label 2's Y.
        if (Progression.getLevel() != 99) {
            this.hasUnlocks = false;
            this.getChildSprite(1).setAltHeight(this.baseY);
            this.unlockRow.onFocusLost();
            this.awardRow.onFocusLost();
            this.unlockPanel.onFocusLost();
            this.awardPanel.onFocusLost();
            if (GameConfig.anisotropicEnabled) {
                this.getLabel(11).setText("LEVEL: " + Progression.getLevel());
                TextManager.formatAndSend(Resources2.getResourceAmount(0), Progression.getLevelCost(Progression.getLevel()), this.getLabel(10));
                // Fill ratio is resource 0 over the level cost, in float: 150 of 600 gives 0.25.
                this.getChildAsBar(8).setFillRatio((float) Resources2.getResourceAmount(0) / Progression.getLevelCost(Progression.getLevel()));
            }
            // Show the first upcoming level that unlocks or awards anything
            for (int i = Progression.getLevel() + 1; i < 99; ++i) {
                final boolean unlocked = this.addUnlocks(i, this.unlockRow, this.unlockPanel);
                // Awards go to the second row and panel only when the first already holds unlocks;
                // otherwise they take the first pair. Both calls clear their row first, so a level
                // that yields nothing leaves the rows empty for the next pass.
                final boolean awarded = this.addAwards(i, unlocked ? this.awardRow : this.unlockRow, unlocked ? this.awardPanel : this.unlockPanel);
                if (unlocked) {
                    final MessageBuilder message = TextManager.getTextHolder(16518).appendNumber(i, 1);
                    this.getLabel(2).setItemsAndText(16518, message.parts, message.build());
                }
                if (awarded) {
                    final AnimatedSprite sprite = this.getChildSprite(1);
                    final int y = this.getFrame(6).getY();
                    // With both unlocks and awards, sprite 1 is cut at frame 6's Y; with awards
                    // alone it keeps baseY.
                    if (unlocked) {
                        sprite.setAltHeight(y - sprite.getY());
                    } else {
                        sprite.setAltHeight(this.baseY);
                    }
                }
                if (awarded || unlocked) {
                    // Label 2 shows text 16518 with the level number appended, and the scan ends.
                    // If no level below 99 yields anything, label 2 keeps its earlier text.
                    final MessageBuilder message2 = TextManager.getTextHolder(16518).appendNumber(i, 1);
                    this.getLabel(2).setItemsAndText(16518, message2.parts, message2.build());
                    return;
                }
            }
        } else {
            this.getLabel(2).setIndexText(16722);
            this.getChildSprite(1).setAltHeight(this.getLabel(2).getY());
        }
    }

    @Override
    public final boolean onTouchUp(final float x, final float y) {
        // Resumes on a release outside sprite 1 unless tutorial mode is on, always releases the
        // input lock, and reports the touch as handled.
        if (this.isPointerOutside() && !QuestManager.getTutorialMode()) {
            this.resume();
        }
        this.unlockInput();
        return true;
    }

    @Override
    public final boolean isPointerOutside() {
        // Writes sprite 1's screen rectangle into GeomUtil.tmpInts, whose contents are overwritten
        // by this call.
        this.getChildSprite(1).getRectOnScreen(GeomUtil.tmpInts, 0, 0);
        // Indices 0 and 2 bound X and indices 1 and 3 bound Y, each shifted by this screen's
        // position. The comparisons are strict, so a pointer on an edge counts as inside.
        return PointerInput.getPointerX(PointerInput.activePointer) < GeomUtil.tmpInts[0] + this.getX() || PointerInput.getPointerX(PointerInput.activePointer) > GeomUtil.tmpInts[2] + this.getX() || PointerInput.getPointerY(PointerInput.activePointer) < GeomUtil.tmpInts[1] + this.getY() || PointerInput.getPointerY(PointerInput.activePointer) > GeomUtil.tmpInts[3] + this.getY();
    }
}
