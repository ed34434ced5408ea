/*
 * Keeps a list of Friend copies built from another collection of friends.
 */
package com.solsatra.friends;

import java.util.ArrayList;
import java.util.Collection;

public final class FriendList<T extends Friend> {
	ArrayList<Friend>	friends		= new ArrayList<Friend>();
	private boolean		ready		= false;

	FriendList() {
	}

	/**
	 * Appends a copy of each given friend to this list.
	 */
	public final void copyFrom(Collection<T> f, boolean online) {
		friends.size();
		Friend newfr;
		// Only names, id, status, selection and photo URL carry over; each copy starts with no
		// cached photo, score 0 and no achievements, so its loadPhoto fetches again.
		for (T fr : f) {
			newfr = new Friend();
			friends.add(newfr);
			newfr.selected = fr.selected;
			newfr.name = fr.name;
			newfr.firstName = fr.firstName;
			newfr.lastName = fr.lastName;
			newfr.nickname = fr.nickname;
			newfr.id = fr.id;
			newfr.status = fr.status;
			newfr.photoUrl = fr.photoUrl;
		}

		ready = ready;
	}
}
