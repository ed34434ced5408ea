/*
 * Friend subclass that carries a type code and start and end ids; it sets SocialBridge's type
 * before loading a photo.
 */
package com.solsatra.gllib.soundcache;

import com.solsatra.friends.Friend;
import com.solsatra.friends.SocialBridge;

import javax.microedition.lcdui.PlatformImage;

public final class SoundItem extends Friend
{
	public int type;
	public int startId;
	public int endId;
	public boolean hidden;

	public SoundItem() {
		startId = -1;
		endId = -1;
		type = 1;
		hidden = false;
	}

	@Override
	public final PlatformImage loadPhoto()
	{
		SocialBridge.setType(type);
		// For type 6, an endId below 0 uses SocialBridge's avatar and any other endId uses that
		// friend's photo; all other types use Friend's own loader.
		if(type == 6)
		{
			if(endId < 0)
				return SocialBridge.getAvatar();
			else
				return SocialBridge.getFriendAt(endId).loadPhoto();
		}
		else
			return super.loadPhoto();
	}

	public String describe()
	{
		return type + ":" + getId();
	}
}
