/*
 * Starts the GLAdFullScreen activity with the landscape flag. If starting it throws, the ad is
 * shown instead in a web view prepared by GLAdFullScreen.setup, which loads inline HTML or the
 * cached content URL.
 */
package com.solsatra.glads;

import android.content.Intent;
import com.solsatra.android.wrapper.AppContext;

final class LaunchFullScreenTask implements Runnable
{

	@Override
	public final void run()
	{
		try
		{
			GLAdFullScreen.pauseCount = 0;
			
			Intent intent = new Intent(AppContext.getContext(), GLAdFullScreen.class);
			intent.putExtra("landscape", GLAdFullScreen.isLandscape);
			AppContext.getContext().startActivity(intent);

		}
		catch (Exception activityEx)
		{
			activityEx.printStackTrace();

			// if we can't launch the activity, display the ad in the existing webview
			GLAdFullScreen.setup();
			GLAdFullScreen.resetEventSent(false);
			GLAdFullScreen.adConfig.resetState();

			// An empty contentUrl means that htmlContent holds the page, which is loaded against
			// baseUrl; otherwise the URL is mapped to its cached copy.
			if ("".equals(GLAdFullScreen.contentUrl))
			{
				GLAdFullScreen.webView.loadDataWithBaseURL(GLAdFullScreen.baseUrl, GLAdFullScreen.htmlContent, "text/html", "UTF-8", null);
			}
			else
			{
				String cachedUri = AdUtils.getCachedUri(AdConfig.FULLSCREEN, GLAdFullScreen.contentUrl);
				
				new StringBuilder("cache fullscreen URI : ").append(cachedUri);
				
				GLAdFullScreen.webView.loadUrl(cachedUri);
			}
		}
	}

}
