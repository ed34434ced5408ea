package com.solsatra.glads;

import com.solsatra.android.wrapper.AppContext;

/**
 * Same teardown as CleanupTask, but it also ends the AVID session and skips destroy on two device
 * models.
 */
final class DeviceAwareCleanupTask implements Runnable
{
	@Override
	public final void run()
	{
		try
		{
			// The handle is cleared after ending, so the session is ended only once.
			if (GLAdFullScreen.avidSession != null)
			{
				GLAdFullScreen.avidSession.endSession();
				GLAdFullScreen.clearAvidSession(null);
			}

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

					// the web view is not destroyed on BNTV400 and BNTV600 devices
					if (AppContext.getDeviceName().indexOf("BNTV400") < 0 && AppContext.getDeviceName().indexOf("BNTV600") < 0)
					{
						GLAdFullScreen.webView.destroy();
					}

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

		// Reached even if a step above threw, so the closed flag is always reset.
		GLAdFullScreen.resetSetUp(false);

		// finish the activity if it is still running
		if (GLAdFullScreen.isRunning)
		{
			// Set before finish, so FinishWaitThread keeps waiting until the flag is cleared.
			GLAdFullScreen.closeRequested = true;
			GLAdFullScreen.activity.finish();
		}
	}
}
