package com.solsatra.gllib.soundcache;

import android.support.a.a_2;

import com.solsatra.friends.Friend;

import javax.microedition.lcdui.aj;

public final class SoundItem extends Friend
{
	public int type;
	public int startId;
	public int endId;
	public boolean hidden;

	public SoundItem() {
		// -1 marks ids that are not set.
		startId = -1;
		endId = -1;
		type = 1;
		hidden = false;
	}

	@Override
	public final aj loadPhoto()
	{
		// The type is set for every item before branching.
		a_2.setType(type);
		// Only type 6 is handled here, choosing by whether endId is set; other types use Friend's
		// loadPhoto.
		if(type == 6)
		{
			if(endId < 0)
				return a_2.x();
			else
				return a_2.f(endId);
		}
		else
			return super.loadPhoto();
	}

	public String describe()
	{
		return type + ":" + getId();
	}
}
