/*
 * Resumes a playing video after the screen is unlocked. If a web view exists, it then posts
 * ResumeWebViewTask as a separate later task.
 */
package com.solsatra.glads;

final class ResumeMediaTask implements Runnable
{
	ResumeMediaTask(KeyguardWaitThread keyguardWaitThread)
	{
	}

	@Override
	public final void run()
	{
		if (GLAdFullScreen.isVideoPlaying && (GLAdFullScreen.videoView != null))
		{
			try
			{
				GLAdFullScreen.videoView.resume();
			}
			catch (Exception e) {}
		}

		if (GLAdFullScreen.webView != null)
		{
			AdManager.getAdContainer().post(new ResumeWebViewTask(this));
		}
	}
}
