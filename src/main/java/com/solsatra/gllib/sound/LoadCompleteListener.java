/*
 * Marks a SoundPool sample as loaded. It finds the index whose SoundEngine.soundPoolIds entry
 * equals the sample id, then sets that index in SoundEngine.loaded.
 */
package com.solsatra.gllib.sound;

import android.media.SoundPool;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.render.RenderConfig;

final class LoadCompleteListener implements SoundPool.OnLoadCompleteListener {
	public LoadCompleteListener() {}

	@Override
	public final void onLoadComplete(SoundPool soundPool, int sampId, int status)
	{
		int soundId = -1;
		// The scan does not stop at a match, so if an id appears twice the last index wins.
		for(int i = 0; i < SoundEngine.soundPoolIds.length; i++)
		{
			if(SoundEngine.soundPoolIds[i] == sampId)
			{
				soundId = i;
			}
		}
		new StringBuilder("Sound ").append(soundId).append(" loading ERROR!!!");
		GLLib.debugTrace();

		if(RenderConfig.useTextureCompression)
			GLLib.log(("onLoadComplete for sound " + soundId + " with state " + status), "GLSound", 3);

		// For SoundPool, status 0 means success; any other status leaves the flag unchanged.
		if(status == 0)
		{
			if(RenderConfig.useTextureCompression)
				GLLib.log(("Loading completed for sound " + soundId), "GLSound", 3);

			SoundEngine.loaded[soundId] = true;
		}
	}
}
