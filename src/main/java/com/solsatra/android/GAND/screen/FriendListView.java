package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.OnlineManager;
import com.solsatra.android.GAND.social.CityEntry;
import com.solsatra.gllib.GLLib;

import java.util.ArrayList;

/**
 * Scrollable friend list; builds one row item per listed friend.
 */
public final class FriendListView
{
	private int selectedIndex = -1;

	private ScrollContainer list;

	LinearLayout listContainer;

	private ControlScreen itemFactory;

	public FriendListView(ScrollContainer scroll, LinearLayout container, ControlScreen factory)
	{
		this.list = scroll;
		this.listContainer = container;
		// Page 1 of the scroll container holds the friend row container.
		this.list.setPageContent(1, this.listContainer);
		this.itemFactory = factory;
	}

	/**
	 * Sets the width of the visible list; the HUD passes the width of the layout it picks for its
	 * buttons.
	 */
	public final void setIndexText(int width)
	{
		this.list.setItemWidth(width);
	}

	public final void showFriends(CityEntry current)
	{
		ArrayList<CityEntry> friends = OnlineManager.getFriendList();
		this.list.onFocusLost();
		// The container is rebound after onFocusLost so that page 1 holds it again.
		this.list.setPageContent(1, this.listContainer);
		this.listContainer.onFocusLost();
		int size = friends.size();
		// The generated fake entry comes first unless the current entry is itself fake.
		if (current == null || !current.fake)
		{
			ControlScreen item = (ControlScreen) this.itemFactory.setHighlighted(true);
			item.onEvent(CityEntry.createFake());
			this.listContainer.addChild(item);
		}

		for (int index = 0; index < size; ++index)
		{
			CityEntry friend = friends.get(index);
			// Friends missing a profile and the current entry are skipped.
			if (friend != null && !friend.profileMissing && !friend.equals(current))
			{
				// only friends with a known, non-empty name get a row
				if ((friend.active && !friend.profileMissing && friend.identity != null && friend.identity.name != null
						&& !friend.identity.name.isEmpty() ? 1 : 0) != 0)
				{
					GLLib.debugLog("TomDebug:Online:SNS:ShowFriends:Add Item " + friend.identity.userId
							+ "; name = " + friend.identity.name
							+ "; level = " + friend.rank);
					ControlScreen item = (ControlScreen) this.itemFactory.setHighlighted(true);
					item.onEvent(friend);
					this.listContainer.addChild(item);
				}
			} else
			{
				GLLib.debugLog("TomDebug:Online:SNS:ShowFriends:Friend is null");
			}
		}

		// A stored selection is applied again after the rows are rebuilt, so it survives a
		// refresh.
		if (this.selectedIndex >= 0)
		{
			this.list.setItemWidth(this.selectedIndex);
		}

		this.list.setSpacing(this.listContainer.getWidth(), this.listContainer.getHeight());
		this.list.computeBounds();
	}

	public final void selectFriend(int index)
	{
		this.selectedIndex = index;
		this.list.setItemWidth(this.selectedIndex);
	}

	/**
	 * This appends a fake-entry row after the existing rows without clearing them, so each call
	 * adds one more row.
	 */
	public final void refreshSelf()
	{
		ControlScreen item = (ControlScreen) this.itemFactory.setHighlighted(true);
		item.onEvent(CityEntry.createFake());
		this.listContainer.addChild(item);
		this.list.setSpacing(this.listContainer.getWidth(), this.listContainer.getHeight());
		this.list.computeBounds();
	}
}
