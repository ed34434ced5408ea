package com.solsatra.glads;

final class WebViewDestroyer implements Runnable
{
	@Override
	public final void run()
	{
		// Each step has its own try, so one failing step never skips the later ones.
		try
		{
			BannerAd.webView.loadUrl("javascript:onHide()");

		} catch (Exception ex) {}

		try
		{
			// detach the banner from its parent, so it can be attached again to a new parent
			AdManager.getAdContainer().removeView(BannerAd.webView);

		} catch (Exception e2) {}

		try
		{
			BannerAd.webView.destroy();

		} catch (Exception e3) {}

		BannerAd.clearWebViewHandle(null);
		BannerAd.clearCloseHandler(null);
		BannerAd.setBusy(false);
	}
}
