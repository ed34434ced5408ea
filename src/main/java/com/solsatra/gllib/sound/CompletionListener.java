/*
 * Handles the end of playback on a channel's MediaPlayer, under the channel's command-queue lock.
 * In loop mode it swaps in the channel's prepared next player, applies the channel volume, and
 * prepares another next player. In play-once mode, or when the device name contains a particular
 * string, it resets the player and clears the channel back to idle. A finished player that is no
 * longer the channel's current one is released.
 */
package com.solsatra.gllib.sound;

import android.media.MediaPlayer;
import android.os.Build;

import com.solsatra.gllib.GLLib;

final class CompletionListener implements MediaPlayer.OnCompletionListener {
	private SoundChannel channel;

	public CompletionListener(SoundChannel _channel) {
		channel = _channel;
	}

	@Override
	public final void onCompletion(MediaPlayer mp)
	{
		String deviceName = GLLib.getProperty("microedition.device");
		new StringBuilder("JANE DEBUG :: deviceName = ").append(deviceName);

		// Holding the queue's lock stops play, pause and changeVolume from adding commands while
		// the channel fields are reset or swapped.
		synchronized(channel.commands)
		{
			// A matching device name takes this reset branch regardless of play mode, so that
			// device never reaches the loop branch.
			if(deviceName.indexOf("MediaPad 10 FHD")>=0 ) {
				channel.log("Completed playing sound " + channel.currentSound);

				SoundCallback callback = channel.listener;
				int sound = channel.currentSound;

				// The reset returns the player to idle. The fields below satisfy every condition
				// isIdle checks, so the channel reports idle afterwards.
				channel.player.reset();

				channel.muted = false;
				channel.disabled = false;
				channel.completed = false;
				channel.currentSound = -1;
				channel.commands.clear();
				channel.currentCommand = null;
				channel.fadeVolume = 0;
			}
			else if (channel.playMode == 0) {          //Loop
				deviceName = GLLib.getProperty("microedition.device");
				new StringBuilder("JANE DEBUG :: deviceName = ").append(deviceName);
				if(deviceName.indexOf("MediaPad 10 FHD")>=0 ) {
					channel.player = channel.nextPlayer;
					float leftVolume = SoundEngine.getLeftVolume(channel.volume, channel.pan);
					float rightVolume = SoundEngine.getRightVolume(channel.volume, channel.pan);
					channel.player.setVolume(leftVolume, rightVolume);

					//Older platforms have no next player chaining, so start it by hand
					if(Build.VERSION.SDK_INT < 16)
					{
						try {
							channel.player.start();
						}
						catch (Exception e)
						{
							GLLib.logException(e);
							new StringBuilder("Error in prepare looped channel ").append(channel.channelNumber);
							GLLib.debugTrace();

							channel.commands.clear();
							channel.currentCommand = null;
							channel.player.reset();
						}
					}
				}else if (channel.nextPlayer != null) {
					channel.player = channel.nextPlayer;
					float leftVolume = SoundEngine.getLeftVolume(channel.volume, channel.pan);
					float rightVolume = SoundEngine.getRightVolume(channel.volume, channel.pan);
					// The swapped-in player has not had the channel's volume and pan applied yet,
					// so they are applied here.
					channel.player.setVolume(leftVolume, rightVolume);

					// From API 16 the platform starts a player chained with setNextMediaPlayer on
					// its own, so only older versions start it by hand.
					if(Build.VERSION.SDK_INT < 16)
					{
						try {
							channel.player.start();
						}
						catch (Exception e)
						{
							GLLib.logException(e);
							new StringBuilder("Error in prepare looped channel ").append(channel.channelNumber);
							GLLib.debugTrace();

							// A failed start drops all queued commands and resets the new current
							// player.
							channel.commands.clear();
							channel.currentCommand = null;
							channel.player.reset();
						}
					}
				}

				// Prepare for another loop
				channel.prepareNext();
				// mp is the player that just finished; it stays alive while the channel still holds it.
				if (mp != channel.player) {
					mp.release();
				}
			} else { //Play ONCE
				channel.log("Completed playing sound " + channel.currentSound);

				SoundCallback callback = channel.listener;
				int sound = channel.currentSound;

				channel.player.reset();

				channel.muted = false;
				channel.disabled = false;
				channel.completed = false;
				channel.currentSound = -1;
				channel.commands.clear();
				channel.currentCommand = null;
				channel.fadeVolume = 0;
			}}
	}
}
