/*
 * A panel listing resources 6 to 113 that table 44, column 7, flags with 1. Each listed resource
 * becomes a DropTable entry shown as a row in layout 2. Resource changes refresh a label and bar
 * comparing those resources' sum with resource 5. Action 3 applies every entry, adds 10 to
 * resource 5 and rebuilds the rows, and it disables the grid once resource 5's storage is full.
 * resume() proceeds only after quest 91 is completed.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.ResourceListener;
import com.solsatra.android.GAND.accident.SoundManager;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.analytics.StatsReporter;
import com.solsatra.android.GAND.board.DropTable;
import com.solsatra.android.GAND.quest.Quest;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

public final class ItemGridScreen extends SoundControlPanel implements ResourceListener {
    /**
     * Filled by rebuildItems() in the same order as the rows added to layout 2. update() and
     * action 3 read it.
     */
    private ArrayList<DropTable> items = new ArrayList<>();

    public ItemGridScreen(int index, short[][] def) {
        super(index, def);
        setEffects(-1, 75);
        markLoading();
        markDone();
        // The listener stays registered for the object's lifetime. onResourceChanged filters on
        // running state rather than unregistering.
        Resources2.addListener(this);
    }

    private void updateProgress() {
        // Sums every resource 6 to 113, whatever the table flag, and shows the total against
        // resource 5. Bar 5 is filled with total / resource 5, so 30 over 120 fills 0.25. A
        // resource 5 of 0 gives a float infinity or NaN, not an exception.
        int total = 0;
        for (int i = 6; i < 114; i++) {
            total += Resources2.getResourceAmount(i);
        }
        TextManager.formatAndSend(total, Resources2.getResourceAmount(5), getLabel(6));
        getProgressBar(5).setFillRatio(total / (float) Resources2.getResourceAmount(5));
    }

    public static ItemGridScreen getItemGridScreen() {
        return (ItemGridScreen) ScreenManager.getScreen(36);
    }

    private void rebuildItems() {
        LayoutContainer layout = getLayout(2);
        layout.alignMode = 2;
        layout.clearChildren();
        items.clear();

        for (int i = 6; i < 114; i++) {
            if (OdsTables.getIntValue(44, 7, i) != 1)
                continue;

            // Integer division. A resource 5 of 35 gives 35 / 10 - 1 = 2, and 20 gives 1, which is
            // then forced to 0, so the bonus is never 1. Any value below 10 gives -1.
            int bonus = Resources2.getResourceAmount(5) / 10 - 1;
            if (bonus == 1)
                bonus = 0;
            DropTable entry = new DropTable(i, bonus);
            items.add(entry);

            ItemUpgradeMenu opt = (ItemUpgradeMenu) ItemUpgradeMenu.getInstance().setHighlighted(true);
            opt.index = 230528;
            opt.setItemWithBonus(entry, true, true);
            layout.addChild(opt, 0, 0);
        }
    }

    @Override
    public final void onResourceChanged(int type) {
        // Checks the instance registered at slot 36 rather than this object.
        if (getItemGridScreen().running) {
            updateProgress();
        }
    }

    @Override
    public final void resume() {
        // Closing is refused until quest 91 is completed. Action 3 completes it when it has not
        // started.
        if (QuestManager.getInstance().getQuestById(91).completed) {
            super.resume();
        }
    }

    @Override
    public final void onHit(int action) {
        switch (action) {
            case 3:
                setPageIndex(0);
                QuestManager.getInstance().dispatchEvent(113, 13, 0, 0, 0);
                Quest q = QuestManager.getInstance().getQuestById(91);
                // A quest 91 that has not started is marked completed, and quests 91 and 92 are
                // deactivated. From then on resume() can proceed.
                if (!q.started) {
                    q.completed = true;
                    QuestManager.getInstance().setQuestActive(91, false);
                    QuestManager.getInstance().setQuestActive(92, false);
                }

                SoundManager.playSound(25, GLLib.getScreenWidth() >> 1);

                // Each entry is applied before its kind is reported to UpgradeMenu2. The size is
                // read once, so the list must not change inside the loop.
                for (int i = 0, n = items.size(); i < n; i++) {
                    items.get(i).apply();
                    UpgradeMenu2.getInstance().onItemChanged(items.get(i).kind.getValue());
                }
                Resources2.applyResourceGain(5, 10);
                QuestManager.getInstance().dispatchEvent(135, 0, 0, 0, 0);
                UpgradeMenu2.getInstance().onItemChanged(5);
                StatsReporter.sendUserInfo();
                // The rows are rebuilt after resource 5 has grown by 10, because each new entry's
                // bonus is derived from resource 5.
                rebuildItems();
                if (AchievementsScreen2.getInstance().running) {
                    AchievementsScreen2.getInstance().updateProgress();
                }

                updateProgress();
                // Once storage for resource 5 is full, the grid layout is disabled, label 4
                // switches to text 16751, and UpgradeMenu2 and AchievementsScreen2 are updated.
                if (Resources2.isStorageFull(5)) {
                    getLayout(2).setActive(false);
                    getLabel(4).setIndexText(16751);
                    UpgradeMenu2.getInstance().disableUpgrade();
                    AchievementsScreen2.getInstance().updateRewardButton();
                }
                break;
            case 8:
                // AchievementsScreen2.onBack() runs only if that screen is not already running.
                // This panel's resume() then runs, which still depends on quest 91.
                if (!AchievementsScreen2.getInstance().running) {
                    AchievementsScreen2.getInstance().onBack();
                }
                resume();
                break;
        }
    }

    @Override
    public final void onIdle(int id) {
        if (id == 3 && getTextItem(3).isSelected()) {
            SoundManager.playSound(86, GLLib.getScreenWidth() >> 1);
        }
    }

    @Override
    public final void onBack() {
        Quest q = QuestManager.getInstance().getQuestById(91);
        // Text item 8 is disabled only for a repeatable quest 91 that is still incomplete.
        if (q.repeatable && !q.completed) {
            getTextItem(8).setActive(false);
        }

        if (OfflineStoreScreen.getInstance().running) {
            OfflineStoreScreen.getInstance().resume();
        }

        AchievementsScreen.getInstance().resume();
        super.onBack();
    }

    @Override
    public final void update(int dt, int maxDt, int sleep) {
        super.update(dt, maxDt, sleep);
        // Stays true only when every entry can be afforded or the list is empty; one unaffordable
        // entry sets it to false for good. Button 3 is therefore selected with its normal image
        // when some entry cannot be afforded. Otherwise it is unselected with its alternate image.
        boolean disabled = true;
        for (DropTable entry : items) {
            disabled = !entry.canAfford() ? false : disabled;
        }
        TextItemSprite js = getTextItem(3);
        js.setSelected(!disabled);
        js.setUseAltImage(disabled);
    }

    @Override
    public final void onSuspend() {
        // Rows and progress are rebuilt from the current resources every time the panel is
        // suspended.
        rebuildItems();
        updateProgress();
    }
}
