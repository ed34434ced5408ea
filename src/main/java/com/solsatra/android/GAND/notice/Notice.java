/*
 * Holds one news notice as text ids plus a TierEntry of details, and turns those ids into display
 * strings through TextManager. A notice is built in one of three ways: from explicit ids, by
 * merging a list of notices into a category-45 summary, or empty and then filled field by field
 * when loaded. resolveStrings must run after the ids are set, or title, comment, footer and
 * mainText keep their placeholder values; the id-based constructor calls it itself, the merging
 * one does not. toMessage writes the ids, details, flags and timestamp under fixed keys that
 * NoticeManager.load reads back, and it leaves out the resolved strings.
 */
package com.solsatra.android.GAND.notice;

import com.solsatra.android.GAND.accident.AccidentManager;
import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.TextManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

public final class Notice
{
    /**
     * Category key: NoticeManager registers groups for 0 to 44, the merging constructor uses 45,
     * and -1 means unset.
     */
    int categoryId;
    /**
     * Kind 0 or 1 makes NoticeManager.addNotice start its throttle; the merging constructor uses
     * 2.
     */
    int kind;
    public int titleId;
    int textId;
    /**
     * Extra text ids, each resolved into texts and joined into mainText when textId is -1; entries
     * equal to -1 are skipped.
     */
    ArrayList<Integer> textIds;
    public int commentId;
    int footerId;
    public String title;
    public String mainText;
    public String comment;
    public String footer;
    public TierEntry details;
    int flags;
    public int iconId;
    public long timestamp;
    /**
     * Resolved strings for textIds, rebuilt from scratch on each resolveStrings call.
     */
    private ArrayList<String> texts;
    /**
     * Looked up from OdsTables by categoryId rather than saved, so it is recomputed whenever a
     * notice is constructed or loaded.
     */
    public int checksum;

    /**
     * Leaves every id at -1 and every string at its placeholder; NoticeManager.load uses this
     * constructor and then assigns the saved fields, which overwrites the timestamp taken here.
     */
    public Notice() {
        this.categoryId = -1;
        this.kind = -1;
        this.titleId = -1;
        this.textId = -1;
        this.textIds = new ArrayList<Integer>();
        this.commentId = -1;
        this.footerId = -1;
        this.title = "default title";
        this.mainText = "default main text";
        this.texts = new ArrayList<String>();
        this.comment = "default comment";
        this.footer = "";
        this.details = new TierEntry();
        this.flags = 0;
        this.iconId = 0;
        this.timestamp = TimerManager.getCurrentTime();
    }

    /**
     * The field defaults are reset first and then overwritten by the arguments. textIds stays
     * empty, so mainText comes only from textId, and resolveStrings runs last so the strings are
     * ready when the constructor returns.
     */
    public Notice(final int categoryId, final int kind, final int iconId, final TierEntry details, final int flags, final int titleId, final int textId, final int commentId, final int footerId, final long timestamp) {
        this.categoryId = -1;
        this.kind = -1;
        this.titleId = -1;
        this.textId = -1;
        this.textIds = new ArrayList<Integer>();
        this.commentId = -1;
        this.footerId = -1;
        this.title = "default title";
        this.mainText = "default main text";
        this.texts = new ArrayList<String>();
        this.comment = "default comment";
        this.footer = "";
        this.details = new TierEntry();
        this.flags = 0;
        this.iconId = 0;
        this.categoryId = categoryId;
        this.kind = kind;
        this.iconId = iconId;
        this.details = details;
        this.flags = flags;
        this.titleId = titleId;
        this.textId = textId;
        this.commentId = commentId;
        this.footerId = footerId;
        this.checksum = OdsTables.getIntValue(52, 2, this.categoryId);
        this.timestamp = timestamp;
        this.resolveStrings();
    }

    // Builds a summary notice (category 45) that merges the details of the given notices
    public Notice(final ArrayList<Notice> list) {
        this.categoryId = -1;
        this.kind = -1;
        this.titleId = -1;
        this.textId = -1;
        this.textIds = new ArrayList<Integer>();
        this.commentId = -1;
        this.footerId = -1;
        this.title = "default title";
        this.mainText = "default main text";
        this.texts = new ArrayList<String>();
        this.comment = "default comment";
        this.footer = "";
        this.details = new TierEntry();
        this.flags = 0;
        this.iconId = 0;
        // Each merged notice's textId is appended in list order, followed by one closing line.
        // titleId, commentId and footerId stay -1, so title and comment keep their placeholders
        // even after resolveStrings.
        this.categoryId = 45;
        this.kind = 2;
        this.textIds.clear();
        for (int i = 0; i < list.size(); ++i) {
            final Notice notice = list.get(i);
            this.textIds.add(notice.textId);
            final TierEntry details = this.details;
            final TierEntry tierEntry = notice.details;
            // A value of -1 marks an unset field. The counters hits, score, duration, span,
            // extraCount and kills start at 0 the first time a set value appears and are then
            // summed, so hits of -1, 3 and 4 give 7. The other fields take the last set value in
            // list order, and variant can only turn true.
            if (tierEntry.elementId != -1) {
                details.elementId = tierEntry.elementId;
            }
            if (tierEntry.hits != -1) {
                if (details.hits == -1) {
                    details.hits = 0;
                }
                details.hits += tierEntry.hits;
            }
            if (tierEntry.score != -1) {
                if (details.score == -1) {
                    details.score = 0;
                }
                details.score += tierEntry.score;
            }
            if (tierEntry.duration != -1) {
                if (details.duration == -1) {
                    details.duration = 0;
                }
                details.duration += tierEntry.duration;
            }
            if (tierEntry.span != -1) {
                if (details.span == -1) {
                    details.span = 0;
                }
                details.span += tierEntry.span;
            }
            if (tierEntry.extra != -1) {
                details.extra = tierEntry.extra;
            }
            if (tierEntry.reserved != -1) {
                details.reserved = tierEntry.reserved;
            }
            if (tierEntry.extraCount != -1) {
                if (details.extraCount == -1) {
                    details.extraCount = 0;
                }
                details.extraCount += tierEntry.extraCount;
            }
            if (tierEntry.preferredTier != -1) {
                details.preferredTier = tierEntry.preferredTier;
            }
            if (tierEntry.variant) {
                details.variant = tierEntry.variant;
            }
            if (tierEntry.kills != -1) {
                if (details.kills == -1) {
                    details.kills = 0;
                }
                details.kills += tierEntry.kills;
            }
            if (tierEntry.tierValue != -1) {
                details.tierValue = tierEntry.tierValue;
            }
            if (tierEntry.label != null && !tierEntry.label.equals("")) {
                details.label = tierEntry.label;
            }
        }
        final ArrayList<Integer> textIds = this.textIds;
        // The type picked by AccidentManager selects a range of three consecutive text ids; type 6
        // and any unknown value share the default range.
        final int pickMostLikelyType = AccidentManager.getInstance().pickMostLikelyType();
        // Range of text ids to pick a random closing line from
        int firstTextId = -1;
        int lastTextId = -1;
        switch (pickMostLikelyType) {
            case 0: {
                firstTextId = 26213;
                lastTextId = 26215;
                break;
            }
            case 1: {
                firstTextId = 26216;
                lastTextId = 26218;
                break;
            }
            case 2: {
                firstTextId = 26219;
                lastTextId = 26221;
                break;
            }
            case 3: {
                firstTextId = 26225;
                lastTextId = 26227;
                break;
            }
            case 4: {
                firstTextId = 26222;
                lastTextId = 26224;
                break;
            }
            case 5: {
                firstTextId = 26228;
                lastTextId = 26230;
                break;
            }
            case 6:
            default: {
                firstTextId = 26210;
                lastTextId = 26212;
                break;
            }
        }
        int randomIntInRange = -1;
        if (firstTextId != -1 && lastTextId != -1) {
            // The upper argument is lastTextId + 1, so for type 0 the call receives 26213 and
            // 26216.
            randomIntInRange = MathUtil.randomIntInRange(firstTextId, lastTextId + 1);
        }
        // Added even when it is -1, in which case resolveStrings skips it.
        textIds.add(randomIntInRange);
        this.checksum = OdsTables.getIntValue(52, 2, this.categoryId);
        this.timestamp = TimerManager.getCurrentTime();
        // footerId is -1 here, so resolveStrings never replaces this null footer.
        this.footer = null;
    }

    /**
     * Stores textIds as an int array. Keys 14077 to 14087 must match those read in
     * NoticeManager.load; the strings and checksum are left out because load recomputes them.
     */
    public final RecordStore toMessage() {
        final RecordStore recordStore = new RecordStore();
        final int size = this.textIds.size();
        final int[] array = new int[size];
        for (int i = 0; i < size; ++i) {
            array[i] = this.textIds.get(i);
        }
        recordStore.put(14077, new Variant(this.categoryId));
        recordStore.put(14078, new Variant(this.kind));
        recordStore.put(14079, new Variant(this.iconId));
        recordStore.put(14080, new Variant(this.titleId));
        recordStore.put(14081, new Variant(this.textId));
        recordStore.put(14082, new Variant(array));
        recordStore.put(14083, new Variant(this.commentId));
        recordStore.put(14084, new Variant(this.footerId));
        recordStore.put(14085, new Variant(this.timestamp));
        recordStore.put(14086, new Variant(this.flags));
        recordStore.put(14087, new Variant(this.details.toMessage()));
        return recordStore;
    }

    public final void resolveStrings() {
        // Each string is replaced only when its id is set, so an id of -1 keeps whatever the field
        // already holds, such as the placeholder or the null footer of a summary.
        if (this.titleId != -1) {
            this.title = TextManager.getText(this.titleId);
        }
        if (this.commentId != -1) {
            this.comment = TextManager.getText(this.commentId);
        }
        if (this.footerId != -1) {
            this.footer = TextManager.getText(this.footerId);
        }
        this.texts.clear();
        for (int i = 0; i < this.textIds.size(); ++i) {
            final int intValue = this.textIds.get(i);
            if (intValue != -1) {
                this.texts.add(TextManager.getText(intValue));
            }
        }
        // Without a main text id, the main text is the listed texts joined line by line
        if (this.textId != -1) {
            this.mainText = TextManager.getText(this.textId);
        }
        else if (!this.texts.isEmpty()) {
            this.mainText = this.texts.get(0);
            for (int j = 1; j < this.texts.size(); ++j) {
                this.mainText = this.mainText + "\n" + this.texts.get(j);
            }
        }
    }
}
