/*
 * Error callback that prepareNext attaches to each next player; it resets the channel's current
 * player.
 */
package com.solsatra.gllib.sound;

import android.media.MediaPlayer;

import com.solsatra.gllib.GLLib;

final class ErrorListener implements MediaPlayer.OnErrorListener {
	private SoundChannel channel;
	public ErrorListener(SoundChannel _channel) {
		channel = _channel;
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra)
	{
		new StringBuilder("Channel: ").append(channel.channelNumber).append(": onError catch!");
		GLLib.debugTrace();
		// Returning false reports the error as unhandled, so MediaPlayer goes on to call that
		// player's completion listener, if it has one.
		channel.player.reset();
		return false;
	}
}
