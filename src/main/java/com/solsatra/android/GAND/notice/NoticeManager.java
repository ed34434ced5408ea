/*
 * Keeps the notice list and one tier group per category id, and persists both. initCategories
 * fills categories for ids 0 to 44 and registers with TimerManager; dispatchTo, save and load all
 * look groups up by id, so it must have run first. addNotice stores a notice and caps the list at
 * 15; for kinds 0 and 1 it also sets throttleLevel and starts timer 10. While a throttle is
 * active, dispatchTo passes entries only to groups of low enough status, and setIndex clears the
 * throttle when timer 10 reports.
 */
package com.solsatra.android.GAND.notice;

import com.solsatra.android.GAND.accident.CityManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.actor.DailyReward;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.listener.IndexListener;
import com.solsatra.android.GAND.quest.QuestManager;
import com.solsatra.android.GAND.screen.CityNewsMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class NoticeManager implements IndexListener
{
    /**
     * Created lazily by getInstance.
     */
    private static NoticeManager instance;
    /**
     * Keyed 0 to 44 after initCategories; some ids share singleton groups obtained through
     * getInstance, and the rest get their own instance.
     */
    public Map<Integer, TierGroupBase> categories;
    public ArrayList<Notice> notices;
    /**
     * -1 means no throttle; otherwise it holds the kind (0 or 1) of the last notice that started
     * timer 10.
     */
    private int throttleLevel;
    public ArrayList<Notice> pending;
    public static int[] counters;

    static {
        NoticeManager.instance = null;
        NoticeManager.counters = new int[3];
    }

    public NoticeManager() {
        this.categories = new HashMap<Integer, TierGroupBase>();
        this.notices = new ArrayList<Notice>();
        this.throttleLevel = -1;
        this.pending = new ArrayList<Notice>();
    }

    public static NoticeManager getInstance() {
        if (NoticeManager.instance == null) {
            NoticeManager.instance = new NoticeManager();
        }
        return NoticeManager.instance;
    }

    /**
     * categoryId must be a key set by initCategories, or the lookup yields null. An entry passes
     * when the group's status is 0, when no throttle is active, or when the status is below
     * throttleLevel. With throttleLevel 1, a group of status 1 or 2 is skipped while a group of
     * status 0 still receives the entry.
     */
    public final void dispatchTo(final int categoryId, final TierEntry tierEntry) {
        final int status = this.categories.get(categoryId).status;
        if (status == 0 || status < this.throttleLevel || this.throttleLevel == -1) {
            this.categories.get(categoryId).addEntry(tierEntry);
        }
    }

    public final boolean addNotice(final Notice notice) {
        // At most 15 notices are kept; the oldest one is dropped
        int size = this.notices.size();
        // Removing before the insert keeps the list at no more than 15 after the add.
        if (size == 15) {
            this.notices.remove(0);
            size = this.notices.size();
        }
        // Until quest 37 is completed, new notices go before the first summary notice (category 45)
        int i = -1;
        if (!QuestManager.getInstance().getQuestById(37).completed) {
            // Scanning downward leaves i at the lowest index holding a category-45 notice. For
            // categories [3, 45, 7, 45], i ends at 1 and the new notice goes there, ahead of both
            // summaries. If quest 37 is done or no summary exists, the notice is appended.
            for (int j = size - 1; j >= 0; --j) {
                i = ((this.notices.get(j).categoryId == 45) ? j : i);
            }
        }
        if (i == -1) {
            this.notices.add(notice);
        }
        else {
            this.notices.add(i, notice);
        }
        final int kind = notice.kind;
        // Starts timer 10 with 60000 ms; setIndex lifts the throttle when that timer reports index
        // 10.
        if (kind == 0 || kind == 1) {
            TimerManager.getInstance().startTimer(10, 60000L);
            this.throttleLevel = kind;
        }
        // If the news menu is visible, it is repopulated for the home city's best bonus index;
        // otherwise DailyReward.sendClaimRequest is called instead.
        if (CityNewsMenu.getInstance().isVisible()) {
            final int cityId = CityManager.getInstance().homeCity.getBestBonusIndex();
            CityNewsMenu.getInstance().populateNews(cityId);
        }
        else {
            DailyReward.sendClaimRequest();
        }
        SaveManager.markDirty(8);
        // The result is true on every path.
        return true;
    }

    /**
     * Each id from 0 to 44 has its own case, so the default branch is never taken inside this
     * loop. Id 3 gets a DurationTierGroup, 7 to 18 get PlainTierGroup, and 19 to 44 get
     * CountTierGroup, each built with its id.
     */
    public final void initCategories() {
        for (int i = 0; i < 45; ++i) {
            switch (i) {
                default: {
                    continue;
                }
                case 0: {
                    this.categories.put(0, SpanTierGroup.getInstance());
                    continue;
                }
                case 1: {
                    this.categories.put(1, ChoiceTierGroup.getInstance());
                    continue;
                }
                case 2: {
                    this.categories.put(2, ScoreTierGroup.getInstance());
                    continue;
                }
                case 3: {
                    this.categories.put(3, new DurationTierGroup(3));
                    continue;
                }
                case 4: {
                    this.categories.put(4, RankTierGroup.getInstance());
                    continue;
                }
                case 5: {
                    this.categories.put(5, NameTierGroup.getInstance());
                    continue;
                }
                case 6: {
                    this.categories.put(6, DirectTierGroup.getInstance());
                    continue;
                }
                case 7: {
                    this.categories.put(7, new PlainTierGroup(7));
                    continue;
                }
                case 8: {
                    this.categories.put(8, new PlainTierGroup(8));
                    continue;
                }
                case 9: {
                    this.categories.put(9, new PlainTierGroup(9));
                    continue;
                }
                case 10: {
                    this.categories.put(10, new PlainTierGroup(10));
                    continue;
                }
                case 11: {
                    this.categories.put(11, new PlainTierGroup(11));
                    continue;
                }
                case 12: {
                    this.categories.put(12, new PlainTierGroup(12));
                    continue;
                }
                case 13: {
                    this.categories.put(13, new PlainTierGroup(13));
                    continue;
                }
                case 14: {
                    this.categories.put(14, new PlainTierGroup(14));
                    continue;
                }
                case 15: {
                    this.categories.put(15, new PlainTierGroup(15));
                    continue;
                }
                case 16: {
                    this.categories.put(16, new PlainTierGroup(16));
                    continue;
                }
                case 17: {
                    this.categories.put(17, new PlainTierGroup(17));
                    continue;
                }
                case 18: {
                    this.categories.put(18, new PlainTierGroup(18));
                    continue;
                }
                case 19: {
                    this.categories.put(19, new CountTierGroup(19));
                    continue;
                }
                case 20: {
                    this.categories.put(20, new CountTierGroup(20));
                    continue;
                }
                case 21: {
                    this.categories.put(21, new CountTierGroup(21));
                    continue;
                }
                case 22: {
                    this.categories.put(22, new CountTierGroup(22));
                    continue;
                }
                case 23: {
                    this.categories.put(23, new CountTierGroup(23));
                    continue;
                }
                case 24: {
                    this.categories.put(24, new CountTierGroup(24));
                    continue;
                }
                case 25: {
                    this.categories.put(25, new CountTierGroup(25));
                    continue;
                }
                case 26: {
                    this.categories.put(26, new CountTierGroup(26));
                    continue;
                }
                case 27: {
                    this.categories.put(27, new CountTierGroup(27));
                    continue;
                }
                case 28: {
                    this.categories.put(28, new CountTierGroup(28));
                    continue;
                }
                case 29: {
                    this.categories.put(29, new CountTierGroup(29));
                    continue;
                }
                case 30: {
                    this.categories.put(30, new CountTierGroup(30));
                    continue;
                }
                case 31: {
                    this.categories.put(31, new CountTierGroup(31));
                    continue;
                }
                case 32: {
                    this.categories.put(32, new CountTierGroup(32));
                    continue;
                }
                case 33: {
                    this.categories.put(33, new CountTierGroup(33));
                    continue;
                }
                case 34: {
                    this.categories.put(34, new CountTierGroup(34));
                    continue;
                }
                case 35: {
                    this.categories.put(35, new CountTierGroup(35));
                    continue;
                }
                case 36: {
                    this.categories.put(36, new CountTierGroup(36));
                    continue;
                }
                case 37: {
                    this.categories.put(37, new CountTierGroup(37));
                    continue;
                }
                case 38: {
                    this.categories.put(38, new CountTierGroup(38));
                    continue;
                }
                case 39: {
                    this.categories.put(39, new CountTierGroup(39));
                    continue;
                }
                case 40: {
                    this.categories.put(40, new CountTierGroup(40));
                    continue;
                }
                case 41: {
                    this.categories.put(41, new CountTierGroup(41));
                    continue;
                }
                case 42: {
                    this.categories.put(42, new CountTierGroup(42));
                    continue;
                }
                case 43: {
                    this.categories.put(43, new CountTierGroup(43));
                    continue;
                }
                case 44: {
                    this.categories.put(44, new CountTierGroup(44));
                    continue;
                }
            }
        }
        // Registering here is what lets setIndex receive timer 10 and clear the throttle.
        TimerManager.getInstance().addListener(this);
    }

    /**
     * Called by TimerManager for each reported index; any index other than 10 is ignored.
     */
    @Override
    public final void setIndex(final int index) {
        // Timer 10 ends the throttling started in addNotice
        if (index == 10) {
            this.throttleLevel = -1;
        }
    }

    /**
     * Categories go to keys 12075 to 12119 (12075 + id) and notices to 13075 onward in list order,
     * reaching at most 13089 given the cap of 15. The notice count goes to 14075 and throttleLevel
     * to 14076, and load reads exactly these keys.
     */
    public final void save(final RecordStore recordStore) {
        for (int i = 0; i < 45; ++i) {
            recordStore.put(i + 12075, new Variant(this.categories.get(i).toMessage()));
        }
        final int size = this.notices.size();
        recordStore.put(14075, new Variant(size));
        for (int j = 0; j < size; ++j) {
            recordStore.put(j + 13075, new Variant(this.notices.get(j).toMessage()));
        }
        recordStore.put(14076, new Variant(this.throttleLevel));
    }

    /**
     * Expects a store written by save, with the categories already registered by initCategories.
     */
    public final void load(final RecordStore recordStore) {
        for (int i = 0; i < 45; ++i) {
            this.categories.get(i).loadEntries(recordStore.get(i + 12075).getRecords());
        }
        // Each notice is rebuilt through the empty constructor and filled from the keys written by
        // Notice.toMessage. The checksum comes from OdsTables and the strings from resolveStrings,
        // since neither is stored. Saved order is kept, so positions ahead of category-45
        // summaries survive.
        this.notices.clear();
        for (int count = recordStore.get(14075).getInt(0), j = 0; j < count; ++j) {
            final Notice notice = new Notice();
            final RecordStore records = recordStore.get(j + 13075).getRecords();
            notice.categoryId = records.get(14077).getInt(0);
            notice.kind = records.get(14078).getInt(0);
            notice.iconId = records.get(14079).getInt(0);
            notice.titleId = records.get(14080).getInt(0);
            notice.textId = records.get(14081).getInt(0);
            final int[] intArray = records.get(14082).getIntArray();
            notice.commentId = records.get(14083).getInt(0);
            notice.footerId = records.get(14084).getInt(0);
            notice.timestamp = records.get(14085).getLong(0L);
            notice.flags = records.get(14086).getInt(0);
            notice.textIds.clear();
            for (int k = 0; k < intArray.length; ++k) {
                notice.textIds.add(intArray[k]);
            }
            notice.details.readFrom(records.get(14087).getRecords());
            notice.checksum = OdsTables.getIntValue(52, 2, notice.categoryId);
            notice.resolveStrings();
            this.notices.add(notice);
        }
        // throttleLevel is restored as saved, with no call to startTimer here.
        this.throttleLevel = recordStore.get(14076).getInt(0);
    }

    /**
     * Re-runs resolveStrings on every notice so each string reflects TextManager's current text
     * for its ids.
     */
    public final void refreshAll() {
        for (int i = 0; i < this.notices.size(); ++i) {
            this.notices.get(i).resolveStrings();
        }
    }
}
