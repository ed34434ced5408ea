/*
 * Creates a fresh banner web view and resets the banner ids, the ready flag and the programmatic
 * state. It then loads either inline HTML or the cached copy of a URL.
 */
package com.solsatra.glads;

final class CachedPageLoader implements Runnable
{
	private String url;
	private String content;

	CachedPageLoader(String _url, String _content)
	{
		url = _url;
		content = _content;
	}

	@Override
	public final void run()
	{
		BannerAd.createWebView();

		BannerAd.creativeId = -1;
		BannerAd.campaignId = -1;
		BannerAd.locationId = -1;
		BannerAd.setReady(false);
		BannerAd.programmaticConfig.resetState();

		// An empty URL means that content holds the HTML itself, which is loaded with
		// AdManager.getExtraParams() as its base URL.
		if ("".equals(url))
		{
			BannerAd.webView.loadDataWithBaseURL(AdManager.getExtraParams(), content, "text/html", "UTF-8", null);
		}
		else
		{
			String cachedUrl = AdUtils.getCachedUri(AdConfig.BANNER, url);
			
			new StringBuilder("cache URI : ").append(cachedUrl);
			
			BannerAd.webView.loadUrl(cachedUrl);
		}
	}
}
