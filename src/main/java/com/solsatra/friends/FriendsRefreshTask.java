/*
 * Runnable that refreshes the type 1 friend list only when built with mode 1.
 */
package com.solsatra.friends;

final class FriendsRefreshTask
	implements Runnable
{

	public final void run()
	{
		if(mode == 1)
			FacebookSocial.refreshFriends();
	}

	FriendsRefreshTask(int i)
	{
		mode = i;
	}

	private int mode;
}
