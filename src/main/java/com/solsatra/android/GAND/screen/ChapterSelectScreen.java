/*
 * Handles a tap on button 2 by finding the active quest whose type is regionIndex. When that quest
 * differs from the one QuestScreen holds, it loads it there, either launching QuestScreen or
 * refreshing it in place. It then reports the change and hides a running HintOverlay outside
 * tutorial mode.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.quest.Quest;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.gllib.GLLib;

public final class ChapterSelectScreen extends GroupNode {

    int regionIndex;
    Quest selectedRegion;

    public ChapterSelectScreen(final int id, final short[][] array) {
        super(id, array);
        // -1 until assigned elsewhere; copies made by setHighlighted also start at -1 and do not
        // inherit the source's index.
        this.regionIndex = -1;
    }

    private ChapterSelectScreen(final ChapterSelectScreen chapterSelectScreen, final boolean b) {
        super(chapterSelectScreen, b);
        this.regionIndex = -1;
    }

    public static ChapterSelectScreen getInstance() {
        return (ChapterSelectScreen) ScreenManager.getScreen(79);
    }

    @Override
    public final Widget setHighlighted(final boolean b) {
        return new ChapterSelectScreen(this, b);
    }

    @Override
    public final void onHit(final int buttonId) {
        if (buttonId == 2) {
            QuestManager.getInstance().dispatchEvent(113, 11, 0, 0, 0);
            final Quest activeQuestByType = QuestManager.getInstance().getActiveQuestByType(this.regionIndex);
            // When the quest is already the one on QuestScreen, nothing is dispatched or reloaded;
            // only the hint check below still runs.
            if (activeQuestByType != QuestScreen.getInstance().quest) {
                QuestManager.getInstance().dispatchEvent(122, activeQuestByType.questId, 0, 0, 0);
                // Not running: the quest is set first, then QuestScreen is queued to launch.
                // Running: a sound plays at half the screen width and the open screen re-populates
                // with the new quest.
                if (!QuestScreen.getInstance().running) {
                    QuestScreen.getInstance().onExpired(activeQuestByType);
                    ScreenManager.getInstance().queueLaunch(QuestScreen.getInstance());
                } else {
                    SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
                    final QuestScreen questScreen = QuestScreen.getInstance();
                    questScreen.onExpired(activeQuestByType);
                    questScreen.populateQuest();
                }
                StatsReporter.trackSectionEvent(231680, 111827);
                activeQuestByType.flagSent = true;
            }
            if (!QuestManager.getTutorialMode() && HintOverlay.getInstance().running) {
                HintOverlay.getInstance().resume();
            }
        }
    }

    @Override
    public final boolean draw(final float x, final float y) {
        super.draw(x, y);
        return false;
    }

}
