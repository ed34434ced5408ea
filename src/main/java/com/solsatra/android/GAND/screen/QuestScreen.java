/*
 * A quest detail screen. populateQuest fills the objective list, labels 8 and 4, the reward text
 * and the region sprite from the quest stored by onExpired, and it locks input and hides world
 * labels while shown. Button 3 dispatches event 103 for the quest and resumes. Button 7 is enabled
 * only when every objective is done; it spawns reward orders at the button, reports the result,
 * applies rewards, marks the quest to finish and slides the quest menu. onBack opens the screen
 * and calls populateQuest, so onExpired must set the quest first; play restores labels, camera and
 * accidents and clears the quest.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.AdsRewardManager;
import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.FontManager;
import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.board.GameWorld;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.shader.CameraController;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.quest.Panel;
import com.solsatra.android.GAND.quest.Quest;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.core.AnalyticsTracker;
import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.MessageBuilder;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.PointerInput;

import java.util.ArrayList;

public final class QuestScreen extends GroupNode {

    /**
     * Taps counted toward the ten-tap shortcut; static, so shared by every instance, and reset to
     * zero after the shortcut fires or after a gap of a second or more.
     */
    private static int tapCount;
    /**
     * Time of the last counted tap, in milliseconds from System.currentTimeMillis.
     */
    private static long lastTapTime;
    /**
     * Set by onExpired and cleared by play; populateQuest, canDismiss and the button handlers read
     * it directly, so it must be non-null whenever they run.
     */
    Quest quest;
    /**
     * Last draw offset truncated to int; used to compute button 7's bounds when rewards are
     * claimed.
     */
    private int touchX;
    private int touchY;

    public QuestScreen(int id, short[][] layout) {
        super(id, layout);
        markLocked();
    }

    /**
     * Runs after rewards are reported; it reads each drop's kind and count, then, if a quest is
     * set, fetches its param1 text and signals a session start; with an empty list only the quest
     * branch can run.
     */
    private void applyRewards(ArrayList<DropTable> drops) {
        int count = drops.size();
        for (int i = 0; i < count; i++) {
            DropTable drop = drops.get(i);
            drop.kind.getValue();
            drop.count.getValue();
        }
        if (quest != null) {
            TextManager.getText(quest.param1);
            AnalyticsTracker.onSessionStart();
        }
    }

    /**
     * The cast assumes ScreenManager slot 67 holds this class.
     */
    public static QuestScreen getInstance() {
        return (QuestScreen) ScreenManager.getScreen(67);
    }

    /**
     * Stores the quest for the next populateQuest; under the tutorial and god-ray options it first
     * renders the current city to a texture, and play clears that city's rendered flag under the
     * same condition.
     */
    public final void onExpired(Quest q) {
        if (GameConfig.tutorialEnabled && DeviceProfile.godRaysEnabled) {
            CityManager.getInstance().currentCity.renderToTexture();
        }
        quest = q;
    }

    @Override
    public final void play(boolean bVal) {
        if (GameConfig.tutorialEnabled && DeviceProfile.godRaysEnabled) {
            CityManager.getInstance().currentCity.rendered = false;
        }
        GameWorld.hideLabels(false);
        GameWorld.getCamera();
        CameraController.setLocked(false);
        // The main menu comes back outside tutorial mode, or in tutorial mode only once quest 11
        // has started.
        if (!QuestManager.getTutorialMode() || QuestManager.getInstance().getQuestById(11).started) {
            MainMenu.getInstance().setShowMain(true);
        }
        super.play(bVal);
        UpgradeMenu2.getInstance().onEnter2();
        AccidentManager.getInstance().setActive(true);
        // Half the screen width is passed as the sound's second argument, e.g. 1080 >> 1 = 540.
        SoundManager.playSound(75, GLLib.getScreenWidth() >> 1);
        if (QuestManager.getTutorialMode()) {
            HintOverlay.getInstance().resume();
        }
        // Cleared after super.play, so a later button press or populateQuest needs onExpired to
        // set a quest again.
        quest = null;
    }

    @Override
    public final void onHit(int btn) {
        switch (btn) {
            case 3:
                QuestManager.getInstance().dispatchEvent(103, quest.questId, 0, 0, 0);
                resume();
                break;
            // Claim path: it removes the quest's moving entity from the home city and spawns one
            // reward order per drop at button 7. It reports and applies the rewards, dispatches
            // 103 as the close button does, triggers 213 for the quest and then marks the quest to
            // finish.
            case 7:
                CityManager.getInstance().homeCity.removeMovingEntity(quest.questId);
                QuestManager.getInstance().dispatchEvent(113, 9, 0, 0, 0);
                // touchX and touchY come from the last draw, so the bounds match where the screen
                // was painted.
                getButton(btn).computeBoundsAt(GeomUtil.tmpInts, touchX + getX(), touchY + getY());
                ArrayList<DropTable> rewards = quest.getRewards();
                for (DropTable drop : rewards) {
                    drop.createOrder(getButton(btn).getX(), getButton(btn).getY());
                }
                StatsReporter.trackResultEvent(quest, rewards);
                applyRewards(rewards);
                SoundManager.playSound(81, GLLib.getScreenWidth() >> 1);
                QuestManager.getInstance().dispatchEvent(103, quest.questId, 0, 0, 0);
                QuestManager.getInstance().triggerEvent(213, quest.questId, -1);
                quest.markFinishRequested();
                resume();
                // Outside tutorial mode the quest menu is reopened at once; in tutorial mode it is
                // closed at once.
                SlideMenuScreen.getInstance().slide(!QuestManager.getTutorialMode(), true);
                if (HintOverlay.getInstance().running) {
                    HintOverlay.getInstance().resume();
                }
                break;
        }
    }

    @Override
    public final boolean onTouchDown(float offsetX, float offsetY) {
        // ten quick taps complete the quest at once
        if (tapCount == 0) {
            lastTapTime = System.currentTimeMillis();
            tapCount++;
        } else if (QuestManager.getBlocked()) {
            if (System.currentTimeMillis() - lastTapTime < 1000) {
                lastTapTime = System.currentTimeMillis();
                tapCount++;
            } else {
                tapCount = 0;
            }
        }
        // At ten the quest has every objective completed, is marked to finish and gets its
        // rewards, and the count resets; unlike button 7, no reward orders are spawned and the
        // quest menu is closed.
        if (tapCount == 10) {
            CityManager.getInstance().homeCity.removeMovingEntity(quest.questId);
            QuestManager.getInstance().dispatchEvent(113, 9, 0, 0, 0);
            getButton(7).computeBoundsAt(GeomUtil.tmpInts, touchX + getX(), touchY + getY());
            ArrayList<DropTable> rewards = quest.getRewards();
            SoundManager.playSound(25, GLLib.getScreenWidth() >> 1);
            QuestManager.getInstance().dispatchEvent(103, quest.questId, 0, 0, 0);
            StatsReporter.trackResultEvent(quest, rewards);
            quest.completeAll();
            quest.markFinishRequested();
            QuestManager.getInstance().updateQuests();
            QuestManager.getInstance().updateQuests();
            applyRewards(rewards);
            tapCount = 0;
            SlideMenuScreen.getInstance().slide(false, true);
            resume();
        }
        // Returns true in every case, so this screen always consumes the touch.
        super.onTouchDown(offsetX, offsetY);
        return true;
    }

    @Override
    public final void onBack() {
        // Opening order: rebuild the quest icons, slide the menu in at once if it is not running,
        // run the base onBack, and move input from the menu to this screen. populateQuest comes
        // last and needs the quest already set.
        SlideMenuScreen slideMenu = SlideMenuScreen.getInstance();
        SlideMenuScreen.getInstance().buildQuestIcons();
        if (!slideMenu.running) {
            slideMenu.slide(true, true);
        }
        SoundManager.playSound(76, GLLib.getScreenWidth() >> 1);
        super.onBack();
        InputManager.replaceListener(slideMenu, this);
        populateQuest();
    }

    @Override
    public final boolean onTouchMove(float offsetX, float offsetY) {
        super.onTouchMove(offsetX, offsetY);
        return true;
    }

    @Override
    public final boolean onTouchUp(float offsetX, float offsetY) {
        // An outside release dismisses only when canDismiss allows it, so completed quests 23, 24
        // and 12 keep the screen open.
        if (!super.onTouchUp(offsetX, offsetY) && isPointerOutside() && canDismiss()) {
            resume();
        }
        return true;
    }

    @Override
    public final void unlockInput() {
        // Input and camera are released only if input is locked, tutorial mode is off, and either
        // there is no accident or the current one is not finished.
        if (inputLocked && !QuestManager.getTutorialMode() && (!AccidentManager.getInstance().hasAccident() || !AccidentManager.getInstance().currentAccident.finished)) {
            CityManager.getInstance();
            CameraController.setLocked(false);
            inputLocked = false;
        }
    }

    @Override
    public final boolean isPointerOutside() {
        // Same inclusive rectangle test as the popup, here against sprites 1 and 2; a pointer
        // inside either one is not outside.
        getSprite(1).getRectOnScreen(GeomUtil.tmpInts, 0, 0);
        if (PointerInput.getPointerX(PointerInput.activePointer) >= GeomUtil.tmpInts[0] && PointerInput.getPointerX(PointerInput.activePointer) <= GeomUtil.tmpInts[2] && PointerInput.getPointerY(PointerInput.activePointer) >= GeomUtil.tmpInts[1] && PointerInput.getPointerY(PointerInput.activePointer) <= GeomUtil.tmpInts[3]) {
            return false;
        }
        getSprite(2).getRectOnScreen(GeomUtil.tmpInts, 0, 0);
        if (PointerInput.getPointerX(PointerInput.activePointer) >= GeomUtil.tmpInts[0] && PointerInput.getPointerX(PointerInput.activePointer) <= GeomUtil.tmpInts[2] && PointerInput.getPointerY(PointerInput.activePointer) >= GeomUtil.tmpInts[1] && PointerInput.getPointerY(PointerInput.activePointer) <= GeomUtil.tmpInts[3]) {
            return false;
        }
        return true;
    }

    @Override
    protected final String getHelpText() {
        return "quest";
    }

    @Override
    public final void onEnter2() {
        // Moves every child except index 2 left by 60 and up by AdsRewardManager.scaleFactor;
        // onLeave applies the exact reverse, so the two must be called in pairs.
        for (int i = 0; i < children.length; i++) {
            if (i != 2) {
                Widget widget = children[i];
                widget.setOffsetX(widget.getX() - 60);
                widget.setOffsetY(widget.getY() - AdsRewardManager.scaleFactor);
            }
        }
    }

    @Override
    public final void onLeave() {
        // If scaleFactor changes between onEnter2 and this call, the children do not return to
        // where they started.
        for (int i = 0; i < children.length; i++) {
            if (i != 2) {
                Widget widget = children[i];
                widget.setOffsetX(widget.getX() + 60);
                widget.setOffsetY(widget.getY() + AdsRewardManager.scaleFactor);
            }
        }
    }

    @Override
    public final void onLanguageChanged() {
        // Swaps the horizontal order of button 7 and label 6, taking sizes from getHeight. With
        // the button at x 100, height 40, and the label at x 200, height 60, the button moves to
        // 200 and the label to 140 - 60 = 80.
        TextItemSprite sprite = getButton(7);
        TextLabel label = getLabelChild(6);
        int swapTemp = sprite.getX() + sprite.getHeight();
        sprite.setOffsetX(label.getX());
        label.setOffsetX(swapTemp - label.getHeight());
    }

    public final void populateQuest() {
        lockInput();
        GameWorld.hideLabels(true);
        MainMenu.getInstance().setShowMain(false);
        AccidentManager.getInstance().setActive(false);

        boolean complete = quest.allObjectivesDone();
        // param3 picks one of four region sprites, each with a complete and an open animation;
        // values outside 0 to 3 leave sprite 2 as it was.
        switch (quest.param3) {
            case 0:
                getSprite(2).setAnimId(complete ? 559 : 121);
                break;
            case 1:
                getSprite(2).setAnimId(complete ? 563 : 125);
                break;
            case 2:
                getSprite(2).setAnimId(complete ? 565 : 127);
                break;
            case 3:
                getSprite(2).setAnimId(complete ? 561 : 123);
                break;
        }

        getButton(3).setActive(!QuestManager.getTutorialMode());
        getButton(3).setUseAltImage(!QuestManager.getTutorialMode());
        // This branch sets both flags of button 3 after the tutorial-based values above. The
        // button is disabled when all objectives are done and either tutorial mode is on or the
        // quest is 23 or 24; otherwise it is enabled.
        if (complete && (QuestManager.getTutorialMode() || quest.questId == 23 || quest.questId == 24)) {
            getButton(3).setUseAltImage(false);
            getButton(3).setActive(false);
        } else {
            getButton(3).setUseAltImage(true);
            getButton(3).setActive(true);
        }
        if (GameConfig.tutorialEnabled && DeviceProfile.environmentMapEnabled) {
            getSprite(0).setActive(false);
        }

        // Layout 5 is rebuilt on each call. An objective that is null, has no active element or is
        // disabled still gets an entry, with its labels, button and sprite hidden.
        LayoutContainer objectivesContainer = getLayout(5);
        objectivesContainer.clearChildren();
        objectivesContainer.alignMode = 3;

        for (int i = 0; i < quest.objectives.size(); i++) {
            Panel objective = quest.getObjective(i);
            ItemInfoScreen infoScreen = (ItemInfoScreen) ItemInfoScreen.getInstance().setHighlighted(true);
            boolean validObjective = objective != null && objective.findActiveElement() != null && objective.enabled;
            if (validObjective) {
                infoScreen.setUnit(quest.getObjective(i));
                // In tutorial mode an unfinished objective anchors the hint on that entry's button
                // 7, arrow side 0.
                if (QuestManager.getTutorialMode() && !infoScreen.unitData.isFinished()) {
                    HintOverlay.getInstance().visible = true;
                    HintOverlay.getInstance().showAnchored(objectivesContainer, infoScreen, infoScreen.getButton(7));
                    HintOverlay.getInstance().setArrowSide(0);
                    HintOverlay.getInstance().visible = true;
                }
            } else {
                infoScreen.getLabelChild(6).setActive(false);
                infoScreen.getButton(7).setActive(false);
                infoScreen.getSprite(8).setActive(false);
                infoScreen.getLabelChild(5).setActive(false);
            }
            objectivesContainer.addChild(infoScreen, 0, 0);
        }

        getLabelChild(8).setIndexText(quest.param1);
        getLabelChild(4).setIndexText(quest.param2);

        ArrayList<DropTable> rewards = quest.getRewards();
        int rewardCount = rewards.size();
        getButton(7).setActive(quest.allObjectivesDone());
        int questTextId = -1;
        // Reward counts 1, 2 and 3 each pick a text id; any other count keeps -1.
        switch (rewardCount) {
            case 1:
                questTextId = 16681;
                break;
            case 2:
                questTextId = 16682;
                break;
            case 3:
                questTextId = 16786;
                break;
        }
        MessageBuilder msg = TextManager.getTextHolder(questTextId);
        // Each drop appends its kind's font character and then its count, so two rewards give
        // character, count, character, count.
        for (int i = 0; i < rewardCount; i++) {
            DropTable drop = rewards.get(i);
            msg.appendChar(FontManager.getCharAt(drop.kind.getValue())).appendNumber(drop.count.getValue(), 1);
        }
        getLabelChild(6).setItemsAndText(questTextId, msg.parts, msg.build());

        // Uses the same condition as canDismiss: a completed quest 23, 24 or 12 points the hint at
        // this screen's button 7, arrow side 2.
        if (quest.allObjectivesDone() && (quest.questId == 23 || quest.questId == 24 || quest.questId == 12)) {
            QuestScreen questScreen = QuestScreen.getInstance();
            HintOverlay.getInstance().showFor(questScreen, questScreen.getButton(7), null);
            HintOverlay.getInstance().setArrowSide(2);
            HintOverlay.getInstance().visible = true;
        }
    }

    /**
     * False only for quests 23, 24 and 12 with all objectives done; onTouchUp and
     * SlideMenuScreen.slide both consult it before closing.
     */
    public final boolean canDismiss() {
        if ((quest.questId == 23 || quest.questId == 24 || quest.questId == 12) && quest.allObjectivesDone()) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean draw(float offsetX, float offsetY) {
        // Recorded before drawing, so claim paths place rewards where the screen was last painted.
        touchX = (int) offsetX;
        touchY = (int) offsetY;
        return super.draw(offsetX, offsetY);
    }
}
