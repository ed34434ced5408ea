/*
 * On a playback error, tears down the video player the same way completion does, but calls the
 * setup task's error callback instead.
 */
package com.solsatra.glads;

import android.media.MediaPlayer;

final class VideoErrorListener implements MediaPlayer.OnErrorListener
{
	private VideoPlayerSetupTask setupTask;

	VideoErrorListener(VideoPlayerSetupTask videoSetup)
	{
		setupTask = videoSetup;
	}

	@Override
	public final boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		GLAdFullScreen.isVideoPlaying = false;
		GLAdFullScreen.videoView = null;
		GLAdFullScreen.videoContainer.removeAllViews();
		GLAdFullScreen.fullScreenContainer.removeView(GLAdFullScreen.videoContainer);
		GLAdFullScreen.videoContainer = null;

		GLAdFullScreen.webView.loadUrl("javascript:" + setupTask.errorCallback + "()");
	
		// Returning true tells MediaPlayer that the error is handled, so the completion listener
		// is not called as well.
		return true;
	}
}
