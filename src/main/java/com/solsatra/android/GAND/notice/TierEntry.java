/*
 * Holds one recorded event's values and converts them to and from a keyed record, so groups can
 * save and reload their pending entries. readFrom and toMessage use the same thirteen keys, one
 * per field, and must be changed together.
 */
package com.solsatra.android.GAND.notice;

import com.solsatra.android.GAND.core.RecordStore;
import com.solsatra.android.GAND.core.Variant;

public final class TierEntry {
	/**
	 * -1 marks a value as unset, and the groups' sums skip negative values, so an unset field adds
	 * nothing to a total.
	 */
	public int elementId = -1;
	public int hits = -1;
	public int score = -1;
	public int duration = -1;
	public int span = -1;
	public int extra = -1;
	int reserved = -1;
	public int extraCount = -1;
	public int preferredTier = -1;
	public boolean variant = false;
	public int kills = -1;
	public int tierValue = -1;
	public String label = "";

	public final void readFrom(RecordStore rs) {
		// Fields missing from the record come back as 0, false or an empty string rather than the
		// -1 defaults.
		elementId = rs.get(Integer.valueOf(12062)).getInt(0);
		hits = rs.get(Integer.valueOf(12063)).getInt(0);
		score = rs.get(Integer.valueOf(12064)).getInt(0);
		duration = rs.get(Integer.valueOf(12065)).getInt(0);
		span = rs.get(Integer.valueOf(12066)).getInt(0);
		extra = rs.get(Integer.valueOf(12067)).getInt(0);
		reserved = rs.get(Integer.valueOf(12068)).getInt(0);
		extraCount = rs.get(Integer.valueOf(12069)).getInt(0);
		preferredTier = rs.get(Integer.valueOf(12070)).getInt(0);
		variant = rs.get(Integer.valueOf(12071)).getBoolean(false);
		kills = rs.get(Integer.valueOf(12072)).getInt(0);
		tierValue = rs.get(Integer.valueOf(12073)).getInt(0);
		label = rs.get(Integer.valueOf(12074)).getString("");
	}

	public final RecordStore toMessage() {
		RecordStore rs = new RecordStore();
		rs.put(12062, new Variant(elementId));
		rs.put(12063, new Variant(hits));
		rs.put(12064, new Variant(score));
		rs.put(12065, new Variant(duration));
		rs.put(12066, new Variant(span));
		rs.put(12067, new Variant(extra));
		rs.put(12068, new Variant(reserved));
		rs.put(12069, new Variant(extraCount));
		rs.put(12070, new Variant(preferredTier));
		rs.put(12071, new Variant(variant));
		rs.put(12072, new Variant(kills));
		rs.put(12073, new Variant(tierValue));
		// A null label is written as an empty string so the record holds a string at this key.
		rs.put(12074, new Variant(label == null ? "" : label));
		return rs;
	}

}
