/*
 * Starts a player as soon as it is prepared, then applies the channel's volume and clears its
 * preparing flag.
 */
package com.solsatra.gllib.sound;

import android.media.MediaPlayer;

final class PreparedListener implements MediaPlayer.OnPreparedListener {
	private SoundChannel channel;

	public PreparedListener(SoundChannel _channel) {
		channel = _channel;
	}

	@Override
	public final void onPrepared(MediaPlayer mp)
	{
		mp.start();
		channel.applyVolume();
		channel.preparing = false;
	}
}
