/*
 * A sliding quest menu. slide moves it between a hidden position and a shown position whose height
 * grows with the number of active quests, either at once or through a 300.0f tween that reports
 * back via onComplete. slideState tracks the motion: 0 hidden, 1 shown, 2 opening, 3 closing. Each
 * update writes the current position into the y offset of children 1 and 2. buildQuestIcons
 * refills layout 2 with one icon per quest type that has an active quest.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.quest.Quest;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.Tween;
import com.solsatra.android.GAND.core.Vec2;

public final class SlideMenuScreen extends GroupNode {

    /**
     * Set to true by draw whenever it draws; this class never resets it.
     */
    public static boolean touchConsumed = false;
    /**
     * Height the shown position gains per active quest, read from GameConfig.maxUnits when the
     * class loads.
     */
    private static int slideStep = GameConfig.maxUnits;
    /**
     * Running tween or null; slide stops any running one before starting another, and onComplete
     * clears it.
     */
    private Tween slideAnimation;
    /**
     * Current position read by updatePanelPositions; tweens and instant slides move it to slidePos
     * or hiddenPos.
     */
    private Vec2 shownPos = new Vec2();
    private Vec2 hiddenPos = new Vec2();
    private Vec2 slidePos = new Vec2();
    int slideState;

    public SlideMenuScreen(int id, short[][] layout) {
        super(id, layout);
    }

    public static SlideMenuScreen getInstance() {
        return (SlideMenuScreen) ScreenManager.getScreen(65);
    }

    /**
     * Only children 1 and 2 follow the slide; each has its state cleared and its y offset set from
     * its y minus the current position.
     */
    private void updatePanelPositions() {
        for (int i = 1; i < 3; i++) {
            Widget widget = children[i];
            widget.clearState();
            widget.setOffsetY(widget.getY() - (int) shownPos.y);
        }
    }

    /**
     * Counts quest types 0 to 3 that have an active quest, so the result is 0 to 4.
     */
    private static int countActiveQuests() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            Quest aq = QuestManager.getInstance().getActiveQuestByType(i);
            if (aq != null) {
                count++;
            }
        }
        return count;
    }

    @Override
    public final void onComplete(Tween anim) {
        slideAnimation = null;
        if (slideState == 2) {
            slideState = 1;
            return;
        }
        resume();
    }

    @Override
    public final void resume() {
        super.resume();
        slideState = 0;
    }

    @Override
    public final void onBack() {
        setRunningState(true);
        InputManager.addListener(this);
        ScreenManager.replaceScene(MainMenu.getInstance(), this);
    }

    public final void slide(boolean open, boolean instant) {
        // Opening stops early when no quest is visible, when the offline store, production or
        // upgrade screen is running, when the home city is paused, when main menu button 0 is
        // hidden, or when a good accident is active. Closing is refused while a running quest
        // screen cannot be dismissed.
        if (slideAnimation != null) {
            slideAnimation.running = false;
            slideAnimation = null;
        }
        if (open) {
            buildQuestIcons();
            if (QuestManager.getInstance().getVisibleQuests().size() == 0) {
                return;
            }
            if (OfflineStoreScreen.getInstance().running
                    || ProductionScreen.getInstance().running
                    || UpgradeScreen.getInstance().running
                    || CityManager.getInstance().homeCity.paused
                    || !MainMenu.getInstance().getButton(0).isVisible()) {
                return;
            }
            if (AccidentManager.getInstance().isGoodAccidentActive()) {
                return;
            }
            MainMenu.getInstance().refreshPending = false;
            // An instant open jumps to slidePos. An animated open starts only when not already
            // shown. When already shown, the menu grows only if more quests are active than
            // slidePos allows: with slideStep 50 and 3 active quests, a y of 100 is raised to 150.
            if (instant) {
                onBack();
                slideState = 1;
                this.shownPos.copy(this.slidePos);
            } else if (slideState != 1) {
                onBack();
                running = true;
                slideAnimation = GeomUtil.startTweenPoints(shownPos, slidePos, 0, 300.0f, 0.0F, this);
                slideState = 2;
            } else if (slidePos.y < countActiveQuests() * slideStep) {
                shownPos.copy(this.slidePos);
                slidePos.y = countActiveQuests() * slideStep;
                slideAnimation = GeomUtil.startTweenPoints(shownPos, slidePos, 0, 300.0f, 0.0F, this);
                slideState = 2;
            }
        } else {
            QuestScreen qs = QuestScreen.getInstance();
            if (qs.running) {
                if (!qs.canDismiss()) {
                    return;
                }
                qs.resume();
            }
            // Nothing happens when already hidden. Otherwise the menu is dropped from input and
            // either snaps to hiddenPos and resumes at once, or tweens there in state 3 until
            // onComplete resumes it.
            if (slideState != 0) {
                InputManager.scheduleRemoval(this);
                if (instant) {
                    running = false;
                    shownPos.copy(hiddenPos);
                    updatePanelPositions();
                    resume();
                } else {
                    slideAnimation = GeomUtil.startTweenPoints(shownPos, hiddenPos, 0, 300.0f, 0.0f, this);
                    slideState = 3;
                }
            }
        }
    }

    @Override
    public final void update(int delta, int dt, int dtRaw) {
        super.update(delta, dt, dtRaw);
        updatePanelPositions();
    }

    @Override
    public final void onSuspend() {
        // Recomputes the open target from the current active quest count.
        slidePos.y = countActiveQuests() * slideStep;
    }

    public final void buildQuestIcons() {
        // Entries are added in quest type order 0 to 3. Sprites 1 and 3 show only when that quest
        // is complete. param3 chooses button 2's images, and values outside 0 to 3 leave them
        // unchanged.
        LayoutContainer container = getLayout(2);
        container.clearChildren();
        for (int icon = 0; icon < 4; icon++) {
            Quest quest = QuestManager.getInstance().getActiveQuestByType(icon);
            if (quest != null) {
                boolean completed;
                ChapterSelectScreen selectable = ((ChapterSelectScreen) ChapterSelectScreen.getInstance().setHighlighted(true));
                selectable.regionIndex = quest.param3;
                selectable.selectedRegion = quest;
                completed = selectable.selectedRegion.allObjectivesDone();
                selectable.getSprite(3).setActive(completed);
                selectable.getSprite(1).setActive(completed);

                switch (selectable.regionIndex) {
                    case 0:
                        selectable.getButton(2).setPrimaryIndex(81);
                        selectable.getButton(2).setHighlightImageId(279);
                        break;
                    case 1:
                        selectable.getButton(2).setPrimaryIndex(83);
                        selectable.getButton(2).setHighlightImageId(281);
                        break;
                    case 2:
                        selectable.getButton(2).setPrimaryIndex(84);
                        selectable.getButton(2).setHighlightImageId(282);
                        break;
                    case 3:
                        selectable.getButton(2).setPrimaryIndex(82);
                        selectable.getButton(2).setHighlightImageId(280);
                        break;
                }
                container.addChild(selectable, 0, 0);
            }
        }
    }

    @Override
    public final boolean draw(float offsetX, float offsetY) {
        // Drawing is skipped while the camera is dragged with the tutorial and foliage-sway
        // options both on; otherwise touchConsumed is set and the menu draws. The result is false
        // in every case.
        if (!GameConfig.tutorialEnabled || !DeviceProfile.foliageSwayEnabled || !CameraController.getDragging()) {
            touchConsumed = true;
            super.draw(offsetX, offsetY);
        }
        return false;
    }
}
