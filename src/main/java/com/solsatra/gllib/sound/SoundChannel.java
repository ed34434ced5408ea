/*
 * Holds one playback channel: a MediaPlayer, a prepared next player used for looping, volume and
 * pan state, and a queue of SoundCommand objects. play, pause and changeVolume only enqueue
 * commands under the queue's lock, at most one queued command per type. The listeners in this
 * package read and reset the same fields from player callbacks. Sound data is read from
 * app-private files named by sound number.
 */
package com.solsatra.gllib.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.render.RenderConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

final class SoundChannel
{
	/**
	 * Taken from GLLib.context when the class loads, so that context must be set before the first
	 * channel is used.
	 */
	private static Context appContext = GLLib.context.getApplicationContext();

	SoundCallback listener;

	MediaPlayer player;
	MediaPlayer nextPlayer;
	int channelNumber = 0;

	//Current sound playing on this channel
	int currentSound = -1;
	boolean disabled;
	int loopCount = 0;
	boolean completed;

	int volume = 0;
	int playMode = 0;
	int pan = 0;
	boolean muted;
	int pending = 0;
	boolean preparing;

	int targetVolume = 0;
	int pausedVolume = 0;
	int fadeVolume = 0;

	long playStart = 0;
	long pauseTime = 0;

	//commands
	SoundCommand currentCommand = null;
	final Queue<SoundCommand> commands;

	MediaPlayer.OnErrorListener errorListener;
	private MediaPlayer.OnCompletionListener completionListener;

	public SoundChannel(int _channelNumber)
	{
		channelNumber = _channelNumber;
		commands = new LinkedList<SoundCommand>();
		player = new MediaPlayer();

		log("Create channel number " + channelNumber);
		errorListener = new ErrorListener(this);
		completionListener = new CompletionListener(this);
		// Only the completion listener is set here; prepareNext puts the error listener on each
		// next player.
		player.setOnCompletionListener(completionListener);
	}

	/**
	 * Maps type codes to names for logging; play enqueues 0, pause 2 and changeVolume 4.
	 */
	static String commandName(int command)
	{
		String name;
		switch(command)
		{
			case 0:
				name = "PLAY";
				break;
			case 1:
				name = "STOP";
				break;
			case 2:
				name = "PAUSE";
				break;
			case 3:
				name = "RESUME";
				break;
			case 4:
				name = "FADE";
				break;
			default:
				name = "UNKNOWN COMMAND";
				break;
		}
		return name;
	}

	/**
	 * The channel is busy while a sound is assigned, the player is playing, or commands are
	 * queued. If isPlaying throws, the exception is logged and the channel counts as not busy.
	 */
	public final boolean isBusy()
	{
		synchronized (commands)
		{
			try
			{
				if(currentSound != -1 || player.isPlaying() || !commands.isEmpty())
					return true;
			}
			catch(Exception e)
			{
				GLLib.logException(e);
			}
			return false;
		}
	}

	/**
	 * Unlike isBusy, this ignores the player and also requires that the channel is not disabled.
	 */
	public final boolean isIdle()
	{
		boolean canPlay = false;

		synchronized (commands)
		{
			canPlay = currentSound == -1 && commands.isEmpty() && !disabled;

			return canPlay;
		}
	}

	public final void play(int _pan, int _playMode, int loop, int sound, int _volume)
	{
		if(!disabled)
		{
			SoundCommand command = new SoundCommand(0, sound, 0, _pan);
			synchronized (commands)
			{
				// The duplicate check compares only the command type, so a second play is dropped
				// while one is queued, even for a different sound.
				if(!containsCommand(command))
				{
					log("Put play command");
					loopCount = loop;
					playMode = _playMode;
					pan = _volume;
					commands.add(command);
				}
			}
		}
	}

	public final void pause(int sound)
	{
		if(!disabled)
			if(isBusy())
				synchronized (commands)
				{
					// pausedVolume records the channel volume at the moment of the request.
					SoundCommand command = new SoundCommand(2, sound, volume, 0);
					if(!containsCommand(command))
					{
						log("Put pause command");
						pausedVolume = volume;
						commands.add(command);
					}
				}
	}

	public final void changeVolume(int sound, int vol)
	{
		if(disabled)
			return;

		if(!isBusy())
			return;

		// The new volume goes into param and the sound into pan, following the constructor's order
		// of type, param, volume, pan.
		SoundCommand command = new SoundCommand(4, vol, volume, sound);
		synchronized (commands)
		{
			if(!containsCommand(command))
			{
				log("Put change volume command");
				commands.add(command);
			}
		}
	}

	/**
	 * Combines the channel's current volume with the given pan; the pan is not stored.
	 */
	public final void setPan(int _pan) {
		float leftVolume = SoundEngine.getLeftVolume(volume, _pan);
		float rightVolume = SoundEngine.getRightVolume(volume, _pan);
		player.setVolume(leftVolume, rightVolume);

		log("Set pan to " + _pan);
		log("Left volume is " + leftVolume);
		log("Right volume is " + rightVolume);
	}

	/**
	 * While muted, targetVolume is not adopted, so volume keeps its old value until a later
	 * unmuted call.
	 */
	void applyVolume()
	{
		if (muted) {
			player.setVolume(0, 0);
		} else {
			volume = targetVolume;
			setPan(pan);
		}
	}

	/**
	 * Builds a second player for the current sound and prepares it synchronously. On failure it
	 * clears the queue, resets the current player and chains nothing.
	 */
	void prepareNext()
	{
		nextPlayer = new MediaPlayer();
		nextPlayer.setOnErrorListener(errorListener);

		try
		{
			setSource(nextPlayer);
			nextPlayer.prepare();
		}
		catch(Exception e)
		{
			GLLib.logException(e);
			GLLib.debugTrace();
			commands.clear();
			currentCommand = null;
			player.reset();

			return;
		}

		// setNextMediaPlayer exists from API 16; below that, CompletionListener starts the next
		// player itself.
		if(Build.VERSION.SDK_INT >= 16) {
			player.setNextMediaPlayer(nextPlayer);
		}
		// After a loop swap, player is the former nextPlayer, which had no completion listener
		// yet; setting it here keeps later loops firing.
		player.setOnCompletionListener(completionListener);
	}

	void setSource(MediaPlayer mp) throws IOException {
		// The file name is the sound number plus a suffix, for example sound 7 reads 7.snddmp.
		FileInputStream fis = appContext.openFileInput(currentSound + ".snddmp");
		try
		{
			// The platform allows the descriptor to be closed as soon as setDataSource returns, so
			// the finally block closes the stream.
			mp.setDataSource(fis.getFD());
		}
		finally
		{
			fis.close();
		}
	}

	/**
	 * Matches on type alone; param, volume and pan are not compared. Callers hold the queue's lock
	 * while this iterates.
	 */
	boolean containsCommand(SoundCommand command) {
		for(SoundCommand cmd : commands)
		{
			if(command.type == cmd.type) {
				return true;
			}
		}
		return false;
	}

	void log(String message)
	{
		if(RenderConfig.useTextureCompression)
			GLLib.log("Channel: "+channelNumber+": "+message, "GLSound", 3);
	}
}
