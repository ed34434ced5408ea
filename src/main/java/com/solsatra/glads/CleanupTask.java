/*
 * Closes the full-screen ad: it stops any playing video, hides and destroys the web view, and
 * empties and detaches the container. It then marks setup as undone and finishes the activity if
 * it is still running.
 */
package com.solsatra.glads;

final class CleanupTask implements Runnable
{
	@Override
	public final void run()
	{
		// Failures in these steps are caught, so resetSetUp and the finish check below still run.
		try
		{
			if (GLAdFullScreen.isVideoPlaying && (GLAdFullScreen.videoView != null))
			{
				try
				{
					GLAdFullScreen.isVideoPlaying = false;
					GLAdFullScreen.fullScreenContainer.removeView(GLAdFullScreen.videoContainer);
					GLAdFullScreen.videoView.stopPlayback();
					GLAdFullScreen.videoView = null;

				}
				catch (Exception ignored) {}
			}

			if (GLAdFullScreen.webView != null)
			{
				try
				{
					GLAdFullScreen.webView.loadUrl("javascript:onHide()");

					// detach the web view from its parent, so it can be attached again to a new parent
					GLAdFullScreen.fullScreenContainer.removeView(GLAdFullScreen.webView);

					GLAdFullScreen.webView.destroy();

					GLAdFullScreen.clearWebView(null);
					GLAdFullScreen.clearLayoutParams(null);

				} catch (Exception ignored) {}
			}

			GLAdFullScreen.fullScreenContainer.removeAllViews();

			if (!GLAdFullScreen.isRunning)
			{
				AdManager.getAdContainer().removeView(GLAdFullScreen.fullScreenContainer);
			}

			GLAdFullScreen.clearContainer(null);

		}
		catch (Exception ex1) {}

		GLAdFullScreen.resetSetUp(false);
		
		// finish the activity if it is still running
		if (GLAdFullScreen.isRunning)
		{
			// Setting closeRequested makes FinishWaitThread keep polling until the flag is
			// cleared, for example by ResetFlagThread after 100 ms.
			GLAdFullScreen.closeRequested = true;
			GLAdFullScreen.activity.finish();
		}
	}
}
