/*
 * Waits in 10 ms steps while the full-screen ad is paused, then posts WebViewResumer to the given
 * web view so the resume runs on its thread.
 */
package com.solsatra.glads;

import android.webkit.WebView;

final class WebViewResumeThread extends Thread
{
	final WebView webView;

	WebViewResumeThread(WebView view)
	{
		webView = view;
	}

	@Override
	public final void run()
	{
		// wait until the app goes in foreground
		while (GLAdFullScreen.isPaused)
		{
			try
			{
				sleep(10);

			}
			catch (Exception e) {}
		}

		if (webView != null)
		{
			webView.post(new WebViewResumer(this));
		}
	}
}
