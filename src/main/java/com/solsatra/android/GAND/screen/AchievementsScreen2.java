/*
 * Lists every resource with id 6 through 113 that the player holds, one cloned AchievementEntry
 * per item. It shows the sum of those amounts against resource 5, both as text and as a progress
 * bar. onSuspend builds the list and fills the scroll container. Later resource changes refresh
 * the totals and re-run populateEntries, but only while the screen is running. Button 5 either
 * triggers quest event 226 or closes through the item grid, depending on quest 91.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.Resources2;
import com.solsatra.android.GAND.accident.ResourceListener;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.quest.Quest;
import com.solsatra.android.GAND.quest.QuestManager;

public final class AchievementsScreen2 extends SoundControlPanel implements ResourceListener {

    private LinearLayout list;

    public AchievementsScreen2(int id, short[][] data) {
        super(id, data);
        setEffects(-1, 75);
        markLoading();
        markDone();
        // Registered at construction, so onResourceChanged is called for every change; it does
        // nothing unless the screen is running.
        Resources2.addListener(this);
    }

    private static void populateEntries(LinearLayout list) {
        AchievementEntry entry;
        int i = 6;
        // Ids 6 to 113 inclusive; an item with an amount of 0 or less gets no row.
        while (i < 114) {
            if (Resources2.getResourceAmount(i) > 0) {
                entry = (AchievementEntry) AchievementEntry.getInstance().setHighlighted(true);
                entry.showItem(i, true);
                list.addChild(entry);
            }
            ++i;
        }
    }

    public static AchievementsScreen2 getInstance() {
        return (AchievementsScreen2) ScreenManager.getScreen(77);
    }

    @Override
    public final void onResourceChanged(int id) {
        if (AchievementsScreen2.getInstance().running) {
            int earned = 0;
            for (int count = 6; count < 114; ++count) {
                earned += Resources2.getResourceAmount(count);
            }
            TextManager.formatAndSend(earned, Resources2.getResourceAmount(5), this.getLabel(8));
            // Earned over the total in resource 5, in float: 30 earned of 60 gives a fill ratio of
            // 0.5.
            this.getProgressBar(7).setFillRatio((float) earned / Resources2.getResourceAmount(5));
            // populateEntries then adds a row for each held item to this same list object.
            this.list.onFocusLost();
            AchievementsScreen2.populateEntries(this.list);

        }
    }

    @Override
    public final void resume() {
        super.resume();
        // With tapListener cleared, taps on entries report nothing after the screen closes.
        AchievementEntry.tapListener = null;
    }

    @Override
    public final void onHit(int button) {
        if (button == 5) {
            final Quest quest = QuestManager.getInstance().getQuestById(91);
            // Event 226 fires only while quest 91 is repeatable and not completed; any other state
            // closes through the item grid screen.
            if (quest.repeatable && !quest.completed) {
                this.play(true);
                QuestManager.getInstance().triggerEvent(226, 0, -1);
            } else {
                ItemGridScreen.getItemGridScreen().onBack();
            }
        }
    }

    @Override
    public final void onBack() {
        ScreenManager.getInstance().updateFlagged();
        if (OfflineStoreScreen.getInstance().running) {
            OfflineStoreScreen.getInstance().resume();
        }
        if (!UpgradeMenu2.getInstance().canUpgrade) {
            this.updateRewardButton();
        }
        AchievementsScreen.getInstance().resume();
        super.onBack();
    }

    @Override
    public final void onSuspend() {
        // A new list is made each time, and its size sets the scroll container's extent.
        this.list = new LinearLayout(0, 2);
        this.list.spacing = 20;
        AchievementsScreen2.populateEntries(this.list);
        final ScrollContainer scroll = this.getScrollChild(2);
        scroll.setSpacing(this.list.getWidth(), this.list.getHeight());
        scroll.setPageContent(1, this.list);
        this.updateProgress();
    }

    public final void updateProgress() {
        int n = 6;
        int earned = 0;
        while (n < 114) {
            // For each id, every row with that item id is rebound. Rows are matched by id, not
            // position, so the cost is 108 times the row count.
            for (int i = 0; i < this.list.items.size(); ++i) {
                final AchievementEntry achievementEntry = (AchievementEntry) this.list.getChild(i);
                if (achievementEntry.itemId == n) {
                    achievementEntry.showItem(n, true);
                }
            }
            earned += Resources2.getResourceAmount(n);
            ++n;
        }
        TextManager.formatAndSend(earned, Resources2.getResourceAmount(5), this.getLabel(8));
        this.getProgressBar(7).setFillRatio((float) earned / Resources2.getResourceAmount(5));
    }

    public final void updateRewardButton() {
        this.getButton(5).setSelected(true);
        this.getButton(5).setUseAltImage(false);
        if (QuestManager.getInstance().getQuestById(91).completed) {
            this.getLabel(6).setIndexText(16751);
        }
    }

}
