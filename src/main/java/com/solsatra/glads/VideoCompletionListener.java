/*
 * When the video ends, removes the player and its container from the full-screen layout and clears
 * the shared video fields. It then calls the page's completion callback, named by the setup task.
 */
package com.solsatra.glads;

import android.media.MediaPlayer;

final class VideoCompletionListener implements MediaPlayer.OnCompletionListener
{
	private VideoPlayerSetupTask setupTask;

	VideoCompletionListener(VideoPlayerSetupTask videoSetup)
	{
		setupTask = videoSetup;
	}

	@Override
	public final void onCompletion(MediaPlayer mp)
	{
		GLAdFullScreen.isVideoPlaying = false;

		GLAdFullScreen.videoView = null;
		GLAdFullScreen.videoContainer.removeAllViews();
		GLAdFullScreen.fullScreenContainer.removeView(GLAdFullScreen.videoContainer);
		GLAdFullScreen.videoContainer = null;

		// notify the completion to the page's JavaScript
		GLAdFullScreen.webView.loadUrl("javascript:" + setupTask.completionCallback + "()");
	}
}
