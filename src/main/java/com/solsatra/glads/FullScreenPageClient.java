/*
 * Page client for fullscreen ad pages. After a load, it either abandons the ad when BannerAd2
 * reports expanded, or it records start times, asks the page about back-press handling and
 * re-pauses the view if the ad is paused.
 */
package com.solsatra.glads;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.solsatra.glads.debug.DebugFlags;

final class FullScreenPageClient extends AdWebViewClient
{
	FullScreenPageClient(int type)
	{
		super(type);
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		if (hasLoadError)
			DebugFlags.reportWarning("");
		else
		{
			// An expanded banner aborts this fullscreen: the state and a tracking call are sent,
			// the ads restart, and the base onPageFinished is skipped.
			if (BannerAd2.isExpanded())
			{
				AdManager.setFullScreenState(2, false);
				try
				{
					AdManager.trackFullscreenLoaded(MessageIds.MSG_REWARD_BLOCKED);
				}
				catch (UnsatisfiedLinkError ex)
				{
				}

				DebugFlags.reportWarning("");
				AdManager.restartAds(false, false);
				return;
			}

			GLAdFullScreen.showStartMillis = System.currentTimeMillis();
			GLAdFullScreen.startTime = System.currentTimeMillis();

			GLAdFullScreen.jsBackHandler = false;
			view.loadUrl("javascript:window.Android.checkBackPressed(isBackPressed)");
			super.onPageFinished(view, url);

			// A page that finishes loading while the ad is paused is paused again right away.
			if (GLAdFullScreen.isPaused)
			{
				view.onPause();
				view.pauseTimers();
				GLAdFullScreen.startWebViewThread(view);
			}
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
	}
}
