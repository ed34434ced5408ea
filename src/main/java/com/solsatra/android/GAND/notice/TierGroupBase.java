/*
 * Collects one group's entries, waits a per-group delay, then turns the batch into a Notice and
 * clears it. addEntry starts a timer with index groupId + 11; when the timer manager calls
 * setIndex with that index, buildRecord has the subclass set the tier and build an aggregate
 * entry. It then draws image ids from table 52 for that tier and passes the Notice on. Status 2
 * locks the group: no timer starts and no notice is sent. toMessage and loadEntries save and
 * restore the pending batch.
 */
package com.solsatra.android.GAND.notice;

import com.solsatra.android.GAND.accident.OdsTables;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.accident.TimerManager;
import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;
import com.solsatra.android.GAND.listener.IndexListener;
import com.solsatra.gllib.math.MathUtil;

import java.util.ArrayList;

/**
 * Pattern: Template Method (abstract base with step overrides)
 */
public abstract class TierGroupBase implements IndexListener {
	protected ArrayList<TierEntry> entries = new ArrayList<>();
	int status = -1;
	int groupId;
	int tier;
	private int delay;

	public TierGroupBase(int id) {
		groupId = id;
		// Status and delay come from table 52 columns 0 and 1 for this group; registering here
		// means every constructed group, shared or not, receives setIndex calls.
		status = OdsTables.getIntValue(52, 0, groupId);
		delay = OdsTables.getIntValue(52, 1, groupId);
		TimerManager.getInstance().addListener(this);
	}

	protected final int entryCount() {
		return entries.size();
	}

	protected void updateTier() {
	}

	protected abstract TierEntry createEntry();

	public final void addEntry(TierEntry entry) {
		// Entries that arrive while this group's timer is running are dropped.
		if (TimerManager.getInstance().isTimerActive(groupId + 11)) {
			return;
		}
		entries.add(entry);
		SaveManager.markDirty(8);
		if (!isLocked()) {
			TimerManager.getInstance().startTimer(groupId + 11, delay);
		}
	}

	public final void loadEntries(RecordStore record) {
		// The count is at key 12061 and entry i at 11061 + i, the same layout toMessage writes;
		// loaded entries are appended to any already pending.
		int count = record.get(Integer.valueOf(12061)).getInt(0);
		for (int i = 0; i < count; i++) {
			TierEntry entry = new TierEntry();
			entry.readFrom(record.get(Integer.valueOf(i + 11061)).getRecords());
			entries.add(entry);
		}
	}

	@Override
	public final void setIndex(int index) {
		// Other timer indexes are ignored, and a locked group builds nothing, so its entries stay
		// pending.
		if (index == groupId + 11 && status != 2) {
			Notice notice = buildRecord();
			if (notice != null) {
				NoticeManager.getInstance().addNotice(notice);
			}
		}
	}

	public final RecordStore toMessage() {
		RecordStore rs = new RecordStore();
		rs.put(12061, new Variant(entries.size()));
		for (int i = 0; i < entries.size(); i++) {
			rs.put(i + 11061, new Variant(entries.get(i).toMessage()));
		}
		return rs;
	}

	public final boolean isLocked() {
		return status == 2;
	}

	public final Notice buildRecord() {
		if (entries.isEmpty()) {
			return null;
		}
		// updateTier runs before createEntry, and entries is cleared only at the end, so both
		// steps see the full batch.
		updateTier();
		long now = TimerManager.getCurrentTime();
		int gid = groupId;
		int gstatus = status;
		int gtier = tier;
		TierEntry agg = createEntry();
		int count = entries.size();

		// Each pick draws a random column from the tier's range and looks it up in table 52.
		int catId = -1;
		int catTmp = -1;
		// Variant columns are used only when the group is unlocked and the first entry's variant
		// flag is set; later entries' flags are not read.
		boolean firstVariant = !isLocked() && entries.get(0).variant;

		switch (tier) {
		case 0:
			if (firstVariant) {
				catId = 11;
				catTmp = 12;
			} else {
				catId = 5;
				catTmp = 6;
			}
			break;
		case 1:
			if (firstVariant) {
				catId = 13;
				catTmp = 14;
			} else {
				catId = 7;
				catTmp = 8;
			}
			break;
		case 2:
			if (firstVariant) {
				catId = 15;
				catTmp = 16;
			} else {
				catId = 9;
				catTmp = 10;
			}
			break;
		}

		int imgId = -1;
		// A tier outside 0 to 2 leaves both values at -1, so no lookup happens and the Notice gets
		// -1.
		if (catId != -1 && catTmp != -1) {
			// For tier 1 without the variant flag, the call gets 7 and 9, since the upper argument
			// is catTmp + 1; each tier moves the pair two columns on.
			int roll = MathUtil.randomIntInRange(catId, catTmp + 1);
			if (roll != -1) {
				imgId = OdsTables.getIntValue(52, roll, groupId);
			}
		}

		int headerId = -1;
		firstVariant = !isLocked() && entries.get(0).variant;

		switch (tier) {
		case 0:
			if (firstVariant) {
				headerId = 23;
				catTmp = 24;
			} else {
				headerId = 17;
				catTmp = 18;
			}
			break;
		case 1:
			if (firstVariant) {
				headerId = 25;
				catTmp = 26;
			} else {
				headerId = 19;
				catTmp = 20;
			}
			break;
		case 2:
			if (firstVariant) {
				headerId = 27;
				catTmp = 28;
			} else {
				headerId = 21;
				catTmp = 22;
			}
			break;
		}

		int headerImgId = -1;
		if (headerId != -1 && catTmp != -1) {
			int roll = MathUtil.randomIntInRange(headerId, catTmp + 1);
			if (roll != -1) {
				headerImgId = OdsTables.getIntValue(52, roll, groupId);
			}
		}

		firstVariant = !isLocked() && entries.get(0).variant;

		switch (tier) {
		case 0:
			if (firstVariant) {
				headerId = 35;
				catTmp = 36;
			} else {
				headerId = 29;
				catTmp = 30;
			}
			break;
		case 1:
			if (firstVariant) {
				headerId = 37;
				catTmp = 38;
			} else {
				headerId = 31;
				catTmp = 32;
			}
			break;
		case 2:
			if (firstVariant) {
				headerId = 39;
				catTmp = 40;
			} else {
				headerId = 33;
				catTmp = 34;
			}
			break;
		}

		int bgImgId = -1;
		if (headerId != -1 && catTmp != -1) {
			int roll = MathUtil.randomIntInRange(headerId, catTmp + 1);
			if (roll != -1) {
				bgImgId = OdsTables.getIntValue(52, roll, groupId);
			}
		}

		// Unlike the other three picks, this draw does not depend on the tier or the variant flag.
		int catIdFinal = MathUtil.randomIntInRange(3, 5);
		if (catIdFinal != -1) {
			catIdFinal = OdsTables.getIntValue(52, catIdFinal, groupId);
		}

		Notice notice = new Notice(gid, gstatus, gtier, agg, count, imgId, headerImgId, bgImgId, catIdFinal, now);
		// Emptying the batch after the Notice is built means the next notice starts only from
		// entries added later.
		entries.clear();
		return notice;
	}

}
