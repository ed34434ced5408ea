/*
 * List entry widget that holds its Notice; setHighlighted returns a new CityNewsItem built from
 * this one and leaves this one as it is.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.notice.Notice;

public final class CityNewsItem extends GroupNode {
	public CityNewsItem(int id, short[][] data) {
		super(id, data);
	}

	private CityNewsItem(CityNewsItem parent, boolean styled) {
		super(parent, styled);
	}

	Notice newsItem;

	@Override
	public final Widget setHighlighted(boolean highlighted) {
		return new CityNewsItem(this, highlighted);
	}
}
