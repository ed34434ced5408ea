/*
 * Starts playback of the shared video view as soon as its media is prepared.
 */
package com.solsatra.glads;

import android.media.MediaPlayer;

final class VideoPreparedListener implements MediaPlayer.OnPreparedListener
{
	VideoPreparedListener(VideoPlayerSetupTask setupTask)
	{
	}

	@Override
	public final void onPrepared(MediaPlayer mp)
	{
		GLAdFullScreen.videoView.start();
	}
}
