package com.solsatra.glads;

import android.view.View;

/**
 * Shows the banner's web view, building it first if needed; runs on the container's thread.
 */
final class ShowBannerRunnable implements Runnable
{
	@Override
	public final void run()
	{
		BannerAd.createWebView();
		if (BannerAd.webView != null)
		{
			BannerAd.webView.setVisibility(View.VISIBLE);
		}
	}
}
