/*
 * Closes the banner ad: it ends any AVID session, reports a close event when a creative is loaded
 * and the banner is visible, then hides, detaches and destroys the banner web view and clears the
 * busy flag.
 */
package com.solsatra.glads;

final class AdCloseTask implements Runnable
{

	@Override
	public final void run()
	{
		// close the AVID session
		if (BannerAd.avidSession != null)
		{
			BannerAd.avidSession.endSession();
			BannerAd.clearAvidSession(null);
		}

		if (BannerAd.isVisible())
		{
			AdConfig2 conf = new AdConfig2();

			// A creativeId of -1 means no creative is loaded, so no event is sent and the ids stay
			// as they are.
			if (BannerAd.creativeId != -1)
			{
				conf.timeoutSeconds = 165062;
				conf.retryCount = 165064;
				conf.priority = ButtonIds.ID_CLOSE;
				conf.requestedHeight = BannerAd.creativeId;
				conf.startDelay = BannerAd.campaignId;
				conf.closeDelay = BannerAd.locationId;
				conf.requestedWidth = 182344;
				conf.rewardValue = "0";
				// Whole seconds the banner was shown, e.g. 12500 ms since loadTime gives 12.
				conf.clickCount=(int)((System.currentTimeMillis()-BannerAd.loadTime)/1000);

				AdManager.trackEvent(conf);

				BannerAd.creativeId = -1;
				BannerAd.campaignId = -1;
				BannerAd.locationId = -1;
				BannerAd.setReady(false);
			}
		}

		// Exceptions during teardown are swallowed so that setBusy(false) below still runs.
		try
		{
			if (BannerAd.webView != null)
			{
				BannerAd.webView.loadUrl("javascript:onHide()");

				// detach the banner from its parent, so it can be attached again to a new parent
				AdManager.getAdContainer().removeView(BannerAd.webView);

				BannerAd.webView.destroy();
				BannerAd.clearWebViewHandle(null);
				BannerAd.clearCloseHandler(null);
			}

		} catch (Exception e) {}

		BannerAd.setBusy(false);
	}
}
